/*
 * Base screen class: after the support library's onCreate it calls the subclass's setContentView.
 * It also offers a toolbar-title helper, empty hooks and abstract questions that each screen
 * answers about itself, plus a helper that tests a theme by its resource name.
 */
package com.garvevik.cockatiel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's content first, so the screen finds its views
 * right after super.onCreate, and offers the hooks the screens fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's theme is the named one.
	 */
	public static class ThemeChecker {
		/**
		 * Uses the activity's own manifest theme when the context is an AndromoActivity.
		 * Otherwise, or when that theme is 0 or the lookup fails, it uses the application theme.
		 * The match is a case-insensitive substring of the theme's resource entry name: name
		 * "dark" matches an entry AppTheme_Dark.
		 */
		public boolean isTheme(Context context, String name) {
			int theme = 0;
			if (context instanceof AndromoActivity) {
				AndromoActivity activity = (AndromoActivity)context;
				try {
					theme = activity.getPackageManager()
							.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					theme = 0;
				}
			}
			if (theme == 0) {
				theme = context.getApplicationInfo().theme;
			}
			// A theme of 0 means none was found, so the answer is false and no resource name is
			// looked up.
			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) {
		// Without a support action bar, the title is set on the window instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Ignores inflater and showShare and only hands over to the platform's menu creation.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void onToolbarSwatchReady(int swatch, int toolbarPosition) {
	}

	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();
}
