package com.garvevik.cockatiel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER: finished under the playback issue.
public class AudioService extends Service {
	public int queueSource;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setActive(boolean active) {
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.currentIndex() : -1;
	}

	public boolean isPlaying() {
		return false;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isPreparing() {
		return false;
	}

	public boolean isStreaming() {
		return false;
	}

	public int getPosition() {
		return -1;
	}

	public void stopPlayback() {
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean hasNowPlaying() {
		return false;
	}

	public String getTitle() {
		return getString(R.string.no_track);
	}

	public String getPlayAction() {
		return "com.garvevik.cockatiel.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.garvevik.cockatiel.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.garvevik.cockatiel.audio.action.STOP";
	}

	public String getPrevAction() {
		return "com.garvevik.cockatiel.audio.action.PREV";
	}

	public String getNextAction() {
		return "com.garvevik.cockatiel.audio.action.NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<>(this);
	}
}
