/*
 * Shows one stored item, chosen by the "item" int extra, in three swipeable pages (details,
 * pictures, map) under a fixed tab strip. The options menu offers a share submenu (text or photo),
 * delete with confirmation, and refetch, which is handed to the details page. Each action reads
 * the item anew from ItemDataSource, opening and closing it around every call, so it works on the
 * stored state rather than a copy held since the screen opened. DetailsPagerAdapter.fragments is
 * shared with the menu; refetch relies on slot 0 holding the details fragment.
 */
package de.weltevan.wishlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.astuetz.viewpager.extensions.FixedTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.astuetz.viewpager.extensions.ViewPagerTabButton;

import java.io.File;

public class DetailsTabActivity extends SherlockFragmentActivity {

	private Item item;
	private ItemDataSource data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details);

		getSupportActionBar().setHomeButtonEnabled(true);

		// getExtras must be non-null; getInt yields 0 if the "item" key is missing.
		int id = this.getIntent().getExtras().getInt("item");

		data = new ItemDataSource(getApplicationContext());
		data.open();
		item = data.getItem(id);
		data.close();

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// Leaves a one-pixel gap between pages.
		mPager.setPageMargin(1);

		mFixedTabs = (FixedTabsView) findViewById(R.id.fixed_tabs);
		mFixedTabsAdapter = new FixedTabsAdapter(this);
		mFixedTabs.setAdapter(mFixedTabsAdapter);
		// Ties the tab strip to the pager so it follows the shown page.
		mFixedTabs.setViewPager(mPager);

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Looks the item up again by the extra's id, then deletes it in a second open and close of the
	 * data source.
	 */
	public void remove() {
		int id = this.getIntent().getExtras().getInt("item");

		data = new ItemDataSource(getApplicationContext());
		data.open();
		item = data.getItem(id);
		data.close();

		data = new ItemDataSource(getApplicationContext());
		data.open();
		data.deleteItem(item);
		data.close();

		finishActivity(Activity.RESULT_OK);

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, WishlistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Loaded here so the share listeners below can reload it by item.getId().
		int id = this.getIntent().getExtras().getInt("item");

		data = new ItemDataSource(getApplicationContext());
		data.open();
		item = data.getItem(id);
		data.close();

		SubMenu sm = menu.addSubMenu(getString(R.string.share_details));

		MenuItem details = sm.add(getString(R.string.share_details)).setIcon(R.drawable.ic_menu_share)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem mi) {

						data = new ItemDataSource(getApplicationContext());
						data.open();
						// Reloading by id picks up changes made since the menu was built, such as
						// a refetch.
						item = data.getItem(item.getId());
						data.close();

						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wish));

						// For example title "Book", price "9.99" and null text and details give
						// "Book\n9.99"; details are appended in their string form.
						String content = item.getTitle();

						if (item.getPrice() != null) {
							// The price and the text each go on their own line.
							content += '\n' + item.getPrice();
						}

						if (item.getText() != null) {
							content += '\n' + item.getText();
						}

						if (item.getDetails() != null) {
							content += '\n' + item.getDetails();
						}

						share.putExtra(Intent.EXTRA_TEXT, content);

						startActivity(Intent.createChooser(share, getResources().getString(R.string.share_details)));

						return true;
					}
				});
		details.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem photo = sm.add(getString(R.string.share_picture)).setIcon(R.drawable.ic_menu_share)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem mi) {

						data = new ItemDataSource(getApplicationContext());
						data.open();
						item = data.getItem(item.getId());
						data.close();

						if (item.getPhoto() != null) {
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("image/*");
							share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

							// The stored photo path is shared as a file URI.
							Uri uri = Uri.fromFile(new File(item.getPhoto()));

							share.putExtra(Intent.EXTRA_STREAM, uri);

							startActivity(Intent.createChooser(share, getResources().getString(R.string.share_picture)));
						} else {
							// With no photo path there is nothing to share, so a dismissible
							// notice is shown instead.
							AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
							builder.setMessage(getResources().getString(R.string.nopicture))
									.setCancelable(true)
									.setNeutralButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}

						return true;
					}
				});
		photo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// set icon to submenu
		MenuItem submenu = sm.getItem();
		submenu.setIcon(R.drawable.ic_menu_share);
		submenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem deleteMenuItem = menu.add(getString(R.string.remove)).setIcon(R.drawable.ic_menu_delete)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
						// Not cancelable, so only Yes or No closes it; only Yes runs remove.
						builder.setMessage(R.string.remove_confirm)
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										remove();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem fetch = menu.add(getString(R.string.refetch)).setIcon(R.drawable.ic_menu_refresh)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						((DetailsTabDetailsFragment) ((DetailsPagerAdapter) mPagerAdapter).fragments[0]).refetch();
						return true;
					}
				});
		fetch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	public class DetailsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Slot order must match the tab titles in FixedTabsAdapter; getCount derives from this
		 * array's length.
		 */
		protected Fragment[] fragments = new Fragment[3];

		public DetailsPagerAdapter(FragmentManager fm) {
			super(fm);

			fragments[0] = new DetailsTabDetailsFragment();
			fragments[1] = new DetailsTabPicturesFragment();
			fragments[2] = new DetailsTabMapFragment();
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		/**
		 * A remade activity gets back the fragments that were saved with it; these are kept too.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return fragments[position] = (Fragment) super.instantiateItem(container, position);
		}
	}

	protected PagerAdapter mPagerAdapter;
	private FixedTabsView mFixedTabs;
	private TabsAdapter mFixedTabsAdapter;
	private ViewPager mPager;

	public class FixedTabsAdapter implements TabsAdapter {

		private Activity mContext;
		/**
		 * Built once when the adapter is made, uppercased, in the same order as the pager's
		 * fragments.
		 */
		private String[] mTitles = new String[] {
				DetailsTabActivity.this.getString(R.string.details).toUpperCase(),
				DetailsTabActivity.this.getString(R.string.photo).toUpperCase(),
				DetailsTabActivity.this.getString(R.string.map).toUpperCase() };

		public FixedTabsAdapter(Activity ctx) {
			mContext = ctx;
		}

		@Override
		public View getView(int position) {
			ViewPagerTabButton tab = (ViewPagerTabButton) mContext.getLayoutInflater()
					.inflate(R.layout.tab_fixed, null);

			// A position with no title gets a tab with no text instead of an index error.
			if (position < mTitles.length) {
				tab.setText(mTitles[position]);
			}
			return tab;
		}

	}
}
