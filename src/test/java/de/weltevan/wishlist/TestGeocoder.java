package de.weltevan.wishlist;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder: the app makes a new Geocoder for every fix, so the answer is set here. */
@Implements(Geocoder.class)
public class TestGeocoder {

	/**
	 * These are static because every new Geocoder gets this shadow; tests set answer and fail
	 * beforehand, and nothing here resets them.
	 */
	static List<Address> answer = new ArrayList<Address>();
	static boolean fail;

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
		// A lookup from the main looper fails the test at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("geocoding on the UI thread");
		}
		if (fail) {
			throw new IOException("no service");
		}
		return answer;
	}
}
