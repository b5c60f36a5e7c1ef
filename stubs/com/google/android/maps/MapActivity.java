/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a renderer
 * that is not rebuilt here. The map draws nothing, but keeps the centre, zoom and overlays it is
 * given.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
