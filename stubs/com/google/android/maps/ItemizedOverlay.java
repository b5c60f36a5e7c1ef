/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a renderer
 * that is not rebuilt here. The map draws nothing, but keeps the centre, zoom and overlays it is
 * given.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items that the subclass holds, as createItem gives them. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public Drawable getMarker() {
		return defaultMarker;
	}
}
