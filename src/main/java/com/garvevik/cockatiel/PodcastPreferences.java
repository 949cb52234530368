/*
 * Reads which player type the app's preferences select.
 */
package com.garvevik.cockatiel;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		// STREAM when unset; an unknown stored name throws IllegalArgumentException.
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
