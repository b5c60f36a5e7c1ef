/*
 * Working replacement for the ViewPager tabs library (com.astuetz.viewpager.extensions), which no
 * registry serves; written from this project's callers.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** One tab. */
public class ViewPagerTabButton extends Button {

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
