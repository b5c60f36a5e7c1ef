/*
 * Shows the photo of the wishlist item whose id comes from the host activity's "item" intent
 * extra, and lets the user take one with the camera app or remove it with a long press. Each
 * database step opens a fresh ItemDataSource, reads or writes the item, and closes it again.
 * refresh(View) reloads the item and shows either the image or the placeholder text and button. A
 * capture runs takeAPicture, then createImageFile, which sets mCurrentPhotoPath, then the camera,
 * then onActivityResult, which stores that path; onSaveInstanceState and onCreate carry the path
 * across a rebuild in between.
 */
package de.weltevan.wishlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The tab with the picture of a wishlist item.
 * 
 */
public class DetailsTabPicturesFragment extends SherlockFragment {

	private ViewGroup container;

	private ItemDataSource data;

	/**
	 * Copy loaded by the last refresh; handlers change it and write every column back through
	 * update.
	 */
	private Item item;
	/**
	 * Request code matched in onActivityResult to pick out the camera result.
	 */
	final protected int ACTIONCODE_PHOTO = 2;
	/**
	 * Absolute path of the file handed to the camera, set as a side effect of createImageFile.
	 */
	protected String mCurrentPhotoPath;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIONCODE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// Runs on the full-size file before its path is saved to the item.
				WishlistActivity.mkthumb(DetailsTabPicturesFragment.this.mCurrentPhotoPath);
				this.data = new ItemDataSource(getActivity()
						.getApplicationContext());
				this.data.open();

				// The picture is already on disk because the camera wrote it to the file given as
				// EXTRA_OUTPUT.
				item.setPhoto(DetailsTabPicturesFragment.this.mCurrentPhotoPath);
				this.data.update(item);

				this.data.close();

				refresh();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		// getInt yields 0 when the extra is absent; getExtras() itself must not be null.
		final int id = getActivity().getIntent().getExtras().getInt("item");

		ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
		data.open();
		item = data.getItem(id);
		data.close();

		// attachToRoot is false because the view is returned and the fragment manager attaches it.
		View view = inflater.inflate(R.layout.details_pictures, container,
				false);

		Button tap = (Button) view.findViewById(R.id.takeapicturebtn);
		tap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				takeAPicture();
			}
		});

		ImageView iv = (ImageView) view.findViewById(R.id.detail_photo);

		iv.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v
						.getContext());
				builder.setTitle(R.string.actions);
				// Single-entry list, so which == 0 is the only choice.
				String[] actions = { getResources().getString(
						R.string.remove_picture) };
				builder.setItems(actions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							dialog.dismiss();
							// The image view is GONE when there is no photo, so this check guards
							// the path use below.
							if (item.getPhoto() != null) {
								File photo = new File(item.getPhoto());
								// Thumbnail name is the photo path plus ".thumb.png", e.g.
								// /p/a.jpg gives /p/a.jpg.thumb.png.
								File photo_thumb = new File(item.getPhoto()
										+ ".thumb.png");

								photo.delete();
								photo_thumb.delete();
								// Cleared whatever delete() returned; a null photo makes refresh
								// show the placeholder.
								item.setPhoto(null);

								ItemDataSource d = new ItemDataSource(
										getActivity().getApplicationContext());
								d.open();
								d.update(item);
								d.close();

								refresh();
							}
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// True consumes the long press so no normal click follows.
				return true;
			}
		});

		// Passes the view directly because getView() is still null until onCreateView returns.
		refresh(view);

		return view;

	}

	/**
	 * The dummy entry keeps outState non-empty before the superclass saves it. The path of the
	 * picture being taken is kept too, for a fragment that is made anew before the camera returns.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		/*
		 * Workaround for Android bug 19917: put a dummy value here.
		 */
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		// Read back in onCreate when the fragment is rebuilt.
		outState.putString("photopath", mCurrentPhotoPath);
		super.onSaveInstanceState(outState);
	}

	public void refresh() {
		// getView() is null before onCreateView and after the view is destroyed.
		refresh(getView());
	}

	public void refresh(View view) {
		final int id = getActivity().getIntent().getExtras().getInt("item");

		ItemDataSource data = new ItemDataSource(getActivity().getApplicationContext());
		data.open();
		item = data.getItem(id);
		data.close();

		ImageView iv = (ImageView) view.findViewById(R.id.detail_photo);
		Button tap = (Button) view.findViewById(R.id.takeapicturebtn);
		TextView tv = (TextView) view.findViewById(R.id.nopicture);

		// A photo hides the take-a-picture button, so an item holds one picture until it is
		// removed.
		if (item.getPhoto() != null) {

			System.gc();

			File imgf = new File(item.getPhoto());
			iv.setImageURI(Uri.fromFile(imgf));
			tv.setVisibility(View.GONE);
			tap.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tap.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}
	}

	/**
	 * Name has one-second resolution; createNewFile returns false for an existing name, so two
	 * calls in the same second share one file.
	 */
	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "wish_" + timeStamp + ".jpg";
		File image = new File(getActivity().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), imageFileName);
		image.createNewFile();
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	public void takeAPicture() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		// Any other storage state, read-only included, leads to the toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			mExternalStorageWriteable = true;
		}

		if (mExternalStorageWriteable == false) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.externalstoragenotwritable),
					Toast.LENGTH_SHORT).show();
		} else {

			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = null;
			try {
				photoFile = createImageFile();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				// Started from the fragment so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(takePictureIntent, ACTIONCODE_PHOTO);
			} catch (IOException e) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.externalstoragenotwritable),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored here so a camera result arriving after a rebuild still finds the path.
		if (savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("photopath");

		setHasOptionsMenu(true);
	}

}
