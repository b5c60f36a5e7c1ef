/*
 * Checks LocationTools on two jobs: choosing which of two fixes to keep, by age, accuracy and
 * provider, and turning an Address into the one-line place name stored with a wish.
 */
package de.weltevan.wishlist;

import static de.weltevan.wishlist.AddWishTest.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {

	/**
	 * Only provider, time and accuracy are set, since these are the fields the cases below vary.
	 */
	static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void betterLocationWeighsAgeAccuracyAndProvider() {
		Location best = fix("network", 1000000, 100);
		assertTrue(LocationTools.isBetterLocation(best, null));
		// A fix more than two minutes (120000 ms) newer wins even at accuracy 900, and one more
		// than two minutes older loses even at accuracy 10.
		assertTrue(LocationTools.isBetterLocation(fix("gps", 1000000 + 120001, 900), best));
		assertFalse(LocationTools.isBetterLocation(fix("gps", 1000000 - 120001, 10), best));
		assertTrue(LocationTools.isBetterLocation(fix("gps", 1000000, 50), best));
		// One millisecond newer and equally accurate wins even from another provider.
		assertTrue(LocationTools.isBetterLocation(fix("gps", 1000001, 100), best));
		// Accuracy 300 is 200 worse than 100, which still passes from the same provider but not
		// from gps; 301 is 201 worse and fails.
		assertTrue(LocationTools.isBetterLocation(fix("network", 1000001, 300), best));
		assertFalse(LocationTools.isBetterLocation(fix("gps", 1000001, 300), best));
		assertFalse(LocationTools.isBetterLocation(fix("network", 1000001, 301), best));
		// Older and less accurate loses.
		assertFalse(LocationTools.isBetterLocation(fix("network", 999999, 150), best));
		assertTrue(LocationTools.isSameProvider(null, null));
		assertFalse(LocationTools.isSameProvider(null, "gps"));
	}

	static String place(String feature, String street, String locality, String country) {
		// Street, locality and country go to AddWishTest.address, and the feature name is set on
		// the Address it returns.
		Address a = address(street, locality, country);
		a.setFeatureName(feature);
		return LocationTools.addressToLocationstring(a);
	}

	@Test
	public void placeNameTakesTheFullestCombination() {
		// With no fields the name is null, and a street without a locality is dropped, leaving
		// "US". A numeric feature such as 12 joins the street as "Main St 12". A named feature
		// such as "Town Hall" takes the street's place.
		assertNull(place(null, null, null, null));
		assertEquals("US", place(null, "Main St", null, "US"));
		assertEquals("Springfield, US", place(null, null, "Springfield", "US"));
		assertEquals("Main St, Springfield", place(null, "Main St", "Springfield", null));
		assertEquals("Main St, Springfield, US", place(null, "Main St", "Springfield", "US"));
		assertEquals("12, Springfield", place("12", null, "Springfield", null));
		assertEquals("Main St 12, US", place("12", "Main St", null, "US"));
		assertEquals("Main St 12, Springfield, US", place("12", "Main St", "Springfield", "US"));
		assertEquals("Town Hall, US", place("Town Hall", "Main St", null, "US"));
		assertEquals("Town Hall, Springfield, US", place("Town Hall", "Main St", "Springfield", "US"));
	}
}
