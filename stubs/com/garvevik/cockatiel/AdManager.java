package com.garvevik.cockatiel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	static void refresh() {
	}
}
