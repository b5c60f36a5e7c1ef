package de.weltevan.wishlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemDataSourceTest {

	@Test
	public void createReadUpdateDeleteNewestFirst() {
		ItemDataSource data = new ItemDataSource(RuntimeEnvironment.getApplication());
		data.open();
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

		List<Item> all = data.getAllItems();
		assertEquals(code, all.get(0));
		assertEquals(text, all.get(1));
		assertEquals(photo, all.get(2));

		code.setTitle("Found");
		code.setDetails("http://example.org/book");
		data.update(code);
		assertEquals(code, data.getItem(code.getId()));

		data.deleteItem(text);
		assertNull(data.getItem(text.getId()));
		assertEquals(2, data.getAllItems().size());
		data.close();
	}
}
