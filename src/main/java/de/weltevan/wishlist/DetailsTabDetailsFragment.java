/*
 * Shows one wish-list item as a list of labelled rows and lets the user open, copy, edit or remove
 * them. onCreateView loads the item by the "item" extra of the host activity, and populate turns
 * it into the details list that backs the ListView, so list positions index straight into details.
 * Each change (edit, remove, refresh, the polling task) writes or reloads the item through
 * ItemDataSource and then calls populate again. refetch shows a progress dialog and starts a
 * barcode lookup task, and refreshItems dismisses that dialog, reloads the item and reports a
 * lookup that left the title empty.
 */
package de.weltevan.wishlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DetailsTabDetailsFragment extends SherlockFragment {

	/**
	 * Rebuilt by every populate call; its order matches the rows of the list, so a click position
	 * indexes it directly.
	 */
	protected List<Detail> details;
	/**
	 * Current copy of the item; replaced when refresh or the polling task reloads it, and saved
	 * back whole by edit and remove.
	 */
	protected Item item;
	/**
	 * Absolute path of the last file made by createImageFile; empty until then.
	 */
	protected String mCurrentPhotoPath = "";
	/**
	 * Progress dialog shown by refetch; refreshItems dismisses and clears it, while onPause only
	 * dismisses it.
	 */
	protected ProgressDialog pdialog;
	protected ListView lv;
	protected Runnable mUpdateTimeTask;
	/**
	 * Created only when onCreateView starts polling, so it stays null otherwise and onDestroyView
	 * checks for that.
	 */
	protected Handler mHandler;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if none does.
	 */
	protected void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	protected File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The name has one-second resolution, in the form wish_yyyyMMdd_HHmmss.jpg, so two calls
	    // within the same second give the same name.
	    String imageFileName = "wish_" + timeStamp + ".jpg";
	     
	    File image = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),imageFileName);
	    // Creates an empty file; if one with that name already exists, createNewFile returns false
	    // and the existing file is returned.
	    image.createNewFile();
	   
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_details,
				container, false);
        // Throws if the activity was started without extras; the "item" key holds the row id used
        // to load the item.
        int id = getActivity().getIntent().getExtras().getInt("item");
        ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
        data.open();
        item = data.getItem(id);
        data.close();
        lv = (ListView) view.findViewById(R.id.detailslist);
        populate(lv);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
        	  // Checks run in this order: content that is a web URL opens first whatever its type,
        	  // then the library app row, then any row with empty content opens the edit dialog so
        	  // the user can fill it in.
        	  if(details.get(position).getContent().startsWith("http://") || details.get(position).getContent().startsWith("https://")) {
        		  openUrl(details.get(position).getContent());
        	  } else if(details.get(position).getRawType().equals("opacclient")) {
        		  try {
 				  	// The row content is the ISBN digits without their prefix, as populate builds
 				  	// them; a failure to start the activity is only printed.
 				  	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("opac://de.weltevan.opacclient?isbn="+details.get(position).getContent()));
 				  	startActivity(i);
 	        	  } catch(Exception e) {
 	        		e.printStackTrace();  
 	        	  }
        	  } else if(details.get(position).getContent().equals("")) {
        		  edit(details.get(position));
        		  
        	  }
          }
        });
        
        // The action list depends on the row's raw type: barcode and details rows get copy, edit
        // and remove, title, text and price rows get copy and edit, and every other row, such as
        // datetime or opacclient, gets copy only.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view
						.getContext());
				builder.setTitle(R.string.actions);
				// Final so the dialog callbacks can use it; remove(t) clears the item field
				// matching this type.
				final String t = details.get(position).getRawType();
				if (t.equals("barcode") || t.equals("details")) {
					final CharSequence[] actions = {
							getResources().getString(R.string.copy),
							getResources().getString(R.string.edit),
							getResources().getString(R.string.remove) };
					builder.setItems(actions,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (actions[item] == getResources()
											.getString(R.string.copy)) {
										ClipboardManager cm = (ClipboardManager) getActivity()
												.getSystemService(
														Context.CLIPBOARD_SERVICE);
										cm.setText(details.get(position)
												.getContent());
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												R.string.copied,
												Toast.LENGTH_SHORT).show();
									} else if (actions[item] == getResources()
											.getString(R.string.remove)) {
										remove(t);
									} else if (actions[item] == getResources()
											.getString(R.string.edit)) {
										edit(details.get(position));
									}

								}
							});
				} else if (t.equals("title") || t.equals("text")
						|| t.equals("price") || t.equals("details")) {
					final CharSequence[] actions = {
							getResources().getString(R.string.copy),
							getResources().getString(R.string.edit) };
					builder.setItems(actions,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (actions[item] == getResources()
											.getString(R.string.copy)) {
										ClipboardManager cm = (ClipboardManager) getActivity()
												.getSystemService(
														Context.CLIPBOARD_SERVICE);
										cm.setText(details.get(position)
												.getContent());
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												R.string.copied,
												Toast.LENGTH_SHORT).show();
									} else if (actions[item] == getResources()
											.getString(R.string.edit)) {
										edit(details.get(position));
									}

								}
							});
				} else {
					final CharSequence[] actions = { getResources().getString(
							R.string.copy) };
					builder.setItems(actions,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (actions[item] == getResources()
											.getString(R.string.copy)) {
										ClipboardManager cm = (ClipboardManager) getActivity()
												.getSystemService(
														Context.CLIPBOARD_SERVICE);
										cm.setText(details.get(position)
												.getContent());
										Toast.makeText(
												getActivity()
														.getApplicationContext(),
												R.string.copied,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
        });
        // Polls every 100 ms while the item has no photo, details or text, which covers data still
        // being filled in elsewhere. Polling stops once the stored item differs from the held one,
        // or when the view is destroyed, and the activity closes if the item has disappeared.
        mUpdateTimeTask = new Runnable() {
			public void run() {
				// Each tick reopens the data source and reloads the item by its id.
				if(getActivity().getApplicationContext() != null) {
		        	ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
			        data.open();
			        Item newitem = data.getItem((int) item.getId());
			        data.close();
		        	Log.i("run", "run");
		        	if(newitem != null && item != null) {
		        		// A changed item means new data arrived, so the list is rebuilt and no
		        		// further tick is posted.
		        		if(!newitem.equals(item)) {
		        			item = newitem;
		        			populate(lv);
		        			mHandler.removeCallbacks(mUpdateTimeTask);
		        		} else if(item.getPhoto() == null && item.getDetails() == null && item.getText() == null) {
		        			// The task reposts itself only while all three fields are still null;
		        			// if the item is equal but one of them is set, polling simply ends.
		        			mHandler.postDelayed(mUpdateTimeTask, 100);
		        		}
		        	} else {
		        		// A null result means the item is no longer stored, so the host activity
		        		// is closed.
		        		getActivity().finish();
		        	}
				}
			}
		};
        
    	// Same condition the task uses to decide whether to keep polling.
    	if(item.getPhoto() == null && item.getDetails() == null && item.getText() == null) {
    		mHandler = new Handler();
    		// Drops any pending run before posting the first one 100 ms later.
    		mHandler.removeCallbacks(mUpdateTimeTask);
		    mHandler.postDelayed(mUpdateTimeTask, 100);
    	}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops polling so the task no longer rebuilds a list whose view is gone.
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The field is not cleared here, so refreshItems can still dismiss the same dialog later.
		if (pdialog != null)
			pdialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void refetch() {
		 // Without a barcode there is nothing to look up, so only a message is shown.
		 if(item.getBarcode() == null) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getResources().getString(R.string.nobarcode)
						).setCancelable(true)
						.setNeutralButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
		    } else {
		    	pdialog = ProgressDialog.show(
						getActivity(),
						"",
						getResources().getString(R.string.loading), true);
		    	// The barcode is stored as FORMAT:digits; for example "EAN:9783161484100" gives
		    	// format "EAN" and barcodestr "9783161484100". A value without a colon gives split
		    	// a single element and the [1] index throws.
		    	String barcodestr = item.getBarcode().split(":")[1];
		    	boolean isbn = false;
				boolean ean = false;
				String format = item.getBarcode().split(":")[0];
				  // ISBN format, or an EAN with prefix 978, or with 979 but not 9790, counts as a
				  // book; for example 9791234567896 is looked up as ISBN, while 9790123456785
				  // stays EAN.
				  if(format.equals("ISBN") || (format.equals("EAN") && (barcodestr.subSequence(0, 3).equals("978") || (barcodestr.subSequence(0, 3).equals("979") && !barcodestr.subSequence(0, 4).equals("9790"))))) {
						isbn = true;
					} else if(format.equals("EAN")) {
						ean = true;
					} else if(format.equals("UPC")) {
						ean = true;
						// A UPC is stored with a leading zero, which makes the 12-digit UPC a 13-digit
						// EAN. For example, 036000291452 is stored and looked up as 0036000291452.
					}
				  // The task gets this fragment, the item, the digits, the lookup type and true.
				  FetchProductnameAmazonTask t = new FetchProductnameAmazonTask();
				  if(isbn) {
					  t.execute(DetailsTabDetailsFragment.this, item, barcodestr, "ISBN", true);
				  } else if(ean) {
					  t.execute(DetailsTabDetailsFragment.this, item, barcodestr, "EAN", true);
				  } else {
					  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getResources().getString(R.string.unknownbarcodetype)
								).setCancelable(true)
								.setNeutralButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
				  }
		    }
	}

	/**
	 * Dismisses the dialog that refetch shows, so it expects refetch to have run first; then
	 * reloads the item and, if the title is still empty afterwards, tells the user the search
	 * found nothing.
	 */
	public void refreshItems() {
		Log.i("fetch", "done");
		pdialog.dismiss();
		pdialog = null;
		refresh();
		if (item.getTitle().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					getResources().getString(R.string.searchfailed))
					.setCancelable(true)
					.setNeutralButton(
							getResources().getString(R.string.dismiss),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Fixed row order: title, price, text, then datetime, barcode and details only when set, then
	 * the library app row. Title, price and text rows always exist, with empty content when unset,
	 * so a click opens them for editing.
	 */
	private void populate(ListView lv) {
		details = new ArrayList<Detail>();
		details.add(new Detail(item.getTitle(), getResources().getString(R.string.title), "title"));
		if(item.getPrice() != null) {
			// When details is null the price row uses the enterprice label even though a price is
			// present.
			if(item.getDetails() == null) {
				details.add(new Detail(item.getPrice(), getResources().getString(R.string.enterprice), "price"));
			} else {
				details.add(new Detail(item.getPrice(), getResources().getString(R.string.price), "price"));
			}
		} else {
			details.add(new Detail("", getResources().getString(R.string.enterprice), "price"));
		}
		if(item.getText() != null) {
			details.add(new Detail(item.getText(), getResources().getString(R.string.text), "text"));
		} else {
			details.add(new Detail("", getResources().getString(R.string.text), "text"));
		}
		if(item.getDateTime() != null) {
			details.add(new Detail(item.getDateTime(), getResources().getString(R.string.datetime), "datetime"));
		}
		if(item.getBarcode() != null) {
			details.add(new Detail(item.getBarcode(), getResources().getString(R.string.scannedbarcode), "barcode"));
		}
		if(item.getDetails() != null) {
			details.add(new Detail(item.getDetails(), getResources().getString(R.string.godetails), "details"));
		}
		if(item.getBarcode() != null) {
			if(item.getBarcode().startsWith("ISBN")) {
				try {
					// getPackageInfo throws when the library app is not installed, and the catch
					// then leaves the row out; installed versions below 7 are left out as well.
					PackageInfo pi = getActivity().getPackageManager().getPackageInfo("de.weltevan.opacclient", 0);
					if(pi.versionCode >= 7) {
						// substring(5) drops the "ISBN:" prefix, so "ISBN:9783161484100" becomes
						// "9783161484100".
						details.add(new Detail(item.getBarcode().substring(5), getResources().getString(R.string.opacclient), "opacclient"));
					}
				} catch(Exception e) {
					//We don't care if OpacClient App isn't installed
				}
			}
		}
		// A new adapter each time, so the list shows exactly the freshly built details.
		lv.setAdapter(new DetailsAdapter(getActivity(), details));
	}
	
	/**
	 * Only the barcode and details types clear a field; any other type still saves the unchanged
	 * item and rebuilds the list.
	 */
	protected void remove(String t) {
		ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
		if(t.equals("barcode")) item.setBarcode(null);
		if(t.equals("details")) item.setDetails(null);
		data.open();
		data.update(item);
		data.close();
		populate(lv);
	}

	/**
	 * Reloads the stored item by its id, rebuilds the list, and then refreshes the pictures tab.
	 */
	public void refresh() {
		ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
        data.open();
        item = data.getItem((int) item.getId());
        data.close();
        // The pictures refresh after this casts the host to DetailsTabActivity and needs the
        // pictures fragment at index 1 of its pager adapter's fragments.
        populate(lv);
        ((DetailsTabPicturesFragment) ((DetailsTabActivity.DetailsPagerAdapter) ((DetailsTabActivity) getActivity()).mPagerAdapter).
                fragments[1]).refresh();
	}

	/**
	 * Opens a text dialog prefilled with the row content and titled with its display type. On save
	 * only text, price, title and details rows change a field; the whole item is then written back
	 * and the list rebuilt. Cancel leaves everything unchanged.
	 */
	protected void edit(final Detail d) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_dialog, null);
        final EditText myView = (EditText) view.findViewById(R.id.edittext);
		myView.setHint(d.getType());
		myView.setText(d.getContent());
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
		alertDialogBuilder
			.setCancelable(true).setTitle(d.getType())
			.setPositiveButton(R.string.save,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if(d.getRawType().equals("text")) {
						item.setText(myView.getText().toString());
					}
					if(d.getRawType().equals("price")) {
						item.setPrice(myView.getText().toString());
					}
					if(d.getRawType().equals("title")) {
						item.setTitle(myView.getText().toString());
					}
					if(d.getRawType().equals("details")) {
						item.setDetails(myView.getText().toString());
					}
					ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
					data.open();
					data.update(item);
					data.close();
					populate(lv);
					
				}
			  })
			.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			}).setView(myView);
 
			AlertDialog alertDialog = alertDialogBuilder.create();
			// Sets the edit field on the created dialog again, with 10-pixel spacing on each side.
			alertDialog.setView(myView, 10,10,10,10);
			alertDialog.show();
	
	}
}
