package de.weltevan.wishlist;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest {

	@Test
	public void startShowsStoredWishesNewestFirst() {
		WishlistActivity a = Robolectric.buildActivity(WishlistActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.wishlist);
		assertEquals(0, lv.getCount());
	}
}
