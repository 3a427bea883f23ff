package com.ralrotra.gendaphool.fauz;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	private ImageView backgroundImage;

	/**
	 * Index of this activity in getActivityClassNames(), or -1 if it is not listed or the action
	 * bar is hidden.
	 */
	int matchedIndex = -1;

	protected abstract boolean hidesActionBar();

	protected abstract boolean showsContentAd();

	/** Keep the usual onBackPressed parent class behavior */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is starting */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (hidesActionBar()) {
			final ActionBar menuActionBar = getSupportActionBar();
			if (menuActionBar != null) {
				menuActionBar.setDisplayShowTitleEnabled(false);
			}
		} else {
			if (matchedIndex == -1) {
				// Find the position of this activity among the listed activity classes
				final String[] activityClassNameSuffixes = getActivityClassNames();
				final String currentClassName = getClass().getName();
				// The listed names are suffixes relative to the package, so a class in a
				// subpackage must be listed with its subpackage path.
				final String prefix = getPackageName() + ".";

				for (int k = 0, len = activityClassNameSuffixes.length; k < len; k++) {
					if (currentClassName.equals(prefix + activityClassNameSuffixes[k])) {
						matchedIndex = k;
						break;
					}
				}
			}
		}

		if (showsContentAd()) {
			final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdHelper.loadContentAd(this, adLayout);
		}

		AdHelper.onActivityCreated();
	}

	/** Called when the activity is pausing */
	@Override
	public void onPause() {
		super.onPause();
	}

	/** Called when the activity is resuming */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when the activity is starting */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when the activity is stopping */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Called when the user selects a menu item Return false to let normal
	 * menu-processing proceed, true to show no further processing is needed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share is handled here first so MenuActionHandler never receives the item added in
		// onCreateOptionsMenu.
		if (item.getItemId() == R.id.share) {
            startActivity(ShareIntentFactory.createShareIntent(this));
			return true;
		}
		return (MenuActionHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}

	/** Called when the activity is destroyed */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drawables are dropped so the image view does not hold bitmaps after the activity is
		// destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);

			backgroundImage = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// Place any needed menu items in the dashboard menu resource
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Added in code after inflating, so the menu resource does not need to declare a share
		// item.
		final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}
}
