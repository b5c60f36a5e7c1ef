package de.weltevan.wishlist;

/**
 * A row of the details tab: its content, the label shown and the raw type (title, price, text,
 * datetime, barcode, details or opacclient).
 */
public class Detail {

	private String content;
	private String type;
	private String rawType;

	/**
	 * type is the label shown in the row; rawType is one of the raw types listed above.
	 */
	public Detail(String content, String type, String rawType) {
		this.content = content;
		this.type = type;
		this.rawType = rawType;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getRawType() {
		return rawType;
	}
}
