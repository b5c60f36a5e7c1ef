/*
 * Opens the details screen for a stored wish, moves its pager to the third page and takes the map
 * activity hosted in that page's LocalActivityManager. With a place, the map must centre on the
 * wish at zoom 16 with one marker, show the place name and fire a geo: view intent from its
 * button. Without one, only the no-map text may appear.
 */
package de.weltevan.wishlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	/** The host's part: LocalActivityManager needs this SDK 35 flag off under Robolectric. */
	@Before
	public void host() {
		hostFlags();
	}

	static void hostFlags() {
		// The previous flags are kept, so every flag but the sandbox one answers as before.
		FeatureFlags original = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags(
				(name, g) -> Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT.equals(name) ? false : g.test(original)));
	}

	static DetailsTabActivity open(Item item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class)
				.putExtra("item", (int) item.getId());
		// setup() takes the activity through create, start and resume, so the pager and its
		// adapter exist on return.
		return Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
	}

	static Activity mapTab(Item item) {
		DetailsTabActivity a = open(item);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		LocalActivityManager lam = ((LocalActivityManagerFragment) ((DetailsTabActivity.DetailsPagerAdapter) a.mPagerAdapter)
				.fragments[2]).getLocalActivityManager();
		// The map activity is registered in that manager under the id "hosted".
		return lam.getActivity("hosted");
	}

	static Item wish(double lat, double lon, String place) {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		Item item = data.createItemFromText("Bench", 1700000000000L, "", lat, lon, place, "");
		data.close();
		return item;
	}

	@Test
	public void wishWithAPlaceShowsItOnTheMap() {
		Item item = wish(52.5, 13.25, "Berlin, DE");
		Activity inner = mapTab(item);
		MapView map = (MapView) inner.findViewById(R.id.mapview);
		// Points are stored as degrees times a million: 52.5 becomes 52500000 and 13.25 becomes
		// 13250000.
		assertEquals(52500000, map.getMapCenter().getLatitudeE6());
		assertEquals(13250000, map.getMapCenter().getLongitudeE6());
		assertEquals(16, map.getZoomLevel());
		MapLocationOverlay overlay = (MapLocationOverlay) map.getOverlays().get(0);
		assertEquals(1, map.getOverlays().size());
		// Each getDrawable call gives a new object, so the marker is compared through its shared
		// constant state.
		assertEquals(inner.getResources().getDrawable(R.drawable.mapmarker).getConstantState(),
				overlay.getMarker().getConstantState());
		assertEquals("Berlin, DE", overlay.getItem(0).getTitle());
		assertEquals(item.getDateTime(), overlay.getItem(0).getSnippet());
		assertEquals("Berlin, DE", ((TextView) inner.findViewById(R.id.locationtext)).getText().toString());
		inner.findViewById(R.id.btnGmaps).performClick();
		Intent geo = shadowOf(inner).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The URI carries the wish's coordinates and the same zoom 16 as the map.
		assertEquals(Uri.parse("geo:52.5,13.25?z=16"), geo.getData());
	}

	@Test
	public void wishWithoutAPlaceShowsNoMap() {
		Activity inner = mapTab(wish(0, 0, ""));
		// The whole content's text must equal the no-map string, so nothing else may show text.
		assertEquals(inner.getString(R.string.nomap),
				shadowOf((View) inner.findViewById(android.R.id.content)).innerText());
	}
}
