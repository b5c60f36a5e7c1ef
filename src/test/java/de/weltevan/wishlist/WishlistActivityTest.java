/*
 * Drives the main list screen. Stored wishes of every kind appear newest first, each with its
 * kind's icon or a photo thumbnail. The settings entry opens the preference screen, where the
 * lookup country is chosen and saved, and home leads back to the list. The about entry shows the
 * app name and version. Helpers write a real PNG to the pictures folder, build single list rows
 * from the adapter and fire menu entries by title.
 */
package de.weltevan.wishlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest {

	static String photo(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank 128 by 96 image; the list later shows its thumbnail, 64 wide.
		Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();
		return f.getAbsolutePath();
	}

	/** Stores a photo wish with its picture and thumbnail; returns the picture's path. */
	static String photoWish(ItemDataSource data, String name, double lat, double lon, String place) throws Exception {
		String path = photo(name);
		// The thumbnail is made before the row is stored, so it exists when the list draws the
		// photo row.
		WishlistActivity.mkthumb(path);
		data.createItemFromPhoto("photo", 1000000, path, lat, lon, place);
		return path;
	}

	static View row(ListView lv, int position) {
		// A null recycled view makes the adapter build a fresh row, without depending on the
		// ListView having laid out any children.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Runs the menu entry with this title, as the action bar's overflow does. */
	static void menu(com.actionbarsherlock.app.SherlockActivity a, int title) {
		// The menu is filled through onCreateOptionsMenu, as the action bar would fill it. Every
		// entry whose title matches is invoked, so two entries sharing one title would both run.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(a.getString(title))) {
				((MenuItemImpl) menu.getItem(i)).invoke();
			}
		}
	}

	@Test
	public void startShowsStoredWishesNewestFirstWithTheirIcons() throws Exception {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		photoWish(data, "p.jpg", 52.5, 13.4, "Berlin, DE");
		// Timestamps rise from 1000000 to 6000000, so the list must show these rows in reverse
		// order of creation.
		data.createItemFromText("text", 2000000, "some text", 0, 0, "", "3");
		data.createItemFromBarcode("barcode", 3000000, "CODE_128:123", 0, 0, "");
		data.createItemFromBarcode("book", 4000000, "ISBN:9783161484100", 0, 0, "");
		data.createItemFromBarcode("web", 5000000, "QR_CODE:http://example.org", 0, 0, "");
		// With null text, place and price, this wish has no known kind. It must get the unknown
		// icon and a description that is only its date.
		Item unknown = data.createItemFromText("unknown", 6000000, null, 0, 0, null, null);
		data.close();

		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.wishlist);
		String[] titles = { "unknown", "web", "book", "barcode", "text", "photo" };
		// These are the icons for the first five rows, and the sixth, the photo, must show a
		// bitmap. Barcodes are told apart by prefix: ISBN gives the book icon, a QR code holding a
		// web address gives the web icon, and CODE_128 gives the plain barcode icon.
		int[] icons = { R.drawable.ic_default_unknown, R.drawable.ic_default_web, R.drawable.ic_default_book,
				R.drawable.ic_default_barcode, R.drawable.ic_default_text };
		assertEquals(titles.length, lv.getCount());
		for (int i = 0; i < titles.length; i++) {
			View row = row(lv, i);
			assertEquals(titles[i], text(row, R.id.listitem_name));
			ImageView iv = (ImageView) row.findViewById(R.id.listitem_image);
			if (i < icons.length) {
				// Drawables of one image share a constant state, so icons are matched by the
				// identity of that state.
				assertSame(a.getResources().getDrawable(icons[i]).getConstantState(),
						iv.getDrawable().getConstantState());
			} else {
				assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
			}
		}
		assertEquals(unknown.getDateTime(), text(row(lv, 0), R.id.listitem_desc));
		// The photo row's description ends with its place, after a comma.
		assertTrue(text(row(lv, 5), R.id.listitem_desc).endsWith(", Berlin, DE"));
	}

	@Test
	public void settingsStoreTheLookupCountryAndHomeGoesBack() {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		menu(a, R.string.prefs);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MainPreferenceActivity.class.getName(), intent.getComponent().getClassName());

		MainPreferenceActivity p = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
		ListPreference locale = (ListPreference) p.findPreference("amazonlocale");
		// With nothing saved, the country list starts on the value of the host string.
		assertEquals(a.getString(R.string.host), locale.getValue());
		ListView lv = p.getListView();
		// Clicking the first row opens the country dialog, where item 2 must store amazon.com.
		lv.performItemClick(row(lv, 0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.dismiss(); // what the preference posts to the dialog's window
		// Running the main looper lets the posted dialog work finish, so the value is saved before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("amazon.com", PreferenceManager.getDefaultSharedPreferences(p).getString("amazonlocale", null));

		// A bare menu item with android.R.id.home stands for the action bar's home button. The
		// screen must answer by starting the list with CLEAR_TOP, which brings back the list
		// already on the stack.
		p.onOptionsItemSelected(new MenuBuilder(p).add(0, android.R.id.home, 0, ""));
		Intent home = shadowOf(p).getNextStartedActivity();
		assertEquals(WishlistActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		menu(a, R.string.about);
		Intent intent = shadowOf(a).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		View root = about.findViewById(android.R.id.content);
		assertTrue(shadowOf(root).innerText().contains(a.getString(R.string.app_name)));
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
