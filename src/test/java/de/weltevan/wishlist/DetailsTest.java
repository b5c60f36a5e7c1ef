/*
 * Robolectric tests for the three-tab details screen opened from a list row. They cover the
 * details rows and their labels, clicks and long-press copy/edit/remove, row colouring on reuse,
 * the share and remove menu entries, refetching a barcode lookup against LookupServer, taking and
 * removing a picture in the photo tab, and polling for lookup results. stored writes a wish
 * straight through ItemDataSource and reload reads it back. menu builds the options menu and
 * invokes an entry by title, while press and longPress drive dialogs and drain the main looper so
 * their handlers run.
 */
package de.weltevan.wishlist;

import static de.weltevan.wishlist.BarcodeTest.await;
import static de.weltevan.wishlist.MapTabTest.open;
import static de.weltevan.wishlist.WishlistActivityTest.photo;
import static de.weltevan.wishlist.WishlistActivityTest.row;
import static de.weltevan.wishlist.WishlistActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lookupserver.LookupServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	@Before
	public void host() {
		// This class uses MapTabTest's open helper, so it takes the same per-test setup.
		MapTabTest.hostFlags();
	}

	static Item stored(String title, String price, String text, String barcode, String details, String photo) {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		// Every stored wish gets the timestamp 1700000000000 ms and place 0,0 with an empty place
		// string. The other fields are set afterwards and written with update.
		Item item = data.createItemFromBarcode(title, 1700000000000L, barcode, 0, 0, "");
		item.setPrice(price);
		item.setText(text);
		item.setDetails(details);
		item.setPhoto(photo);
		data.update(item);
		// The wish is read back so the returned item holds what the database has, not the
		// in-memory copy.
		item = data.getItem(item.getId());
		data.close();
		return item;
	}

	static Item reload(Item item) {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		Item now = data.getItem(item.getId());
		data.close();
		return now;
	}

	static ListView details(Activity a) {
		return (ListView) a.findViewById(R.id.detailslist);
	}

	/** Finds the menu entry with this title, in the menu or its share submenu, and runs it. */
	static void menu(DetailsTabActivity a, int title) {
		// The activity's own onCreateOptionsMenu fills a fresh MenuBuilder. Item 0 must be the
		// share entry that holds a submenu.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		Menu share = menu.getItem(0).getSubMenu();
		for (Menu m : new Menu[] { menu, share }) {
			for (int i = 0; i < m.size(); i++) {
				// Only leaf entries are invoked, and every leaf with a matching title runs,
				// whether it sits in the top menu or the share submenu.
				if (m.getItem(i).getTitle().equals(a.getString(title)) && !m.getItem(i).hasSubMenu()) {
					((MenuItemImpl) m.getItem(i)).invoke();
				}
			}
		}
		// The looper is drained so that handlers posted by the entry have run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longPress(ListView lv, int position, int choice) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, position), position, 0);
		// choice indexes the long-press menu. In these tests 0 copies, 1 edits and 2 removes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void rowOpensTheThreeTabs() {
		Item item = stored("Book", null, null, "ISBN:9783161484100", null, null);
		WishlistActivity list = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.wishlist);
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The row click passes the wish's id as an int extra named "item".
		assertEquals(item.getId(), intent.getIntExtra("item", -1));
		DetailsTabActivity a = Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.fixed_tabs);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// There are three tabs, the third labelled MAP. Clicking a tab moves the pager, and moving
		// the pager moves the tab selection.
		assertEquals(3, tabs.getChildCount());
		assertEquals("MAP", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
	}

	@Test
	public void detailsTabShowsOpensCopiesEditsAndRemoves() {
		// Installing a package named de.weltevan.opacclient makes the opacclient row appear as the
		// seventh entry.
		PackageInfo opac = new PackageInfo();
		opac.packageName = "de.weltevan.opacclient";
		opac.versionCode = 7;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(opac);
		Item item = stored("Book", "9 EUR", "red", "ISBN:9783161484100", "http://www.amazon.de/dp/1", null);
		DetailsTabActivity a = open(item);
		ListView lv = details(a);
		// The expected rows in order are title, price, text, formatted date, barcode, the details
		// link shown as the amazon string, and the opacclient action.
		String[] shown = { "Book", "9 EUR", "red", item.getDateTime(), "ISBN:9783161484100",
				a.getString(R.string.amazon), a.getString(R.string.opacclient_action) };
		String[] labels = { "title", "price", "text", "datetime", "scannedbarcode", "godetails", "opacclient" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(row(lv, i), R.id.detail_text_text));
			// Labels are looked up by resource name, so every name in labels must match a string
			// resource.
			assertEquals(a.getString(a.getResources().getIdentifier(labels[i], "string", a.getPackageName())),
					text(row(lv, i), R.id.detail_text_desc));
		}
		// The details-link row is drawn in the amazon colour.
		assertEquals(a.getResources().getColor(R.color.amazon),
				((TextView) row(lv, 5).findViewById(R.id.detail_text_text)).getCurrentTextColor());
		lv.performItemClick(row(lv, 5), 5, 0);
		assertEquals(Uri.parse("http://www.amazon.de/dp/1"), shadowOf(a).getNextStartedActivity().getData());
		lv.performItemClick(row(lv, 6), 6, 0);
		assertEquals(Uri.parse("opac://de.weltevan.opacclient?isbn=9783161484100"),
				shadowOf(a).getNextStartedActivity().getData());

		longPress(lv, 4, 0);
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying the barcode row puts the raw stored barcode on the clipboard and shows the
		// copied toast.
		assertEquals("ISBN:9783161484100", cm.getText().toString());
		assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
		longPress(lv, 0, 1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edittext)).setText("Novel");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		// Saving the edit dialog updates the title row immediately.
		assertEquals("Novel", text(row(lv, 0), R.id.detail_text_text));
		longPress(lv, 5, 2);
		// Removing the details row clears details in the database and keeps the edited title.
		assertNull(reload(item).getDetails());
		assertEquals("Novel", reload(item).getTitle());
		assertEquals(a.getString(R.string.enterprice), text(row(lv, 1), R.id.detail_text_desc));
	}

	@Test
	public void recycledRowsFitTheirEntry() {
		Context app = RuntimeEnvironment.getApplication();
		// Position 0 holds null and must still yield a row. That row is reused first for a link
		// entry and then for a text entry.
		DetailsAdapter adapter = new DetailsAdapter(app, java.util.Arrays.asList(null,
				new Detail("http://example.org", "Page", "details"), new Detail("red", "Text", "text")));
		ListView parent = new ListView(app);
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		adapter.getView(2, row, parent);
		// A row reused after showing a link must drop the link colour.
		assertNotEquals(app.getColor(R.color.amazon), ((TextView) row.findViewById(R.id.detail_text_text)).getCurrentTextColor());
	}

	@Test
	public void emptyRowOpensTheEditor() {
		DetailsTabActivity a = open(stored("Lamp", null, "x", null, null, null));
		ListView lv = details(a);
		// With no price, row 1 carries the enterprice label, and clicking it opens the edit
		// dialog.
		assertEquals(a.getString(R.string.enterprice), text(row(lv, 1), R.id.detail_text_desc));
		lv.performItemClick(row(lv, 1), 1, 0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edittext)).setText("12 EUR");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("12 EUR", text(row(lv, 1), R.id.detail_text_text));
	}

	@Test
	public void shareSendsTheDetailsOrThePicture() throws Exception {
		DetailsTabActivity a = open(stored("Lamp", "5 EUR", "blue", null, "http://example.org/lamp", null));
		menu(a, R.string.share_details);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(a.getString(R.string.wish), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text joins title, price, text and details with newlines.
		assertEquals("Lamp\n5 EUR\nblue\nhttp://example.org/lamp", send.getStringExtra(Intent.EXTRA_TEXT));
		menu(a, R.string.share_picture);
		// Without a photo, sharing the picture shows the nopicture dialog.
		assertEquals(a.getString(R.string.nopicture), dialogText());

		String path = photo("share.png");
		DetailsTabActivity b = open(stored("Lamp", null, null, null, null, path));
		menu(b, R.string.share_picture);
		send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesTheWishAndCloses() {
		Item item = stored("Lamp", null, "x", null, null, null);
		DetailsTabActivity a = open(item);
		menu(a, R.string.remove);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// After confirmation the wish is gone from the database and the screen finishes.
		assertNull(reload(item));
		assertTrue(a.isFinishing());
	}

	@Test
	public void refetchLooksTheBarcodeUpAgain() throws Exception {
		// The server runs only for the lookups inside the try block.
		HttpServer server = LookupServer.start(80);
		try {
			Item item = stored("Old", null, null, "ISBN:9783161484100", null, null);
			DetailsTabActivity a = open(item);
			menu(a, R.string.refetch);
			// Refetch rewrites the title row and shows the photo that the lookup returned.
			await(() -> "The Example Handbook".equals(text(row(details(a), 0), R.id.detail_text_text)));
			assertEquals(View.VISIBLE, a.findViewById(R.id.detail_photo).getVisibility());

			DetailsTabActivity unknown = open(stored("Old", null, null, "ISBN:9781111111113", null, null));
			menu(unknown, R.string.refetch);
			// An ISBN that neither source knows ends in the searchfailed dialog.
			await(() -> unknown.getString(R.string.searchfailed).equals(dialogText()));

			Item upc = BarcodeTest.looked(BarcodeTest.scan(Robolectric.buildActivity(WishlistActivity.class).setup().get(), "036000291452", "UPC_A"));
			assertEquals("Cereal box", upc.getTitle());
			assertEquals("3,20 EUR", upc.getPrice());
			List<String> asked = new ArrayList<String>();
			// Setting the org.apache.http.headers logger to FINE captures the lines the HTTP
			// client logs, so the test can read the query the refetch sent.
			Logger headers = Logger.getLogger("org.apache.http.headers");
			headers.setLevel(Level.FINE);
			headers.addHandler(new Handler() {
				public void publish(LogRecord r) { asked.add(r.getMessage()); }
				public void flush() {}
				public void close() {}
			});
			menu(open(upc), R.string.refetch);
			// Waits until the latest dialog has closed, which happens when the refetch is done.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The first logged line must carry ean=0036000291452: the stored "UPC:" prefix is
			// dropped and the padded 13 digits are sent. The trailing space ends the query before
			// the protocol part of the request line.
			assertTrue(asked.toString(), asked.get(0).contains("&ean=0036000291452 "));
			Item again = reload(upc);
			assertEquals("Cereal box", again.getTitle());
			assertEquals("3,20 EUR", again.getPrice());
			// Refetching the UPC wish leaves its title, price and stored barcode as they were.
			assertEquals("UPC:0036000291452", again.getBarcode());
		} finally {
			server.stop(0);
		}
		menu(open(stored("Old", null, "x", null, null, null)), R.string.refetch);
		// A wish without a barcode refuses refetch with nobarcode; a CODE_128 barcode is refused
		// with unknownbarcodetype.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nobarcode), dialogText());
		menu(open(stored("Old", null, "x", "CODE_128:123", null, null)), R.string.refetch);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknownbarcodetype), dialogText());
	}

	@Test
	public void photoTabTakesAndRemovesAPicture() throws Exception {
		AddWishTest.cameraApp();
		Item item = stored("Lamp", null, "x", null, null, null);
		// The activity is built through a controller, with the id as an int extra, so it can be
		// recreated below.
		ActivityController<DetailsTabActivity> c = Robolectric.buildActivity(DetailsTabActivity.class, new Intent().putExtra("item", (int) item.getId())).setup();
		DetailsTabActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.nopicture).getVisibility());
		a.findViewById(R.id.takeapicturebtn).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
		File out = new File(((Uri) capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(new File(photo("tab.png")).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		a = c.recreate().get(); // made anew while the camera app was in front
		// onActivityResult is called reflectively with the request code the capture was started
		// with.
		ReflectionHelpers.callInstanceMethod(a, "onActivityResult", from(int.class, capture.requestCode),
				from(int.class, Activity.RESULT_OK), from(Intent.class, null));
		assertEquals(out.getPath(), reload(item).getPhoto());
		// Refetch on a wish without a barcode only shows nobarcode. The new photo stays visible
		// and the take-picture button stays hidden.
		menu(a, R.string.refetch);
		assertEquals(a.getString(R.string.nobarcode), dialogText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_photo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.takeapicturebtn).getVisibility());

		a.findViewById(R.id.detail_photo).performLongClick();
		// Item 0 of the photo's long-press menu removes the picture. The stored path is cleared,
		// both the file and its thumbnail are deleted, and the nopicture view returns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(reload(item).getPhoto());
		assertFalse(out.exists() || new File(out.getPath() + ".thumb.png").exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.nopicture).getVisibility());
	}

	@Test
	public void detailsTabPollsForWhatALookupSaves() {
		Item item = stored("Loading", null, null, "EAN:4006381333931", null, null);
		DetailsTabActivity a = open(item);
		// The wish is changed behind the open screen, as a background lookup would change it.
		item.setTitle("Pens");
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.update(item);
		data.close();
		// Within 100 ms of looper time, the screen's polling must reread the item and show the new
		// title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Pens", text(row(details(a), 0), R.id.detail_text_text));
		// A second screen for the same wish is set up and destroyed, then the looper runs another
		// 100 ms. The test passes only if nothing that screen left scheduled throws.
		Robolectric.buildActivity(DetailsTabActivity.class, a.getIntent()).setup().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
