/*
 * Holds one wish as a mutable bean: getters and setters over its fields, plus a localized date
 * view of the millisecond timestamp. Equality is by value over every field, including the id. Two
 * loaded copies of the same row are therefore equal only while all their stored fields match.
 * Because hashCode reads every field, changing any of them changes the hash, so an Item kept in a
 * hash-based collection must not be modified while it is there.
 */
package de.weltevan.wishlist;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * A wish, one field per column of WishlistDatabase.COLUMNS.
 */
public class Item {

	/**
	 * Database row id; 0 until setId is called, since a long field starts at 0.
	 */
	private long id;
	private String title;
	/**
	 * Milliseconds since the epoch; 0 formats as the start of 1970 in UTC.
	 */
	private long timestamp;
	private String barcode;
	private String text;
	private String photo;
	private double gps_lat;
	private double gps_lon;
	private String locationstring;
	private String details;
	private String price;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * In milliseconds.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The timestamp as a local date and time.
	 */
	public String getDateTime() {
		// A new formatter is built on each call, with medium date and short time in the default
		// locale and time zone. The same timestamp therefore reads differently on devices with
		// other settings.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.SHORT).format(new Date(timestamp));
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public double getGps_lat() {
		return gps_lat;
	}

	public void setGps_lat(double gps_lat) {
		this.gps_lat = gps_lat;
	}

	public double getGps_lon() {
		return gps_lon;
	}

	public void setGps_lon(double gps_lon) {
		this.gps_lon = gps_lon;
	}

	public String getLocationstring() {
		return locationstring;
	}

	public void setLocationstring(String locationstring) {
		this.locationstring = locationstring;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Item)) {
			return false;
		}
		Item other = (Item) o;
		// Primitives are compared directly. Strings go through Objects.equals, so a field that is
		// null on both sides counts as a match and null on one side as a mismatch.
		return id == other.id && timestamp == other.timestamp
				&& gps_lat == other.gps_lat && gps_lon == other.gps_lon
				&& Objects.equals(title, other.title)
				&& Objects.equals(barcode, other.barcode)
				&& Objects.equals(text, other.text)
				&& Objects.equals(photo, other.photo)
				&& Objects.equals(locationstring, other.locationstring)
				&& Objects.equals(details, other.details)
				&& Objects.equals(price, other.price);
	}

	@Override
	public int hashCode() {
		// Covers the same eleven fields that equals compares, with the doubles and longs boxed by
		// Objects.hash.
		return Objects.hash(id, title, timestamp, barcode, text, photo,
				gps_lat, gps_lon, locationstring, details, price);
	}
}
