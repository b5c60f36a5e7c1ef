/*
 * Working replacement for the ViewPager tabs library (com.astuetz.viewpager.extensions), which no
 * registry serves; written from this project's callers.
 */
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {

	View getView(int position);
}
