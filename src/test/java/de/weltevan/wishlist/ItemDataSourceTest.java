/*
 * Checks ItemDataSource against the app's SQLite store: opening it upgrades a database left in an
 * older schema without losing rows, and items of each kind survive a round trip, list newest
 * first, update by id and delete.
 */
package de.weltevan.wishlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemDataSourceTest {

	@Test
	public void upgradeKeepsTheStoredWishes() {
		// The file sits at the app's own database path, so the ItemDataSource opened below finds
		// this same database.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("wishlist.db"), null);
		old.execSQL("create table items (id integer primary key autoincrement, title text not null, timestamp integer not null)");
		old.execSQL("insert into items (title, timestamp) values ('Kettle', 1)");
		// Version 7 marks the file as an older schema, so open() must upgrade it, and the stored
		// row must come back afterwards.
		old.setVersion(7);
		old.close();
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		assertEquals("Kettle", data.getAllItems().get(0).getTitle());
		data.close();
	}

	@Test
	public void createReadUpdateDeleteNewestFirst() {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
		// The timestamp is kept only to whole seconds, so 1700000000123 reads back as
		// 1700000000000.
		Item text = data.createItemFromText("Kettle", 1700000000123L, "red", 1.5, 2.5, "Here", "9");
		Item code = data.createItemFromBarcode("Book", 1700000100000L, "ISBN:9783161484100", 0, 0, "");
		Item photo = data.createItemFromPhoto("Photo", 1600000000000L, "/p.jpg", 0, 0, "");
		assertEquals(1700000000000L, text.getTimestamp());
		assertEquals("red", text.getText());
		assertEquals(2.5, text.getGps_lon(), 0);
		assertEquals("Here", text.getLocationstring());
		assertEquals("9", text.getPrice());
		assertEquals("ISBN:9783161484100", code.getBarcode());
		assertEquals("/p.jpg", photo.getPhoto());

		// Newest first by timestamp: the barcode at 1700000100000, then the text at 1700000000000,
		// then the photo at 1600000000000.
		List<Item> all = data.getAllItems();
		assertEquals(code, all.get(0));
		assertEquals(text, all.get(1));
		assertEquals(photo, all.get(2));

		code.setTitle("Found");
		code.setDetails("http://example.org/book");
		data.update(code);
		assertEquals(code, data.getItem(code.getId()));

		data.deleteItem(text);
		// A deleted id gives null, not an exception.
		assertNull(data.getItem(text.getId()));
		assertEquals(2, data.getAllItems().size());
		data.close();
	}
}
