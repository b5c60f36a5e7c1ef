/*
 * Working replacement for the ViewPager tabs library (com.astuetz.viewpager.extensions), which no
 * registry serves; written from this project's callers.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One tab per page of the pager, side by side; clicking a tab shows its page, and the selected
 * tab follows the pager.
 */
public class FixedTabsView extends LinearLayout implements
		ViewPager.OnPageChangeListener {

	private TabsAdapter adapter;
	private ViewPager pager;

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(TabsAdapter adapter) {
		this.adapter = adapter;
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = adapter.getView(i);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FixedTabsView.this.pager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		onPageSelected(pager.getCurrentItem());
	}

	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
