package de.weltevan.wishlist;

import android.location.Address;
import android.location.Location;

/**
 * Different tools for using locations.
 * 
 */
public final class LocationTools {

	/**
	 * The longest time two location values differ
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix.
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean ret = false;

		if (currentBestLocation == null) {
			/*
			 * A new location is always better than no location
			 */
			ret = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is in milliseconds, matching Location.getTime(); e.g. a delta of 120001
			// counts as significantly newer.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			/*
			 * If it's been more than two minutes since the current location,
			 * use the
			 * new location because the user has likely moved.
			 */
			if (isSignificantlyNewer) {
				ret = true;
				/*
				 * If the new location is more than two minutes older, it must
				 * be worse
				 */
			} else if (isSignificantlyOlder) {
				ret = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Over 200 meters worse rejects even a newer fix from the same provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				/*
				 * Determine location quality using a combination of
				 * timeliness and accuracy
				 */
				if (isMoreAccurate) {
					// Equal age with better accuracy still wins, even from another provider.
					ret = true;
				} else if (isNewer && !isLessAccurate) {
					ret = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Checks whether two providers are the same
	 */
	public static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Returns a human readable String from an Address object
	 * 
	 * @param address
	 * @return
	 */
	public static String addressToLocationstring(Address address) {
		// Stays null when none of the address parts are present.
		String locationstring = null;

		String a_feature = address.getFeatureName();
		String a_countrycode = address.getCountryCode();
		String a_locality = address.getLocality();
		String a_street = address.getThoroughfare();

		// Each later rule overwrites the earlier one, so the most complete combination wins; e.g.
		// street "Main St", locality "Springfield", code "US" gives "Main St, Springfield, US".
		if (a_countrycode != null) {
			locationstring = a_countrycode;
		}

		if ((a_locality != null) && (a_countrycode != null)) {
			locationstring = a_locality + ", " + a_countrycode;
		}

		if (a_street != null) {
			if (a_locality != null) {
				locationstring = a_street + ", " + a_locality;
			}

			if ((a_locality != null) && (a_countrycode != null)) {
				locationstring = a_street + ", " + a_locality + ", "
						+ a_countrycode;
			}
		}

		if (a_feature != null) {

			try {
				// Parsing only decides whether the feature is a house number; a numeric feature is
				// placed after the street, e.g. "Main St 12, Springfield".
				@SuppressWarnings("unused")
				int t = Integer.parseInt(a_feature);

				// it's a number

				if (a_countrycode != null) {
					locationstring = a_feature + ", " + a_countrycode;
				}

				if (a_locality != null) {
					locationstring = a_feature + ", " + a_locality;
				}

				if ((a_locality != null) && (a_countrycode != null)) {
					locationstring = a_feature + ", " + a_locality + ", "
							+ a_countrycode;
				}

				// Number + Road

				if ((a_countrycode != null) && (a_street != null)) {
					locationstring = a_street + " " + a_feature + ", "
							+ a_countrycode;
				}

				if ((a_locality != null) && (a_street != null)) {
					locationstring = a_street + " " + a_feature + ", "
							+ a_locality;
				}

				if ((a_locality != null) && (a_countrycode != null)
						&& (a_street != null)) {
					locationstring = a_street + " " + a_feature + ", "
							+ a_locality + ", " + a_countrycode;
				}

			} catch (NumberFormatException nfe) {

				// not a number

				if (a_countrycode != null) {
					locationstring = a_feature + ", " + a_countrycode;
				}

				if (a_locality != null) {
					locationstring = a_feature + ", " + a_locality;
				}

				if ((a_locality != null) && (a_countrycode != null)) {
					locationstring = a_feature + ", " + a_locality + ", "
							+ a_countrycode;
				}
			}

		}
		return locationstring;
	}

}
