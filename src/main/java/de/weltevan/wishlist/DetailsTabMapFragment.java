/*
 * Embeds DetailsTabMapInnerActivity as a tab: onCreateView starts it through the local activity
 * manager with the item id from the host intent and returns its window's decor view as the
 * fragment's view, or null if no window was made.
 */
package de.weltevan.wishlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public class DetailsTabMapFragment extends LocalActivityManagerFragment {

	/**
	 * Id under which the embedded activity is kept in the local activity manager.
	 */
	private static final String ACTIVITY_TAG = "hosted";

	/**
	 * Override point for the class that gets embedded.
	 */
	protected Class<? extends Activity> getActivityClass() {
		return DetailsTabMapInnerActivity.class;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Intent intent = new Intent(getActivity(), getActivityClass());
		intent.putExtra("item",
				getActivity().getIntent().getExtras().getInt("item"));
		Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG,
				intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			// A view can have only one parent, so the decor view is detached before the fragment's
			// container adds it.
			ViewParent parent = view.getParent();
			if (parent != null)
				((ViewGroup) parent).removeView(view);
			view.setVisibility(View.VISIBLE);
			view.setFocusableInTouchMode(true);
			if (view instanceof ViewGroup) {
				((ViewGroup) view)
						.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
