/*
 * Runs one MediaPlayer at a time for the current playlist, driven by action intents in
 * onStartCommand and by the player's prepared, completion and error callbacks. play releases the
 * old player, records the index, announces the track change and prepares the new player
 * asynchronously; onPrepared then starts it. Every state change goes through setState, which
 * broadcasts the state and the position. A PLAY for a playlist the service does not hold sends the
 * caller's load PendingIntent. loadReceiver then plays the stored index once PLAYLIST_LOADED
 * arrives and the playlist recorded by the static hooks has that id.
 */
package com.garvevik.cockatiel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of its playlist with MediaPlayer on the actions it is started with
 * and reports what it does in local broadcasts. The playlist's trackIndex is the track it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * STOPPED after release or failure, PREPARING between prepareAsync and onPrepared, then
	 * PLAYING and PAUSED, switched by PLAY and PAUSE.
	 */
	enum State { STOPPED, PREPARING, PLAYING, PAUSED }

	/**
	 * The playlist the playlist manager last loaded or expanded, set on its worker thread.
	 */
	private static volatile Playlist heardPlaylist;

	public int queueSource;
	private Playlist playlist;
	private boolean active;
	MediaPlayer player;
	private State state = State.STOPPED;
	/**
	 * Sent with every STATE_CHANGED; a PLAY can replace it, and otherwise the last value stays.
	 */
	private int playerType = 1;
	/**
	 * Set while the service waits for a playlist to load, and cleared once that playlist is taken
	 * over.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	/**
	 * Plays the waiting track once the manager has loaded the playlist it belongs to.
	 */
	private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loaded = heardPlaylist;
			// PLAYLIST_LOADED for a playlist with another id is ignored, and the receiver stays
			// registered until the awaited one arrives.
			if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
				// Unregistered before playing, so it acts once for each waiting PLAY.
				LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
				pendingPlaylistId = null;
				playlist = loaded;
				play(pendingTrackIndex);
			}
		}
	};

	/**
	 * Both hooks only record the playlist; the receiver reads it when the broadcast comes in.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		heardPlaylist = playlist;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		heardPlaylist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getItem(playlist.trackIndex) : null;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.trackIndex : -1;
	}

	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isPreparing() {
		return state == State.PREPARING;
	}

	public boolean isStreaming() {
		// Remote and live items count as streaming, but only while something is loaded.
		return hasNowPlaying() && getCurrentItem().isStream();
	}

	public int getPosition() {
		// MediaPlayer's position is asked for only when PLAYING or PAUSED, so after release the
		// null player is never read; otherwise -1, including while preparing.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public void stopPlayback() {
		release();
		setState(State.STOPPED);
		send(new Intent("com.garvevik.cockatiel.broadcast.NOW_PLAYING_TEXT_CHANGED"));
	}

	/**
	 * The repeat mode is the playlist's, which Playlist.advance follows.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean hasNowPlaying() {
		// A track that is still PREPARING already counts as now playing.
		return state != State.STOPPED && getCurrentItem() != null;
	}

	public String getTitle() {
		return hasNowPlaying() ? getCurrentItem().title : getString(R.string.no_track);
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

	/**
	 * PLAY plays TRACK_INDEX (else the current track), resuming it when it is the paused one. A
	 * PLAY naming a playlist this service does not hold first asks the playlist manager for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", playerType);
			// Without TRACK_INDEX it uses the playlist's current index, or -1 when there is no
			// playlist, in which case play does nothing.
			int index = intent.getIntExtra("com.garvevik.cockatiel.extra.TRACK_INDEX",
					playlist != null ? playlist.currentIndex() : -1);
			String id = intent.getStringExtra("com.garvevik.cockatiel.extra.PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(
					"com.garvevik.cockatiel.extra.PLAYLIST_LOAD_INTENT");
			// The load path needs both the id and the load intent and a held playlist with a
			// different id; otherwise the request plays from the playlist already held.
			if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
				pendingPlaylistId = id;
				pendingTrackIndex = index;
				IntentFilter filter = new IntentFilter(intent.getStringExtra(
						"com.garvevik.cockatiel.extra.PLAYLIST_MANAGER_PREFIX")
						+ "broadcast.PLAYLIST_LOADED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
				// Unregistering before registering keeps a single registration when PLAY arrives
				// again while waiting; the newer id and index replace the old ones.
				manager.unregisterReceiver(loadReceiver);
				manager.registerReceiver(loadReceiver, filter);
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					fail();
				}
			} else if (isPaused() && index == getTrackIndex()) {
				player.start();
				setState(State.PLAYING);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(State.PAUSED);
			}
		} else if (getStopAction().equals(action)) {
			stopPlayback();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null) {
				playlist.selectPrevious();
				play(playlist.currentIndex());
			}
		} else if (getNextAction().equals(action)) {
			// advance with MANUAL decides whether there is a next track; when it returns false,
			// nothing changes.
			if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
				play(playlist.currentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * An asset is opened from the app's assets, under the playlist's folder when it has one.
	 */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The old player is released before a new one is made, so at most one exists.
		release();
		playlist.setCurrentIndex(index);
		// The playlist's selection and trackIndex are both set, so getTrackIndex and currentIndex
		// agree.
		playlist.trackIndex = index;
		send(new Intent("com.garvevik.cockatiel.broadcast.TRACK_CHANGED"));
		send(new Intent("com.garvevik.cockatiel.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				// Example: folder "songs" and uri "a.mp3" open the asset songs/a.mp3; a null or
				// empty folder uses the uri alone.
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
			// The state becomes PREPARING only after prepareAsync; an IOException from opening the
			// asset or from setDataSource goes to fail instead.
			setState(State.PREPARING);
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.PLAYING);
	}

	/**
	 * The playlist moves on under its repeat mode; playback ends where it does not.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.Advance.COMPLETED)) {
			play(playlist.currentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail() {
		// Playback is stopped first, so receivers of ERROR already see STOPPED.
		stopPlayback();
		send(new Intent("com.garvevik.cockatiel.broadcast.ERROR").putExtra(
				"com.garvevik.cockatiel.extra.ERROR_MESSAGE",
				getString(R.string.error_could_not_get_selected_item)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State state) {
		this.state = state;
		send(new Intent("com.garvevik.cockatiel.broadcast.STATE_CHANGED")
				.putExtra("com.garvevik.cockatiel.extra.STATE", state.name())
				.putExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", playerType));
		// Sent after the state is stored, so getPosition reads the new state; for STOPPED or
		// PREPARING it reports -1.
		send(new Intent("com.garvevik.cockatiel.broadcast.POSITION_CHANGED")
				.putExtra("com.garvevik.cockatiel.extra.SEEK_POSITION", getPosition()));
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so it reaches receivers whose filters list
		// that category.
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		// Releases the player and drops the pending-load receiver, which may still be registered
		// if a load never arrived.
		release();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
		super.onDestroy();
	}
}
