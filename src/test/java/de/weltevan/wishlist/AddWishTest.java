/*
 * Robolectric tests for creating wishes: from the text form, from shared text or a shared picture,
 * and from a camera photo, plus removing a wish by long press. A shadow geocoder supplies
 * addresses and is reset before each test. Helpers deliver location fixes, read saved items back
 * through ItemDataSource, and find the add buttons on the list screen. Tests follow the app's
 * navigation by taking the intent the list recorded and building the started activity from it.
 */
package de.weltevan.wishlist;

import static de.weltevan.wishlist.WishlistActivityTest.photo;
import static de.weltevan.wishlist.WishlistActivityTest.row;
import static de.weltevan.wishlist.WishlistActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * TestGeocoder replaces the platform geocoder; the tests steer it through its static answer and
 * fail fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class AddWishTest {

	@Before
	public void host() {
		// Static fields outlive a single test, so each test starts again from one known address
		// and no failure. placeIsKeptOnlyForARealAddressAndABetterFix changes both fields.
		TestGeocoder.answer = Collections.singletonList(address("Main St", "Springfield", "US"));
		TestGeocoder.fail = false;
	}

	/**
	 * Only street, locality and country code are set; the tests expect them joined as "Main St,
	 * Springfield, US".
	 */
	static Address address(String street, String locality, String country) {
		Address a = new Address(Locale.US);
		a.setThoroughfare(street);
		a.setLocality(locality);
		a.setCountryCode(country);
		return a;
	}

	/**
	 * A network-provider fix at one fixed place; time is in milliseconds and accuracy in metres.
	 * Only those two values vary between calls.
	 */
	static Location fix(long time, float accuracy) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(39.8);
		l.setLongitude(-89.6);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	static void deliver(Activity a, Location l) {
		// Hands the fix to the listeners registered with the shadow location manager, then runs
		// whatever that posted to the main looper.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty job on AsyncTask's serial executor runs only after every task queued there
		// before it. Joining it therefore waits for the background work the fix started. The
		// second idle then runs the results those tasks posted back to the main thread.
		CompletableFuture.runAsync(() -> {}, AsyncTask.SERIAL_EXECUTOR).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Item> items() {
		// A fresh data source is opened on the application and closed again on each call, so the
		// list is a snapshot of the database at that moment.
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		List<Item> all = data.getAllItems();
		data.close();
		return all;
	}

	static String gps(Activity a) {
		return ((TextView) a.findViewById(R.id.add_gps)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static View button(WishlistActivity a, int index) {
		// The add buttons are reached by position among add_fromphoto's siblings. As these tests
		// use them, index 0 opens the text form and index 1 is the photo button.
		return ((ViewGroup) a.findViewById(R.id.add_fromphoto).getParent()).getChildAt(index);
	}

	/** The host's camera app, with the external storage mounted. */
	static void cameraApp() {
		// Both mounted external storage and an activity for ACTION_IMAGE_CAPTURE are registered.
		// Without them, the photo and scan buttons stay disabled, as
		// withoutACameraAppPhotoAndScanAreOff shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camera";
		info.activityInfo.name = "Capture";
		info.isDefault = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
	}

	@Test
	public void addFromTextSavesTitleTextPriceAndPlace() {
		ActivityController<WishlistActivity> list = Robolectric.buildActivity(WishlistActivity.class).setup();
		button(list.get(), 0).performClick();
		Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		AddFromTextActivity add = Robolectric.buildActivity(AddFromTextActivity.class, intent).setup().get();
		// Before any fix arrives, the place line shows the pending text.
		assertEquals(add.getString(R.string.locationpending), gps(add));
		// A fix at 100000000 ms with 50 m accuracy is the baseline that the later fixes in these
		// tests are measured against.
		deliver(add, fix(100000000, 50));
		assertEquals("Main St, Springfield, US", gps(add));
		type(add, R.id.add_title, "Kettle");
		type(add, R.id.add_text, "a red one");
		type(add, R.id.add_price, "20 EUR");
		add.findViewById(R.id.add_do).performClick();
		assertTrue(add.isFinishing());

		// The list is paused and resumed so that its rows are read again after the form has saved.
		list.pause().resume();
		assertEquals("Kettle", text(row((ListView) list.get().findViewById(R.id.wishlist), 0), R.id.listitem_name));
		Item saved = items().get(0);
		assertEquals("a red one", saved.getText());
		assertEquals("20 EUR", saved.getPrice());
		assertEquals("Main St, Springfield, US", saved.getLocationstring());
		// A delta of 0 demands that the fix's latitude is stored exactly.
		assertEquals(39.8, saved.getGps_lat(), 0);
	}

	@Test
	public void placeIsKeptOnlyForARealAddressAndABetterFix() {
		AddFromTextActivity add = Robolectric.buildActivity(AddFromTextActivity.class).setup().get();
		deliver(add, fix(100000000, 50));
		TestGeocoder.answer = Collections.singletonList(address("Other St", "Springfield", "US"));
		// 180000 ms is three minutes. A fix that much older than the current one is rejected even
		// at equal accuracy, so the new "Other St" answer is never shown.
		deliver(add, fix(100000000 - 180000, 50)); // significantly older: ignored
		assertEquals("Main St, Springfield, US", gps(add));
		// A newer fix (100180000 ms) with an empty geocoder answer shows the unknown-location
		// text. A fix newer still with a failing geocoder shows the error text.
		TestGeocoder.answer = Collections.emptyList();
		deliver(add, fix(100000000 + 180000, 50));
		assertEquals(add.getString(R.string.unknownlocation), gps(add));
		TestGeocoder.fail = true;
		deliver(add, fix(100000000 + 360000, 50));
		assertEquals(add.getString(R.string.locationerror), gps(add));
		type(add, R.id.add_title, "Lamp");
		add.findViewById(R.id.add_do).performClick();
		// The saved place is empty: the earlier address is dropped once a newer fix yields no
		// address, and neither status message is stored as a place.
		assertEquals("", items().get(0).getLocationstring());
	}

	@Test
	public void cancelSavesNothing() {
		// The controller is kept so that the activity can be destroyed at the end and its location
		// listeners checked.
		ActivityController<AddFromTextActivity> c = Robolectric.buildActivity(AddFromTextActivity.class).setup();
		AddFromTextActivity add = c.get();
		type(add, R.id.add_title, "Lamp");
		add.findViewById(R.id.add_cancel).performClick();
		assertTrue(add.isFinishing());
		assertTrue(items().isEmpty());
		c.destroy();
		// Once the form is destroyed, no location listener may remain registered.
		assertTrue(shadowOf((LocationManager) add.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void sharedTextOpensTheFormFilledIn() {
		// EXTRA_TEXT fills the text field and EXTRA_SUBJECT fills the title, as the assertions
		// below check.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://example.org/kettle").putExtra(Intent.EXTRA_SUBJECT, "Kettle");
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class, send).setup().get();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		AddFromTextActivity add = Robolectric.buildActivity(AddFromTextActivity.class, intent).setup().get();
		assertEquals("http://example.org/kettle", ((EditText) add.findViewById(R.id.add_text)).getText().toString());
		assertEquals("Kettle", ((EditText) add.findViewById(R.id.add_title)).getText().toString());
	}

	@Test
	public void sharedPictureBecomesAPhotoWish() throws Exception {
		File shared = File.createTempFile("shared", ".png");
		// The fixture is first copied to a temp file outside the app, so the shared Uri points at
		// a foreign file.
		Files.copy(new File(photo("src.png")).toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).putExtra(Intent.EXTRA_TEXT, "Poster");
		// A shared image is saved at once, with no form. The title comes from EXTRA_TEXT, the
		// photo is a byte-identical copy under the app's external Pictures directory, and a
		// thumbnail named path + ".thumb.png" sits beside it.
		Robolectric.buildActivity(WishlistActivity.class, send).setup();
		Item wish = items().get(0);
		assertEquals("Poster", wish.getTitle());
		assertTrue(wish.getPhoto().startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures").getPath()));
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(wish.getPhoto()).toPath()));
		assertTrue(new File(wish.getPhoto() + ".thumb.png").exists());
	}

	@Test
	public void privatePictureIsRefused() throws Exception {
		// The share points at the app's own database file in its data directory. It must be
		// refused: nothing is stored and a picturenotadded toast appears.
		File secret = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/wishlist.db");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret));
		Robolectric.buildActivity(WishlistActivity.class, send).setup();
		assertTrue(items().isEmpty());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.picturenotadded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoBecomesTheFirstWish() throws Exception {
		cameraApp();
		ActivityController<WishlistActivity> c = Robolectric.buildActivity(WishlistActivity.class).setup();
		// The photo button is pressed, and a fix arrives while the capture would be open.
		button(c.get(), 1).performClick();
		deliver(c.get(), fix(100000000, 50));
		Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT carries a file Uri; the test writes the image there, as the camera app
		// would.
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(new File(photo("cam.png")).toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		WishlistActivity a = c.recreate().get(); // made anew while the camera app was in front
		// The result goes to the recreated instance, which must still know the output path it
		// asked for, because the stored photo is checked against that path.
		a.onActivityResult(WishlistActivity.ACTIONCODE_PHOTO, Activity.RESULT_OK, null);
		ListView lv = (ListView) a.findViewById(R.id.wishlist);
		// A photo wish lists the photo string as its name.
		assertEquals(a.getString(R.string.photo), text(row(lv, 0), R.id.listitem_name));
		assertEquals(out.getPath(), items().get(0).getPhoto());
		assertTrue(new File(out.getPath() + ".thumb.png").exists());
	}

	@Test
	public void withoutACameraAppPhotoAndScanAreOff() {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		assertFalse(a.findViewById(R.id.add_fromphoto).isEnabled());
		assertFalse(a.findViewById(R.id.add_frombarcode).isEnabled());
		// A direct call with a null view bypasses the disabled button and must show the nocamera
		// toast.
		a.add_fromphotoClick(null);
		assertEquals(a.getString(R.string.nocamera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressRemovesTheWishAndItsFilesOnlyWhenConfirmed() throws Exception {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		// photoWish stores a wish with a picture and returns the file path that the loop checks.
		String path = WishlistActivityTest.photoWish(data, "gone.png", 0, 0, "");
		data.close();
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.wishlist);
		// The first round answers No, so the file must remain. The second round answers Yes, so
		// the file goes, and after the loop the row, the stored item and the thumbnail are gone
		// too.
		for (int answer : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
			// Item 0 of the long-press menu opens the remove confirmation.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, new File(path).exists());
		}
		assertEquals(0, lv.getCount());
		assertTrue(items().isEmpty());
		assertFalse(new File(path + ".thumb.png").exists());
	}
}
