package de.weltevan.wishlist;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for fetching the title of a book with a specific ISBN from
 * Open Library's books API, for ISBNs that the product lookup did not find.
 * 
 * Expects params as context (the WishlistActivity or the
 * DetailsTabDetailsFragment that started the product lookup), item and ISBN.
 */
public class FetchBooktitleTask extends AsyncTask<Object, Integer, String> {

	/**
	 * Either a DetailsTabDetailsFragment or a WishlistActivity; onPostExecute casts it to one of
	 * the two.
	 */
	private Object mContext;
	private Item mItem;

	private String title = "";
	private String details = null;

	@Override
	protected String doInBackground(Object... params) {
		Log.i("task", "doinbackground");
		// Params must come in this order (context, Item, ISBN), or these casts throw
		// ClassCastException.
		mContext = params[0];
		mItem = (Item) params[1];
		String isbn = (String) params[2];

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(
				"http://openlibrary.org/api/books?bibkeys=ISBN:" + isbn
						+ "&format=json&jscmd=data");
		try {
			HttpResponse response = client.execute(httpGet);
			// A non-200 answer leaves title empty, and onPostExecute still saves that empty title.
			if (response.getStatusLine().getStatusCode() != 200) {
				return "";
			}
			InputStream content = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					content, "utf-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every path, including the early returns, so each run's connections are
			// released.
			client.getConnectionManager().shutdown();
		}

		// An unknown book is answered with {}, which leaves title empty.
		try {
			JSONObject book = new JSONObject(builder.toString())
					.getJSONObject("ISBN:" + isbn);
			title = book.getString("title");
			// details stays null when the answer has no url.
			details = book.optString("url", null);
		} catch (JSONException e) {
		}
		// The result is always "", because onPostExecute reads the fields instead.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("task", "postexecute");

		// The title is written even when it is empty; details change only when a title was found.
		mItem.setTitle(title);
		if (!title.equals("")) {
			mItem.setDetails(details);
		}

		Context context;
		if (mContext instanceof DetailsTabDetailsFragment) {
			context = ((DetailsTabDetailsFragment) mContext).getActivity();
		} else {
			context = (WishlistActivity) mContext;
		}
		// Uses the application context so the data source does not hold on to the activity.
		ItemDataSource data = new ItemDataSource(
				context.getApplicationContext());
		data.open();
		data.update(mItem);
		data.close();

		if (mContext instanceof DetailsTabDetailsFragment) {
			((DetailsTabDetailsFragment) mContext).refreshItems();
		} else {
			((WishlistActivity) mContext).refreshItems();
		}
	}
}
