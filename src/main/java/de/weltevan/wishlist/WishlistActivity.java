/*
 * Keeps a wish list of items stored through ItemDataSource and shows them in a ListView. Items are
 * added from shared text or images, camera photos and barcode scans; the results come back through
 * onCreate and onActivityResult. While a photo or scan is taken, network location updates fill
 * lat, lon and a geocoded place string, which are stored with the new item. ISBN and EAN scans
 * start FetchProductnameAmazonTask, which looks up the product in the background, then updates the
 * stored item and reloads the list. Every database access opens its own ItemDataSource and closes
 * it when done.
 */
package de.weltevan.wishlist;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends RefreshableActivity {
 
	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult; scanner
	 * results are recognised by IntentIntegrator instead.
	 */
	static final int ADDFROMTEXT_REQUEST = 1;
	static final int ACTIONCODE_PHOTO = 2;

	/**
	 * Replaced by a new instance on each database operation, so it never holds an open connection
	 * between calls.
	 */
	protected ItemDataSource data;
	protected List<Item> items;
	/**
	 * Best fix accepted so far, against which LocationTools.isBetterLocation judges each new one.
	 */
	private Location loc;
	/**
	 * Stays "" until a geocoded address arrives, so new items always get a non-null place string.
	 */
	private String locationstring = "";
	/**
	 * Remain 0.0 until a fix is accepted, and items created before then are stored with these
	 * values.
	 */
	private double lat = 0.0;
	private double lon = 0.0;
	private boolean locationfound = false;

	protected LocationManager locationManager;
	protected LocationListener locationListener;
	/**
	 * Set in onCreate only if the camera opens and some activity handles image capture; photo and
	 * barcode adds need it.
	 */
	protected boolean camera;

	/**
	 * Ignores fixes no better than the current one; for an accepted fix it stores the coordinates
	 * at once, and the place string follows later from the geocoder.
	 */
	public void recieveLocation(Location loc) {
		if (LocationTools.isBetterLocation(loc, this.loc)) {
			this.loc = loc;
			lat = loc.getLatitude();
			lon = loc.getLongitude();
			// Reverse geocoding does network I/O, so it runs in the background, one fix after
			// another, and its answer is taken in on the UI thread.
			final Geocoder gc = new Geocoder(getApplicationContext());
			new AsyncTask<Double, Void, IOException>() {
				private List<Address> addresses;

				@Override
				protected IOException doInBackground(Double... at) {
					try {
						// Asks for at most one address, and only the first is used below.
						addresses = gc.getFromLocation(at[0], at[1], 1);
					} catch (IOException e) {
						return e;
					}
					return null;
				}

				@Override
				protected void onPostExecute(IOException failure) {
					try {
						// Rethrowing the background failure lets one catch block handle it on the
						// UI thread.
						if (failure != null)
							throw failure;
						Address address = null;
						if (addresses != null && !addresses.isEmpty()) {
							address = addresses.get(0);
						}
						if (address != null) {
							locationstring = LocationTools.addressToLocationstring(address);
							locationfound = true;
						} else {
							locationstring = null;
						}
					} catch (IOException e) {
						locationstring = "";
						locationfound = false;
						e.printStackTrace();
					}
					// A null here means no address was found; it is reset to "" so the stored
					// place string is never null.
					if (locationstring == null) {
						locationstring = "";
						locationfound = false;
					}
				}
			}.execute(lat, lon);
		}
	}

	/**
	 * Handles results from the barcode scanner and the camera; shared text and images are handled
	 * in onCreate instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Whatever came back, the place is no longer needed.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		// Returns null unless this result belongs to the scanner, so photo results skip the
		// barcode branch.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		if (resultCode != RESULT_CANCELED && scanResult != null) {
			Log.i("c", String.valueOf(scanResult.getContents()));
			if (scanResult.getContents() == null
					|| scanResult.getContents().length() < 3) {
				return; // Empty barcode?
			}
			String barcodestr = scanResult.getContents();
			boolean isbn = false;
			boolean ean = false;
			String format = scanResult.getFormatName();
			// "&&" binds tighter than "||", so this reads 978, or 979 not followed by 0; for
			// example "9781234567897" counts as ISBN and "9790123456785" as plain EAN.
			if (scanResult.getFormatName().equals("EAN_13")
					&& (scanResult.getContents().subSequence(0, 3).equals("978") || scanResult
							.getContents().subSequence(0, 3).equals("979")
							&& !scanResult.getContents().subSequence(0, 4)
									.equals("9790"))) {
				isbn = true;
				format = "ISBN";
			} else if (scanResult.getFormatName().equals("EAN_13")) {
				ean = true;
				format = "EAN";
			} else if (scanResult.getFormatName().equals("UPC_A")) {
				ean = true;
				format = "UPC";
				// A zero is put before the 12-digit UPC-A code to give it EAN-13 length, so
				// "012345678905" is stored as "0012345678905".
				barcodestr = "0" + barcodestr;
			}

			data = new ItemDataSource(getApplicationContext());
			data.open();
			Item newi;
			String title = getResources().getString(R.string.barcode);
			if (isbn) {
				title = getResources().getString(R.string.bookloading);
			} else if (ean) {
				title = getResources().getString(R.string.eanloading);
			} else {
				// For other formats such as QR codes, numeric content keeps the generic title, and
				// any other content becomes the title itself; for example "12345" stays generic,
				// while "hello" gets the title "hello".
				try {
					Double.parseDouble(barcodestr);
				} catch (NumberFormatException e) {
					title = barcodestr;
				}
			}
			// The barcode is stored as format, colon, code, for example "ISBN:9781234567897";
			// WishlistAdapter picks icons by these prefixes.
			newi = data.createItemFromBarcode(title,
					(new Date()).getTime(), format + ":" + barcodestr, lat,
					lon, locationstring);
			data.close();
			items.add(0, newi);
			refreshItems();

			if (isbn) {
				// The lookup gets the scanned content as read, without the UPC padding, and fills
				// in the title later; the placeholder title is shown until then.
				new FetchProductnameAmazonTask().execute(this, newi,
						scanResult.getContents(), "ISBN");
			} else if (ean) {
				new FetchProductnameAmazonTask().execute(this, newi,
						scanResult.getContents(), "EAN");
			}

			if (locationManager != null)
				locationManager.removeUpdates(locationListener);
		}

		// The thumbnail is made before the item is stored, because the list loads it by path as
		// soon as it refreshes.
		if (requestCode == ACTIONCODE_PHOTO) {
			if (resultCode == RESULT_OK) {
				mkthumb(mCurrentPhotoPath);
				Item newi;
				data = new ItemDataSource(getApplicationContext());
				data.open();
				newi = data
						.createItemFromPhoto(
								getResources().getString(R.string.photo),
								(new Date()).getTime(), mCurrentPhotoPath, lat,
								lon, locationstring);
				data.close();
				items.add(0, newi);
				refreshItems();

				if (locationManager != null)
					locationManager.removeUpdates(locationListener);
			}
		}
	}

	/**
	 * Writes a 64-pixel-wide PNG beside the image as path + ".thumb.png" and does nothing if the
	 * file cannot be decoded.
	 */
	protected static void mkthumb(String path) {
		Bitmap img = BitmapFactory.decodeFile(path);
		if (img != null) {
			int w = 64;

			// Keeps the aspect ratio; a 1024x768 image gives 768 * 64 / 1024 = 48 pixels of
			// height.
			int h = (int) (img.getHeight() * ((double) w / img.getWidth()));
			Bitmap thumb = Bitmap.createScaledBitmap(img, w, h, false);
			FileOutputStream out;
			try {
				out = new FileOutputStream(path + ".thumb.png");
				thumb.compress(Bitmap.CompressFormat.PNG, 90, out);
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Opens a fresh data source, reads every stored item and closes it before returning.
	 */
	private List<Item> getAllItems() {
		data = new ItemDataSource(getApplicationContext());
		data.open();
		List<Item> ret = data.getAllItems();
		data.close();
		return ret;
	}

	/**
	 * Deletes the photo and thumbnail files first, then the database row, and then takes the item
	 * out of the adapter and the list, so no row stays on screen for a deleted item.
	 */
	private void remove(int position) {
		final Item item = items.get(position);
		if (item.getPhoto() != null) {
			File photo = new File(item.getPhoto());
			File photo_thumb = new File(item.getPhoto() + ".thumb.png");
			photo.delete();
			photo_thumb.delete();
		}
		data = new ItemDataSource(getApplicationContext());
		data.open();
		data.deleteItem(item);

		final ListView lv = (ListView) findViewById(R.id.wishlist);
		((WishlistAdapter) lv.getAdapter()).remove(item);
		items.remove(item);
		data.close();
	}

	/**
	 * Reloads all items from the database and builds a new adapter on each call, so any in-memory
	 * changes to items are replaced.
	 */
	@Override
	protected void refreshItems() {
		items = getAllItems();
		final ListView lv = (ListView) findViewById(R.id.wishlist);
		final WishlistAdapter adapter = new WishlistAdapter(this, items);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
	}

	/**
	 * Reloading on each resume shows changes made in other activities, such as the details screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		refreshItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getString(R.string.prefs))
				.setIcon(R.drawable.ic_menu_preferences)
				.setOnMenuItemClickListener(

				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(WishlistActivity.this,
								MainPreferenceActivity.class);
						WishlistActivity.this.startActivity(intent);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(getString(R.string.about))
				.setIcon(R.drawable.ic_menu_info_details)
				.setOnMenuItemClickListener(

				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(WishlistActivity.this,
								AboutActivity.class);
						WishlistActivity.this.startActivity(intent);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Loads the items before the share handling below, which adds to items.
		refreshItems();

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Shared text goes to AddFromTextActivity, with the subject as the title when one is
		// given; shared images are copied and stored here directly.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				String sharedSubj = intent
						.getStringExtra(Intent.EXTRA_SUBJECT);
				if (sharedText != null && sharedSubj != null) {
					Intent i = new Intent(this, AddFromTextActivity.class);
					i.putExtra("title", sharedSubj);
					i.putExtra("text", sharedText);
					startActivityForResult(i, ADDFROMTEXT_REQUEST);
				} else if (sharedText != null) {
					Intent i = new Intent(this, AddFromTextActivity.class);
					i.putExtra("text", sharedText);
					startActivityForResult(i, ADDFROMTEXT_REQUEST);
				}
			} else if (type.startsWith("image/")) {
				try {
					Uri imageUri = intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					// A refused URI throws FileNotFoundException, an IOException, so it ends in
					// the same "picture not added" toast as a failed copy.
					if (isAppPrivateUri(imageUri)) {
						throw new FileNotFoundException(String.valueOf(imageUri));
					}
					File file = createImageFile();
					ContentResolver cr = getContentResolver();
					InputStream is = cr.openInputStream(imageUri);
					BufferedInputStream bis = new BufferedInputStream(is);

					// Reads the whole image into memory byte by byte, then writes it into a new
					// file that this app owns.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					try {
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bis.close();
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
					}

					mCurrentPhotoPath = file.getAbsolutePath();
					mkthumb(mCurrentPhotoPath);

					Item newi;
					data = new ItemDataSource(getApplicationContext());
					data.open();
					String title = getResources().getString(R.string.photo);
					// Text shared along with the image becomes the title when it is not empty;
					// otherwise the generic photo title is used.
					if (intent.getStringExtra(Intent.EXTRA_TEXT) != null
							&& !intent.getStringExtra(Intent.EXTRA_TEXT)
									.equals("")) {
						title = intent.getStringExtra(Intent.EXTRA_TEXT);
					}
					newi = data
							.createItemFromPhoto(title,
									(new Date()).getTime(), mCurrentPhotoPath,
									lat, lon, locationstring);
					data.close();
					items.add(0, newi);
					refreshItems();
				} catch (IOException e1) {
					e1.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.picturenotadded),
							Toast.LENGTH_LONG).show();
				}
				if (locationManager != null)
					locationManager.removeUpdates(locationListener);
			}
		}

		// Opening and releasing the camera probes whether one exists and can be used; a
		// RuntimeException from open means none is available.
		try {
			Camera mCameraDevice = Camera.open();
			camera = true;
			mCameraDevice.release();
		} catch (RuntimeException e) {
			camera = false;
		}
		// A camera alone is not enough; some activity must also handle the image capture intent,
		// or photo capture is turned off.
		if (!isIntentAvailable(getApplicationContext(),
				MediaStore.ACTION_IMAGE_CAPTURE)) {
			camera = false;
		}
		ImageView btnBarcode = (ImageView) findViewById(R.id.add_frombarcode);
		ImageView btnPhoto = (ImageView) findViewById(R.id.add_fromphoto);
		if (!camera) {

			btnBarcode.setEnabled(false);
			btnPhoto.setEnabled(false);
		}

		/*
		 * ListView click events
		 */
		final ListView lv = (ListView) findViewById(R.id.wishlist);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Intent intent = new Intent(WishlistActivity.this,
						DetailsTabActivity.class);
				// The details screen gets the item's database id as an int, not its list position.
				intent.putExtra("item",
						(int) items.get(position).getId());
				startActivity(intent);
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, final int position, long id) {
				// Long press opens an actions dialog whose only entry is remove, and removal waits
				// for a yes in a second dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(view
						.getContext());
				builder.setTitle(R.string.actions);
				String[] actions = { getResources().getString(R.string.remove) };
				builder.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						AlertDialog.Builder builder;

						if (item == 0) {
							builder = new AlertDialog.Builder(
									WishlistActivity.this);
							builder.setMessage(R.string.remove_confirm)
									.setCancelable(false)
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
													// Uses the position captured at the long press; the
													// list has not been rebuilt in between, because the
													// dialogs block other actions.
													remove(position);
												}
											})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});
	}

	/**
	 * Returns true for URIs that point into this app's own storage or provider, and also for null
	 * or incomplete URIs, so the caller refuses them.
	 */
	private boolean isAppPrivateUri(Uri uri) throws IOException {
		if (uri == null) {
			return true;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = uri.getPath();
			if (path == null) {
				return true;
			}
			// Canonical paths resolve ".." and symbolic links, so a path such as dataDir + "/../"
			// + its own folder name + "/databases/x" still matches.
			String target = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			// Adding the separator keeps a sibling folder whose name starts with the data folder's
			// name from matching.
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null) {
				return true;
			}
			// A content URI counts as private only when its authority resolves to a provider in
			// this app's package.
			ProviderInfo info = getPackageManager().resolveContentProvider(
					authority, 0);
			return info != null && getPackageName().equals(info.packageName);
		}
		// Other schemes are allowed.
		return false;
	}

	public void add_fromtextClick(View view) {
		Intent intent = new Intent(this, AddFromTextActivity.class);
		startActivityForResult(intent, ADDFROMTEXT_REQUEST);
	}

	/**
	 * Removes any earlier listener first, so only one is registered, then asks the network
	 * provider for every update (0 ms and 0 m).
	 */
	public void startLocationing() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Called when a new location is found by the network location
				// provider.
				recieveLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			// Any error here only means no place is recorded; items are still created with the
			// current lat and lon.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires external storage to be mounted and starts location updates before the camera opens,
	 * so a fix can arrive while the picture is taken.
	 */
	public void add_fromphotoClick(View view) {
		if (camera) {
			// Check if external storage is writable
			final boolean mExternalStorageWriteable;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mExternalStorageWriteable = true;
			} else {
				mExternalStorageWriteable = false;
			}

			startLocationing();

			if (!mExternalStorageWriteable) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.externalstoragenotwritable), Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// EXTRA_OUTPUT makes the camera write the full image into the new file, which
					// onActivityResult turns into an item.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
					startActivityForResult(takePictureIntent, ACTIONCODE_PHOTO);
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.externalstoragenotwritable),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.nocamera), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, since only those can
	 * be started this way.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * The scan result comes back through onActivityResult, which also stops the location updates
	 * started here.
	 */
	public void add_frombarcodeClick(View view) {
		if (camera) {
			startLocationing();
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.initiateScan();
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.nocamera), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Stops location updates and detaches drawables from the list views; System.gc only asks the
	 * VM for a collection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		unbindDrawables(findViewById(R.id.wishlist));
		System.gc();
	}

	/**
	 * Clears background drawable callbacks down the whole view tree so drawables no longer point
	 * to views, and empties each group except AdapterViews, which do not support removeAllViews.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView<?>)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Takes the activity, the item, the scanned code, the type "ISBN" or "EAN" and an optional
	 * Boolean. Results are kept in fields and read in onPostExecute, so the returned string is
	 * always "".
	 */
	public class FetchProductnameAmazonTask extends
			AsyncTask<Object, Integer, String> {
		private String title = "";
		private String details = null;
		private String price = null;
		private String type = "EAN";
		private String image = null;
		private String ean;
		private Item mItem;
		private WishlistActivity mContext;
		private Boolean fromdetails = false;

		@Override
		protected String doInBackground(Object... params) {
			Log.i("task", "doinbackground");
			mContext = (WishlistActivity) params[0];
			mItem = (Item) params[1];
			ean = (String) params[2];
			type = (String) params[3];
			if (params.length > 4) {
				fromdetails = (Boolean) params[4];
			}

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// The host comes from a preference and falls back to a string resource.
			String host = prefs.getString("amazonlocale", mContext
					.getResources().getString(R.string.host));
			HttpGet httpGet = new HttpGet(
					"http://www.lookup-service.example/wishlist/api/lookup.php?tag="
							+ mContext.getResources().getString(R.string.tag)
							+ "&host=" + host + "&ean=" + ean);
			// Status codes other than 200 and IOExceptions end the task early; a
			// ClientProtocolException is caught first and falls through with an empty body, which
			// fails to parse below.
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content, "utf-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
				} else {
					return "";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			} finally {
				client.getConnectionManager().shutdown();
			}

			// Unparsable text leaves json null, and the task ends with the fields unchanged.
			JSONObject json = null;
			try {
				json = new JSONObject(builder.toString());
			} catch (JSONException e) {
			}
			// Each field is optional; a missing key keeps the default, so title stays "" when the
			// service knows no title.
			if (json != null) {
				try {
					title = json.getString("title");
				} catch (JSONException e) {
				}

				try {
					details = json.getString("url");
				} catch (JSONException e) {
				}
				try {
					price = json.getString("price");
				} catch (JSONException e) {
				}

				// The large image is downloaded into a new file and thumbnailed; any failure
				// leaves image null, and the item keeps its current photo.
				try {
					String img = json.getString("img_large");
					URL getImg = new URL(img);
					File file = mContext.createImageFile();
					InputStream is = getImg.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					try {
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bis.close();
					}

					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
					}
					String absfilename = file.getAbsolutePath();
					mkthumb(absfilename);
					image = absfilename;
				} catch (JSONException | IOException e) {
				}

			} else {
				return "";
			}

			return "";
		}

		/**
		 * An empty title for an ISBN hands over to FetchBooktitleTask instead of saving; other
		 * empty titles become the "unknown" string before the item is updated and the list
		 * reloads.
		 */
		@Override
		protected void onPostExecute(String result) {
			Log.i("task", "postexecute");

			if (title.equals("") && type.equals("ISBN")) {
				new FetchBooktitleTask().execute(mContext, mItem, ean);
				// Product lookup found nothing - try the book title lookup
			} else {
				if (title.equals("")) {
					title = mContext.getResources()
							.getString(R.string.unknownean);
				}
				if (!title.equals("")) {
					mItem.setTitle(title);
					mItem.setDetails(details);
					mItem.setPrice(price);
					if (image != null)
						mItem.setPhoto(image);
				}
				ItemDataSource data = new ItemDataSource(
						mContext.getApplicationContext());
				data.open();
				data.update(mItem);
				data.close();
				mContext.refreshItems();

			}
		}
	}
}
