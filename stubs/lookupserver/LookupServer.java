/*
 * Replacement server, in stubs/, for the hosts that the app asks over HTTP and that can't be
 * reached here: the product lookup service (lookup.php) and Open Library's books API. It answers
 * from catalogue.txt beside it and serves one small image for the products' pictures.
 * Start on its own (as root, for port 80): java -cp target/classes lookupserver.LookupServer
 */
package lookupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LookupServer {

	static final Path DIR = Paths.get("stubs", "lookupserver");

	public static HttpServer start(int port) throws IOException {
		Map<String, String[]> products = new HashMap<String, String[]>();
		Map<String, String[]> books = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"))) {
			String[] f = line.split("\\|");
			if (f[0].equals("product")) {
				products.put(f[1].replaceFirst("^0+", ""), f);
			} else if (f[0].equals("book")) {
				books.put(f[1], f);
			}
		}
		byte[] image = Files.readAllBytes(DIR.resolve("cover.png"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wishlist/api/lookup.php", ex -> {
			Map<String, String> q = query(ex);
			String[] p = products.get(q.getOrDefault("ean", "").replaceFirst("^0+", ""));
			if (p == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String json = "{" + pair("title", p[2]) + "," + pair("url", "http://www." + q.get("host") + "/" + p[3])
					+ "," + pair("price", p[4]) + ","
					+ pair("img_large", "http://" + ex.getRequestHeaders().getFirst("Host") + "/cover.png") + "}";
			send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/api/books", ex -> {
			String key = query(ex).getOrDefault("bibkeys", "");
			// The whole bibkeys value is looked up as one key, unlike Open Library, which takes
			// several comma-separated keys and answers each.
			String[] b = books.get(key.replaceFirst("^ISBN:", ""));
			String json = b == null ? "{}" : "{" + quote(key) + ":{" + pair("title", b[2]) + "," + pair("url", b[3]) + "}}";
			send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/cover.png", ex -> send(ex, 200, "image/png", image));
		server.start();
		return server;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String pair(String key, String value) {
		return quote(key) + ":" + quote(value);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("lookup server on 127.0.0.1:" + (args.length > 0 ? args[0] : "80"));
	}
}
