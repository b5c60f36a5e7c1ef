package de.weltevan.wishlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

	public class WishlistDatabase extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "wishlist.db";
  /**
   * Bump this whenever DATABASE_CREATE changes. Existing databases only get the new schema through
   * onUpgrade.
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
		+ newVersion + ", which will destroy all old data");
		// Any version change drops the items table and recreates it, so every stored wish is lost.
		// Raising DATABASE_VERSION after changing DATABASE_CREATE wipes user data.
		db.execSQL("DROP TABLE IF EXISTS items");
		onCreate(db);		
	}

	public WishlistDatabase( Context context ) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

}
