/*
 * Turns a playback position in milliseconds into clock text.
 */
package com.garvevik.cockatiel;

import java.util.Locale;

final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * "0:00", "1:05", and "1:02:03" from an hour on.
	 */
	static String format(int millis) {
		// Negatives show as 0:00; 3723000 gives 3723 s, so 1 hour and "1:02:03".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
