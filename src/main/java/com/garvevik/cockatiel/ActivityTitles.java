/*
 * Looks up a screen's manifest label by its position in the activity_000_classes resource array,
 * and gives "" when the index is out of range or the activity is not found.
 */
package com.garvevik.cockatiel;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title (manifest label) of the screen at that index of activity_000_classes, or "".
	 */
	static String get(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager pm = context.getPackageManager();
		try {
			// Array entries are taken relative to the app's package, so the package name and a dot
			// are put in front to make the full activity class name.
			return pm.getActivityInfo(new ComponentName(context.getPackageName(),
					context.getPackageName() + "." + classNames[index]), 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
