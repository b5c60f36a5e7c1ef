/*
 * Keeps the wishlist's items table in an SQLite file through Android's open helper: the
 * constructor names the file and schema version, the helper calls onCreate for a new file and
 * onUpgrade for an older one, and an upgrade rebuilds the table while copying the columns both
 * schemas share.
 */
package de.weltevan.wishlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

	public class WishlistDatabase extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "wishlist.db";
  /**
   * Raising this number makes the helper run onUpgrade on devices that hold an older file.
   */
  private static final int DATABASE_VERSION = 8;

	private static final String DATABASE_CREATE = "create table " +
	"items ( " + "id integer primary key autoincrement, " +
	"title text not null, " +
	"timestamp integer not null, " +
	"barcode text, " +
	"text text, " +
	"photo text, " +
	"gps_lat real, " + 
  "gps_lon real, " +
  "locationstring text, " +
  "details text, " +
  "price text);";	 	
	
	//CAUTION! DO NOT CHANGE THE ORDER!!	
	public static final String[] COLUMNS = 
		new String[] { "id", "title", "timestamp", "barcode", "text", "photo", "gps_lat", "gps_lon", "locationstring", "details", "price" }; 
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w( WishlistDatabase.class.getName(),
		"Upgrading database from version " + oldVersion + " to "
		+ newVersion + ", which keeps the stored wishes");
		// The old items table is renamed and the new one created; every column that both have is
		// copied over, so the stored wishes are kept.
		db.execSQL("ALTER TABLE items RENAME TO items_old");
		onCreate(db);		
		// LIMIT 0 returns no rows; the cursor is read only for the old table's column names.
		Cursor c = db.rawQuery("SELECT * FROM items_old LIMIT 0", null);
		List<String> kept = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
		c.close();
		// Drops old columns that COLUMNS does not list, so both sides of the copy name only
		// columns in the new table; for example, an old table without price copies everything
		// except price.
		kept.retainAll(Arrays.asList(COLUMNS));
		String columns = TextUtils.join(", ", kept);
		// id is copied when present, so stored wishes keep their ids.
		db.execSQL("INSERT INTO items (" + columns + ") SELECT " + columns + " FROM items_old");
		db.execSQL("DROP TABLE items_old");
	}

	public WishlistDatabase( Context context ) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

}
