/*
 * Settings screen built from R.xml.preferences, whose action bar home button returns to
 * WishlistActivity.
 */
package de.weltevan.wishlist;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The preference activity, similar to the "settings" menu on Android.
 * 
 */
public class MainPreferenceActivity extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the home icon to send android.R.id.home to onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, WishlistActivity.class);
			// Finishes activities above an existing WishlistActivity, this one included, instead
			// of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
