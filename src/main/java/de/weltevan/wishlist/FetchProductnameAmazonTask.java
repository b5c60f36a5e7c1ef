/*
 * Looks up a product by barcode on a web service in the background and writes the result into an
 * item. doInBackground reads the request, then stores title, details URL and price in fields and
 * downloads the large image to a file with a thumbnail; its return value is "" on every path.
 * onPostExecute, on the UI thread, hands ISBNs with no title to FetchBooktitleTask; otherwise it
 * fills the item, saves it, and refreshes the fragment.
 */
package de.weltevan.wishlist;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for fetching the product name of a product with a specific
 * barcode from amazon using a lookup.php web service.
 * 
 */
public class FetchProductnameAmazonTask extends
		AsyncTask<Object, Integer, String> {

	private String ean;
	private DetailsTabDetailsFragment mContext;
	private Item mItem;

	/**
	 * Empty string means no title found; onPostExecute tests for it.
	 */
	private String title = "";
	private String details = null;
	private String price = null;
	private String type = "EAN";
	private String image = null;
	private Boolean fromdetails = false;

	@Override
	protected String doInBackground(Object... params) {
		Log.i("task", "doinbackground");

		// Required order: fragment, Item, barcode string, type; other types throw
		// ClassCastException.
		mContext = (DetailsTabDetailsFragment) params[0];
		mItem = (Item) params[1];
		ean = (String) params[2];
		type = (String) params[3];

		// The fifth parameter is optional.
		if (params.length > 4) {
			fromdetails = (Boolean) params[4];
		}

		StringBuilder builder = new StringBuilder();

		HttpClient client = new DefaultHttpClient();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext.getActivity());
		// The host comes from a stored preference, falling back to R.string.host.
		String host = prefs.getString("amazonlocale", mContext.getResources()
				.getString(R.string.host));

		// build request url
		HttpGet httpGet = new HttpGet(
				"http://www.lookup.example/wishlist/api/lookup.php?tag="
						+ mContext.getResources().getString(R.string.tag)
						+ "&host=" + host + "&ean=" + ean);

		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status returns with the fields untouched, so onPostExecute sees an empty
			// title.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content, "utf-8"));

				String line;
				// readLine drops line breaks; the lines are joined with no separator, which is
				// fine for JSON.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			} else {
				// if http request failed
				return "";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every exit, including the early returns above.
			client.getConnectionManager().shutdown();
		}

		JSONObject json;
		try {
			// An empty or malformed body fails here and the task ends with no data.
			json = new JSONObject(builder.toString());
		} catch (JSONException e) {
			json = null;
		}

		if (json != null) {
			// Each key has its own try, so a missing key leaves only that field at its default,
			// e.g. no price keeps price null.
			try {
				title = json.getString("title");
			} catch (JSONException e) {
			}

			try {
				details = json.getString("url");
			} catch (JSONException e) {
			}

			try {
				price = json.getString("price");
			} catch (JSONException e) {
			}

			// Any failure here is swallowed and image stays null, so the item keeps its current
			// photo.
			try {
				String img = json.getString("img_large");
				URL getImg = new URL(img);

				File file = mContext.createImageFile();

				InputStream is = getImg.openConnection().getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				// 50 is only the starting capacity; the whole image is held in memory before
				// writing.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}

				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
				img = file.getAbsolutePath();

				WishlistActivity.mkthumb(img);
				image = img;

			} catch (JSONException | IOException e) {
			}

		} else {
			return "";
		}

		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("task", "postexecute");

		// Book codes with no title get a second lookup instead of the placeholder name.
		if (title.equals("") && type.equals("ISBN")) {
			new FetchBooktitleTask().execute(mContext, mItem, ean);

		} else {
			// Other codes without a title get the unknown-code text.
			if (title.equals("")) {
				title = mContext.getResources().getString(R.string.unknownean);
			}
			if (!title.equals("")) {
				mItem.setTitle(title);
				// Details and price are overwritten even with null when the service gave none.
				mItem.setDetails(details);
				mItem.setPrice(price);

				if (image != null) {
					mItem.setPhoto(image);
				}

			}

			// The item is saved even after a failed lookup.
			ItemDataSource data = new ItemDataSource(mContext.getActivity()
					.getApplicationContext());
			data.open();
			data.update(mItem);
			data.close();

			mContext.refreshItems();
		}
	}
}
