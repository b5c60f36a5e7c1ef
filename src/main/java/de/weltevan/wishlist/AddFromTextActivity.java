/*
 * Lets the user enter a wish (title, text, price), pre-filled from the "text" and "title" intent
 * extras when present, and stores it with the current network position and a place name found for
 * it. onCreate shows a pending place text and subscribes to network location updates. Each update
 * goes through recieveLocation to a background reverse geocode, which on the UI thread sets
 * locationstring, locationfound and the shown text. save reads the fields and writes one item
 * through ItemDataSource. onDestroy ends the location subscription.
 */
package de.weltevan.wishlist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class AddFromTextActivity extends SherlockActivity {

	/**
	 * Coordinates of the fix accepted last; if no fix arrived before save, they stay 0 and are
	 * stored as 0.
	 */
	private double lat = 0;
	private double lon = 0;
	private String locationstring;
	/**
	 * True only while locationstring holds a geocoded address; the pending, unknown and error
	 * texts all leave it false.
	 */
	private boolean locationfound = false;
	private Location loc;
	private LocationManager locationManager;
	private LocationListener locationListener;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called for every network location update; only a fix that LocationTools.isBetterLocation
	 * prefers over loc, the fix accepted last, replaces the shown place.
	 */
	public void recieveLocation(Location location) {

		if (LocationTools.isBetterLocation(location, loc)) {
			loc = location;

			final TextView gps = (TextView) findViewById(R.id.add_gps);

			lat = location.getLatitude();
			lon = location.getLongitude();

			// Reverse geocoding does network I/O, so it runs in the background, one fix after
			// another, and its answer is taken in on the UI thread.
			final Geocoder gc = new Geocoder(getApplicationContext());
			new AsyncTask<Double, Void, IOException>() {
				private List<Address> addresses;

				@Override
				protected IOException doInBackground(Double... at) {
					try {
						// The coordinates arrive as task parameters, fixed when execute was
						// called, so a later fix that overwrites lat and lon cannot mix into this
						// lookup; at most one address is requested.
						addresses = gc.getFromLocation(at[0], at[1], 1);
					} catch (IOException e) {
						// The exception is returned, not handled here, so onPostExecute can set
						// the error text on the UI thread.
						return e;
					}
					return null;
				}

				@Override
				protected void onPostExecute(IOException failure) {
					try {
						if (failure != null)
							throw failure;
						Address address = null;
						if (addresses != null && !addresses.isEmpty()) {
							address = addresses.get(0);
						}
						if (address != null) {
							locationfound = true;
							locationstring = LocationTools.addressToLocationstring(address);
						} else {
							locationstring = null;
						}
						// Covers both an empty result and a found address that
						// addressToLocationstring still turns into null.
						if (locationstring == null) {
							locationstring = getResources().getString(R.string.unknownlocation);
							locationfound = false;
						}
					} catch (IOException e) {
						locationstring = getResources().getString(R.string.locationerror);
						locationfound = false;
					}

					gps.setText(locationstring);
				}
			}.execute(lat, lon);
		}

	}

	private void cancel() {
		finishActivity(-1);
		finish();
	}

	private void save() {
		ItemDataSource data = new ItemDataSource(getApplicationContext());
		data.open();

		EditText ettitle = (EditText) findViewById(R.id.add_title);
		EditText ettext = (EditText) findViewById(R.id.add_text);
		EditText etprice = (EditText) findViewById(R.id.add_price);

		// A pending, unknown or error text is shown to the user but is never stored; the item then
		// gets an empty location string.
		if (!locationfound) {
			locationstring = "";
		}

		// The creation time is the current time in milliseconds since the epoch, and the price is
		// passed as the raw text typed in.
		data.createItemFromText(ettitle.getText().toString(), new Date().getTime(), ettext.getText().toString(), lat, lon, locationstring, etprice.getText().toString());

		data.close();

		finishActivity(1);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		locationstring = getResources().getString(R.string.locationpending);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.addfromtext_dialog);

		getSupportActionBar().setHomeButtonEnabled(true);

		if (getIntent().getStringExtra("text") != null) {
			EditText ettext = (EditText) findViewById(R.id.add_text);
			ettext.setText(getIntent().getStringExtra("text"));
		}
		if (getIntent().getStringExtra("title") != null) {
			EditText ettext = (EditText) findViewById(R.id.add_title);
			ettext.setText(getIntent().getStringExtra("title"));
		}

		Button btncancel = (Button) findViewById(R.id.add_cancel);
		btncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		
		Button btnadd = (Button) findViewById(R.id.add_do);
		btnadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		final TextView gps = (TextView) findViewById(R.id.add_gps);
		gps.setText(locationstring);

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				recieveLocation(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// With zero minimum time and distance every network update is delivered; if registration
		// throws, the trace is printed and the place text stays pending.
		try {
			// Register the listener with the Location Manager to receive location updates
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the listener would keep calling recieveLocation on a destroyed activity.
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing WishlistActivity in the task and
			// closes the activities above it.
			Intent intent = new Intent(this, WishlistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
