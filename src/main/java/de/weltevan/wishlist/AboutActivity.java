/*
 * Shows the about screen. onCreate turns on the action bar's home button, inflates the about
 * layout and fills the version line from the package's versionName. Pressing home returns to
 * WishlistActivity through onOptionsItemSelected.
 */
package de.weltevan.wishlist;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.about);
		// If the package lookup throws, only the stack trace is printed, and the version view
		// keeps whatever the layout gave it.
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(
					R.string.version, version));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, WishlistActivity.class);
			// CLEAR_TOP reuses a WishlistActivity already in the task and finishes the activities
			// above it, so repeated home presses don't stack new list screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
