package de.weltevan.wishlist;

import android.os.Bundle;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is an activity. Content may be refreshed. Is useful because some
 * activities may refresh their content only if the activity is shown.
 * 
 */
public abstract class RefreshableActivity extends SherlockActivity {

	/**
	 * Starts empty and holds the absolute path of the file last made by createImageFile.
	 */
	protected String mCurrentPhotoPath = "";

	protected abstract void refreshItems();

	/**
	 * Keeps mCurrentPhotoPath for an activity that is made anew before the camera returns.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photopath", mCurrentPhotoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurrentPhotoPath = savedInstanceState.getString("photopath");
	}

	/**
	 * Creates an empty file named by the current second under the app's external pictures
	 * directory; calls within the same second reuse the same name.
	 */
	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "wish_" + timeStamp + ".jpg";
		File image = new File(
				getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				imageFileName);
		image.createNewFile();
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
}
