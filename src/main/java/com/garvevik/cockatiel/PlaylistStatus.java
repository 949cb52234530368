package com.garvevik.cockatiel;

/**
 * What Audio73850_PlaylistManager last did with the playlist; it persists the name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
