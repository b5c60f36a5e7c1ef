/*
 * Robolectric tests for adding wishes by barcode scan and for the network lookup that fills them
 * in afterwards. LookupServer is started before each test and stopped after it. A scan is
 * simulated by handing a scanner-style result intent straight to onActivityResult. await then
 * polls the database, draining the main looper each round, until the lookup's write appears.
 */
package de.weltevan.wishlist;

import static de.weltevan.wishlist.AddWishTest.cameraApp;
import static de.weltevan.wishlist.AddWishTest.items;
import static de.weltevan.wishlist.WishlistActivityTest.row;
import static de.weltevan.wishlist.WishlistActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import lookupserver.LookupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 80 is the default for plain http URLs written without a port.
		server = LookupServer.start(80);
	}

	@After
	public void stopServer() {
		// stop(0) does not wait for exchanges still in progress, so the next test can bind the
		// port again.
		server.stop(0);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds of real time for background threads. The
		// main looper is drained each round so that posted results run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more so that a timeout fails as an assertion rather than
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	static Item scan(WishlistActivity a, String code, String format) {
		// SCAN_RESULT and SCAN_RESULT_FORMAT are the extras a zxing scan result carries: the code
		// and its format name.
		a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
		List<Item> all = items();
		// The newest wish is taken to be the one with the highest id; the result is null when
		// nothing was saved.
		return all.isEmpty() ? null : Collections.max(all, (x, y) -> Long.compare(x.getId(), y.getId()));
	}

	/** The wish once its lookup has saved a title other than the one it was made with. */
	static Item looked(Item wish) throws InterruptedException {
		// The title given at scan time is the placeholder. Any other stored title, even "", means
		// the lookup has written.
		String first = wish.getTitle();
		Item[] now = new Item[1];
		await(() -> {
			ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
			data.open();
			now[0] = data.getItem(wish.getId());
			data.close();
			return !first.equals(now[0].getTitle());
		});
		return now[0];
	}

	@Test
	public void scanStartsTheScannerOnlyWithACamera() {
		WishlistActivity none = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		none.add_frombarcodeClick(null);
		// Without a camera app, the scan only shows the nocamera toast.
		assertEquals(none.getString(R.string.nocamera), ShadowToast.getTextOfLatestToast());

		cameraApp();
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// A scanner activity is registered for the zxing SCAN action in the default category, so
		// the press starts it directly.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		a.findViewById(R.id.add_frombarcode).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
		// A second press while the first scan is pending leaves exactly one location listener.
		a.findViewById(R.id.add_frombarcode).performClick();
		ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		assertEquals(1, lm.getRequestLocationUpdateListeners().size());
		// A cancelled scan removes that listener.
		a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(lm.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void scannedBookIsShownFirstAndLookedUp() throws Exception {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		// A 13-digit code beginning 978 counts as a book: the row first shows bookloading and the
		// barcode is stored with the prefix "ISBN:".
		Item wish = scan(a, "9783161484100", "EAN_13");
		ListView lv = (ListView) a.findViewById(R.id.wishlist);
		assertEquals(a.getString(R.string.bookloading), text(row(lv, 0), R.id.listitem_name));
		assertEquals("ISBN:9783161484100", wish.getBarcode());

		// The lookup then fills in the title, details link, price and a photo with its thumbnail,
		// and the list row follows.
		Item found = looked(wish);
		assertEquals("The Example Handbook", found.getTitle());
		assertEquals("http://www.amazon.de/dp/3161484100", found.getDetails());
		assertEquals("19,90 EUR", found.getPrice());
		assertTrue(new File(found.getPhoto() + ".thumb.png").exists());
		assertEquals("The Example Handbook", text(row(lv, 0), R.id.listitem_name));
	}

	@Test
	public void barcodeKindsAndTitles() {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		String book = a.getString(R.string.bookloading), ean = a.getString(R.string.eanloading);
		// Each row lists code, format, expected stored barcode and expected title. 9791234567896
		// counts as a book but 9790123456785 does not. The 12-digit UPC-A is stored zero-padded to
		// 13 digits. A QR code's text becomes its title. CODE_128 gets the generic barcode title.
		String[][] cases = { { "9791234567896", "EAN_13", "ISBN:9791234567896", book },
				{ "9790123456785", "EAN_13", "EAN:9790123456785", ean },
				{ "036000291452", "UPC_A", "UPC:0036000291452", ean },
				{ "http://example.org", "QR_CODE", "QR_CODE:http://example.org", "http://example.org" },
				{ "12345678", "CODE_128", "CODE_128:12345678", a.getString(R.string.barcode) } };
		for (String[] c : cases) {
			Item wish = scan(a, c[0], c[1]);
			assertEquals(c[2], wish.getBarcode());
			assertEquals(c[3], wish.getTitle());
		}
		// A QR result of "ab" saves nothing, so the count stays at the five cases.
		scan(a, "ab", "QR_CODE");
		assertEquals(cases.length, items().size());
	}

	@Test
	public void lookupFallsBackToUnknownOrToTheBookCatalogue() throws Exception {
		// The amazonlocale preference changes the host of the details link, as the first assertion
		// shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("amazonlocale", "amazon.co.uk").commit();
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		assertEquals("http://www.amazon.co.uk/dp/B000KJZ5WY", looked(scan(a, "4006381333931", "EAN_13")).getDetails());
		// An EAN the server does not know gets the unknownean title.
		assertEquals(a.getString(R.string.unknownean), looked(scan(a, "4000000000006", "EAN_13")).getTitle());
		// A book ISBN that the product lookup misses falls back to the book catalogue, which
		// supplies the title and a catalogue link.
		Item book = looked(scan(a, "9780140328721", "EAN_13"));
		assertEquals("Fantastic Mr Fox", book.getTitle());
		assertEquals("http://openlibrary.org/books/OL7353617M/Fantastic_Mr_Fox", book.getDetails());
		// An ISBN unknown to both ends with an empty title: FetchBooktitleTask writes "" when the
		// catalogue answer has no entry.
		assertEquals("", looked(scan(a, "9781111111113", "EAN_13")).getTitle());
	}
}
