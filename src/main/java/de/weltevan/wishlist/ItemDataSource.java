package de.weltevan.wishlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Database operations, like creating and writing items to the database and
 * reading items from the database.
 * 
 */
public class ItemDataSource {

	/**
	 * Positions in cursorToItem depend on the order of this column list.
	 */
	private String[] allColumns = WishlistDatabase.COLUMNS;
	private SQLiteDatabase database;
	private WishlistDatabase dbHelper;

	public ItemDataSource(Context context) {
		dbHelper = new WishlistDatabase(context);
	}

	/**
	 * Must be called before any query or write; the database handle is only set here.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Create an item from a barcode.
	 * 
	 * @param title
	 * @param timestamp
	 * @param barcode
	 * @param gps_lat
	 * @param gps_lon
	 * @param locationstring
	 * @return the item as returned from the database
	 */
	public Item createItemFromBarcode(String title, long timestamp,
			String barcode, double gps_lat, double gps_lon,
			String locationstring) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// Timestamps are stored in seconds, e.g. 1700000000123 ms is stored as 1700000000;
		// cursorToItem multiplies back, so the milliseconds are lost.
		values.put("timestamp", timestamp / 1000);
		values.put("barcode", barcode);
		values.put("gps_lat", gps_lat);
		values.put("gps_lon", gps_lon);
		values.put("locationstring", locationstring);
		// The new row is read back so the returned item carries the id the database assigned.
		long insertId = database.insert("items", null,
				values);
		Cursor cursor = database.query("items", allColumns,
				"id = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		Item newItem = cursorToItem(cursor);
		cursor.close();

		return newItem;
	}
	
	/**
	 * Create an item from a photo.
	 * 
	 * @param title
	 * @param timestamp
	 * @param photo
	 * @param gps_lat
	 * @param gps_lon
	 * @param locationstring
	 * @return the item as returned from the database
	 */
	public Item createItemFromPhoto(String title, long timestamp,
			String photo, double gps_lat, double gps_lon,
			String locationstring) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("timestamp", timestamp / 1000);
		values.put("photo", photo);
		values.put("gps_lat", gps_lat);
		values.put("gps_lon", gps_lon);
		values.put("locationstring", locationstring);
		long insertId = database.insert("items", null,
				values);
		Cursor cursor = database.query("items", allColumns,
				"id = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		Item newItem = cursorToItem(cursor);
		cursor.close();

		return newItem;
	}

	/**
	 * Create an item from a text.
	 * 
	 * @param title
	 * @param timestamp
	 * @param text
	 * @param gps_lat
	 * @param gps_lon
	 * @param locationstring
	 * @return the item as returned from the database
	 */
	public Item createItemFromText(String title, long timestamp, String text,
			double gps_lat, double gps_lon, String locationstring,
			String price) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("timestamp", timestamp / 1000);
		values.put("text", text);
		values.put("gps_lat", gps_lat);
		values.put("gps_lon", gps_lon);
		values.put("locationstring", locationstring);
		values.put("price", price);
		long insertId = database.insert("items", null,
				values);
		Cursor cursor = database.query("items", allColumns,
				"id = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		Item newItem = cursorToItem(cursor);
		cursor.close();

		return newItem;
	}

	public void deleteItem(Item item) {
		long id = item.getId();
		database.delete("items", "id = " + id, null);
	}

	public void update(Item item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("timestamp",
				item.getTimestamp() / 1000);
		values.put("text", item.getText());
		values.put("gps_lat", item.getGps_lat());
		values.put("gps_lon", item.getGps_lon());
		values.put("locationstring",
				item.getLocationstring());
		values.put("barcode", item.getBarcode());
		values.put("photo", item.getPhoto());
		values.put("details", item.getDetails());
		values.put("price", item.getPrice());

		// Writes every column, so fields left null on the item overwrite stored values with null.
		database.update("items", values,
				"id = " + item.getId(), null);
	}

	public List<Item> getAllItems() {
		List<Item> items = new ArrayList<Item>();

		Cursor cursor = database.query("items", allColumns,
				null, null, null, null, "timestamp DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Item item = cursorToItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return items;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Item getItem(int id) {
		Item item;
		Cursor cursor = database.query("items", allColumns,
				"id = " + id, null, null, null,
				"timestamp DESC");

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			item = cursorToItem(cursor);
			// make sure to close the cursor
			cursor.close();
		} else {
			cursor.close();
			item = null;
		}

		return item;
	}

	/**
	 * Casts to int, so ids beyond the int range wrap to a different id.
	 */
	public Item getItem(long id) {
		return getItem((int) id);
	}

	/**
	 * Column indexes follow the order of WishlistDatabase.COLUMNS; reordering that list breaks
	 * this mapping.
	 */
	private Item cursorToItem(Cursor cursor) {
		Item item = new Item();
		item.setId(cursor.getLong(0));
		item.setTitle(cursor.getString(1));
		item.setTimestamp(cursor.getLong(2) * 1000);
		item.setBarcode(cursor.getString(3));
		item.setText(cursor.getString(4));
		item.setPhoto(cursor.getString(5));
		item.setGps_lat(cursor.getDouble(6));
		item.setGps_lon(cursor.getDouble(7));
		item.setLocationstring(cursor.getString(8));
		item.setDetails(cursor.getString(9));
		item.setPrice(cursor.getString(10));
		return item;
	}

}
