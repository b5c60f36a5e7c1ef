package de.weltevan.wishlist;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that owns a LocalActivityManager for the hosting activity and
 * passes its own lifecycle on to the activities that the manager runs.
 */
public class LocalActivityManagerFragment extends Fragment {

	private LocalActivityManager mLocalActivityManager;

	protected LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true selects single mode, where only one child activity is resumed at a time.
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		// null: child activities start without restored state.
		mLocalActivityManager.dispatchCreate(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the child activities whether they are paused for good.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}
}
