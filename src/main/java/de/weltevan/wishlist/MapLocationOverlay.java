/*
 * Keeps a list of map markers behind an ItemizedOverlay. addOverlay appends one marker and calls
 * populate, and the overlay then reads the markers back through size and createItem(i). Markers
 * are only ever added; none are removed.
 */
package de.weltevan.wishlist;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The map overlay that marks a wish's place.
 */
public class MapLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public MapLocationOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow every add, or the overlay keeps drawing the markers it read before.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
