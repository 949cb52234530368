/*
 * Shows a playlist of audio tracks, plays them through a bound audio service, and lets the user
 * set a track as the ringtone, notification sound or alarm sound. Playlist data comes from a
 * playlist manager service. onCreate either loads a saved JSON playlist or builds one from
 * resource arrays, and PlaylistManagerReceiver then installs the result into the playlist field,
 * the list adapter and the audio service. Player state arrives as local broadcasts handled by
 * AudioServiceReceiver, and context-menu choices are dispatched by menu group id in
 * onContextItemSelected. Setting a sound needs the write-settings permission and then the storage
 * permission, and pendingRequestCode and pendingTrackIndex carry the request across the dialogs,
 * permission callbacks and activity results. The service binding and the three receivers are set
 * up in onStart and torn down in onStop.
 */
package com.garvevik.cockatiel;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click, item-click and item-context-menu listener for the list;
 * refreshList passes this instance to PlaylistAdapter for all three roles.
 */
public class Audio73850 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * Position of this class's full name within the activity_000_classes string array, found in
	 * onCreate; stays -1 when no entry matches. The share fallbacks pass it to ActivityTitles to
	 * name the screen.
	 */
	int activityIndex = -1;
	/**
	 * Context-menu group id (1 ringtone, 2 notification, 3 alarm) of a sound request that is
	 * waiting on a permission dialog; -1 means nothing is pending. Every exit path of the
	 * permission flow resets it, and pendingTrackIndex, to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; onRequestPermissionsResult and onActivityResult
	 * read it to resume the request after the user answers.
	 */
	private int pendingTrackIndex = -1;

	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Set and cleared by cacheConnection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference so a stale task
	 * cannot touch the list after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheObserver cacheObserver;
	/**
	 * Name of the shared-preferences file that holds REPEAT_MODE; setRepeatMode writes it and
	 * getSavedRepeatMode reads it, so the repeat choice outlives the activity.
	 */
	private static final String PREFS_NAME = "com.garvevik.cockatiel"
			+ ".SoundBoardActivity";
	private boolean alarmAllowed = true;
	private boolean blinkVisible = false;
	/**
	 * Each run toggles the current-time label: it applies blinkVisible and then flips it, so
	 * successive runs alternate. Because blinkVisible starts false, the first run hides the label.
	 * Nothing happens while currentTimeView has not been looked up yet.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found. It is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; true when a saved playlist exists, false
	 * otherwise.
	 */
	private boolean needRefreshAction;
	private boolean notificationAllowed = true;
	private boolean ringtoneAllowed = true;
	/**
	 * The track info texts, filled by setTrackInfo, saved and restored through the instance state,
	 * and rendered by onPrepareDialog, where a null or empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True between starting a bind and onStop; with serviceBound it stops onStart from binding a
	 * second time while a connection is still in progress.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Item whose info dialog is being prepared; non-null means a fetch is wanted or running. It is
	 * saved as GettingTrackInfo so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private int initialPosition = -536870913;
	private int initialDuration = -536870913;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;
	private int toolbarSwatch;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, onPrepareDialog
	 * re-applies it, and setStatusFromItem resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by playerConnection or by refreshList, whichever runs first with a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation at creation time; onPause compares the current rotation against it to tell
	 * a rotation apart from the user leaving.
	 */
	private int displayRotation = -1;
	/**
	 * True when the playlist is persisted by the manager service; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it again.
	 */
	boolean showingTrackInfo;
	InfoTask infoTask;
	/**
	 * URI that isNewBadHtml compares against; it is restored from and saved to the LastBad7Html
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * setStatusFromItem relies on this to move task results onto that thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Forwards any broadcast it receives to updateCacheStatus and ignores the intent's content.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCacheStatus();
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist off the main thread, then redraws
	 * the list on the main thread if any record changed. The activity field must be assigned
	 * before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio73850 activity;
		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			Playlist active = activity.playlist;
			if (active != null && activity.cacheService != null) {
				boolean writable;
				// The flag is true for a mounted or read-only mounted storage state. In any other
				// state every pinned or downloaded check below fails, so pinned items are unpinned
				// and downloaded items are reset to NONE.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					writable = true;
				} else {
					writable = false;
				}
				// Only when this returns true are QUEUED records sent to requestDownload again;
				// otherwise queued records fall through to the playing-status check.
				boolean overCell = NetworkPolicy.isAllowed();
				if (activity.audioService != null) {
					// With the service on another playlist, current is the empty item, so no entry
					// matches it and no entry is marked as playing.
					boolean playingThis = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// The match ignores case and compares normalized URIs; a null URI on
							// either side counts as not current.
							boolean isCurrent = current != null && item.uri != null &&
									current.uri != null &&
									AudioItem.normalize(item.uri).equalsIgnoreCase(
											AudioItem.normalize(current.uri));
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// clear invalid pinned items
								if (cacheItem.pinned) {
									boolean okay = writable &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													cacheItem.fileName)).exists();
									if (!okay) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean okay = writable &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													cacheItem.fileName)).exists();
									if (okay) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// fix status values
								CacheItem.Status status = cacheItem.status;
								// Live items are left queued rather than requested again; items
								// that are not cacheable are skipped.
								if (overCell && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable()) {
										if (item.kind.isLive()) {
											// don't re-request live items
										} else {
											activity.cacheService.requestDownload(
													item.uri);
										}
									}
								} else {
									// A record still marked PLAYING or STREAMING for an entry the
									// service is not playing from this playlist is set to STOPPED.
									if ((status == CacheItem.Status.PLAYING ||
											status == CacheItem.Status.STREAMING) &&
											(!playingThis || !isCurrent)) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current entry's record is rewritten from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. Any other service
							// state skips the change flag through continue.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheItem.Status.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.Status.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the pinned and downloaded checks run;
					// playing statuses are left untouched.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean okay = writable &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													cacheItem.fileName)).exists();
									if (!okay) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean okay = writable &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getItemPath(
													cacheItem.fileName)).exists();
									if (okay) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task never touches the adapter, and an unchanged cache avoids a full
			// redraw.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to read Audio73850_playlist.json, passing maxAge as
	 * EXTRA_MAX_AGE_MILLISECS; onCreate passes one day or 0 and onRestart passes one day. The
	 * outcome arrives later as the LOADED or NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(Audio73850_PlaylistManager.ACTION_LOAD,
				null, this, Audio73850_PlaylistManager.class);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILENAME,
				"Audio73850_playlist.json");
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields for the dialog. Artist, album and year are always blanked, and
	 * the description always comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String status;
		// The check against StreamMetadata.empty() compares references, so only that very instance
		// counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: with a line separator of a single newline, title Morning and stream title
			// Song A give Morning, a blank line, then Song A. An empty stream title leaves just
			// the item title.
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + separator + separator + metadata.getStreamTitle() : item.title;
			// Five lines: online or offline, chosen by a non-zero status; current and unique
			// listeners; peak; maximum; and bitrate.
			status = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the bound service and the playlist when present, then persists the
	 * mode's enum name with a synchronous commit. A null or empty message shows nothing; the
	 * options menu passes null and the repeat indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is created lazily and reused, so repeated taps replace its text
				// instead of queuing new toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets a sound once the storage permission is held. what is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and doubles as the permission request code. Without the
	 * permission it returns early with the pending values still set, so onRequestPermissionsResult
	 * can resume; with it, the sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int what, int trackIndex) {
		pendingRequestCode = what;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													  int buttonId) {
								// OK asks the system again using the stored request code; every
								// other button leaves the flow and clears the pending request.
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio73850.this, new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE,
												}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}, what);
				return;
			}
		}
		// Permission has already been granted
		switch (what) {
			// Maps the group id to the RingtoneManager type; other values set nothing and only
			// clear the pending request below.
			case 1: {
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist rather than
	 * through the intent, and the save writes to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(Audio73850_PlaylistManager.ACTION_SAVE,
				null, this, Audio73850_PlaylistManager.class);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILENAME,
				"Audio73850_playlist.json");
		Audio73850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by button id; dismissing with back
	 * or outside touch goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener listener,
								  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	private static boolean initPlayerControls() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean updateCacheStatus() {
		return false;
	}

	private static boolean updatePlaylistViews() {
		return false;
	}

	/**
	 * On API 23 and later this asks Settings.System.canWrite; earlier releases return true without
	 * a check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request and offers to open the system write-settings screen for this
	 * package. That screen returns through onActivityResult with REQUEST_WRITE_PERMISSION, which
	 * checks again and continues with setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int what, int trackIndex) {
		pendingRequestCode = what;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											  int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garvevik.cockatiel"));
								startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
	};
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	};
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
}

	/**
	 * Keeps the text in statusText, which is saved with the instance state, and shows it in the
	 * track title view. The view is looked up lazily because onStop and playTrack drop the cached
	 * reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private AudioServiceReceiver audioReceiver;
	/**
	 * Reacts to player broadcasts only while the service is playing this activity's playlist. A
	 * state change redraws every row, a position change moves the seek bar and the time label, and
	 * an error message replaces the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.garvevik.cockatiel.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvevik.cockatiel.extra.STATE");
				intent.getIntExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvevik.cockatiel.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value feeds the seek bar progress and TimeFormat.format, so both
					// use one unit; a missing extra shows 0.
					int position = intent.getIntExtra("com.garvevik.cockatiel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormat.format(position));
					}
				} else {
					initPlayerControls();
				}
			} else if ("com.garvevik.cockatiel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if ("com.garvevik.cockatiel.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvevik.cockatiel.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.garvevik.cockatiel.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * False while the service is unbound or no playlist exists; otherwise isSameAs decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Selects the index in the playlist, then reads the item through the adapter. Only when that
	 * item exists and the service is bound does it hand this playlist to the service and send a
	 * play intent with the track index. The same intent also binds the service if no binding is
	 * held.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueSource = 1;
				audioService.setActive(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.garvevik.cockatiel.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached view makes the next setStatusText look the view up again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * On connect it takes the service from the binder and reconciles playlists. An empty service
	 * receives this playlist; a service already on an equivalent playlist has its instance adopted
	 * here and in the adapter, so both sides share one object; a service on a different playlist
	 * is left alone. A pending autoplay then runs once, and autoPlayTrack takes priority over
	 * autoPlayPending.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			audioService = (AudioService)((CacheBinder)binder).service.get();
			serviceBound = true;
			initPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.queueSource = 1;
					audioService.setActive(updateCacheStatus());
				} else if (playlist.isSameAs(current)) {
					playlist = current;
					audioService.queueSource = 1;
					audioService.setActive(updateCacheStatus());
					updateCacheStatus();
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(current);
					}
				}
				updateCacheStatus();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference is left as it is.
			serviceBound = false;
		}
	};

	/**
	 * Makes the cache service use audio_cache.dat and then merges this screen's own cache file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			cacheService = (AudioCacheService)((CacheBinder)binder).service.get();
			cacheBound = true;
			// If the service has a different cache file open, that file is saved and released
			// before this one is opened. The second switchCache argument is true only when no file
			// was open at all.
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.switchCache("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.releaseCache(cacheService.currentFileName);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.switchCache("audio_cache.dat", false);
				}
			}
			// When Audio73850_cache.dat exists and is not the open file, AudioCacheLoader is
			// started to merge its entries into the open cache and delete it afterwards.
			if ("Audio73850_cache.dat".length() > 0
					&& !AudioCacheService.isNotFound(cacheService, "Audio73850_cache.dat")
					&& !"Audio73850_cache.dat".equals(cacheService.currentFileName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.garvevik.cockatiel.extra.FILENAME", "Audio73850_cache.dat");
				intent.putExtra("com.garvevik.cockatiel.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			updateCacheStatus();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
			updateCacheStatus();
		}
	};

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. If the telephony service is
	 * unavailable, telephony is assumed. onItemContextMenu and setAsSound use this to withhold the
	 * ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Requires fully mounted external storage, so a read-only mount is refused. It refuses live
	 * items, and refuses ringtones without telephony. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the sound type, and reports back through the RINGTONE_SET or
	 * ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
				if (playlist != null) {
					// An out-of-range index yields null and the could-not-get-item toast rather
					// than an exception.
					AudioItem item = playlist.isValidIndex(trackIndex) ?
							playlist.getItem(trackIndex) : null;
					if (item != null) {
						if (item.kind.isLive()) {
							Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream,
											getSoundTypeName(type)), Toast.LENGTH_LONG)
									.show();
							return;
						} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvevik.cockatiel.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garvevik.cockatiel.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.garvevik.cockatiel.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. setAsSound only passes the three listed types.
	 */
	private String getSoundTypeName(int soundType) {
		int titleId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				titleId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				titleId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				titleId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(titleId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.cockatiel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvevik.cockatiel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Play hands the playlist to the service and starts at the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service while it plays this playlist;
	 * otherwise they only move the local selection and redraw. The repeat indicator cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueSource = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.currentIndex() : 0;
					intent.putExtra("com.garvevik.cockatiel.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.selectPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				int messageId = shuffleMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on :
						R.string.audio_shuffle_is_off;
				getString(messageId);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int messageId;
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						messageId = R.string.repeating_current_song;
						setRepeatMode(repeatMode, getString(messageId));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						messageId = R.string.repeating_all_songs;
						setRepeatMode(repeatMode, getString(messageId));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						messageId = R.string.repeat_is_off;
						setRepeatMode(repeatMode, getString(messageId));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the track position, as onItemContextMenu adds it, and the group id
	 * carries the action; an id of -1 or an unknown group goes to the base class. The method
	 * returns true for every handled group, even when its guards stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean consumed = true;
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			int what = menuItem.getGroupId();
			Intent intent;
			String text;
			switch (what) {
				// For the three sound groups the write-settings check comes first, and the storage
				// permission is checked inside setSoundWithPermission. Each group is gated by its
				// allowed flag.
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(what, trackIndex);
						} else {
							requestWriteSettingsPermission(what, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(what, trackIndex);
						} else {
							requestWriteSettingsPermission(what, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(what, trackIndex);
						} else {
							requestWriteSettingsPermission(what, trackIndex);
						}
					}
					break;
				}
				// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
				// info fetch for pendingItem.
				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15: {
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop apply only when the service is on this playlist and isActionable
				// accepts the index; they also mark the queue source and clear the active flag
				// first.
				case 16: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isActionable(trackIndex)) {
									audioService.queueSource = 1;
									audioService.setActive(false);
									intent = new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isActionable(trackIndex)) {
									audioService.queueSource = 1;
									audioService.setActive(false);
									intent = new Intent(audioService.getStopAction(), null,
											this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				}
				// On the playing playlist this stops playback and resets the stored progress to 0;
				// elsewhere it resets the progress only, which needs a bound cache service. The
				// list is redrawn only when something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean update = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isActionable(trackIndex)) {
							audioService.queueSource = 1;
							audioService.setActive(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setItemProgress(
										playlist.uriAt(trackIndex), 0);
							}
							update = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.uriAt(trackIndex), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Shares getNowPlayingText for the item as plain text, falling back to the
				// listening-to text with this screen's title; a missing item or playlist shows an
				// error toast instead.
				case 4: {
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								text = getNowPlayingText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ActivityTitles.get(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Downloads the track and plays it when done. Items that are not cacheable and
				// live items are skipped. The play intent carries the track index, the playlist
				// id, the manager prefix, the title when present, and a pending intent that
				// reloads Audio73850_playlist.json.
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (!item.isCacheable() || item.kind.isLive()) {
								break;
							}
							int code = RequestCodes.next();
							String title = item.title;
							Intent playIntent = new Intent(
									"com.garvevik.cockatiel.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.garvevik.cockatiel.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								playIntent.putExtra("com.garvevik.cockatiel.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.garvevik.cockatiel.extra.PLAYLIST_MANAGER_PREFIX",
									Audio73850_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.garvevik.cockatiel.extra.TITLE", title);
							}
							Intent loadIntent = Audio73850_PlaylistManager.createLoadIntent(this,
									"Audio73850_playlist.json");
							// Each PendingIntent gets its own RequestCodes.next() code, because
							// the system matches pending intents without comparing extras, and a
							// shared code could return an earlier intent.
							playIntent.putExtra("com.garvevik.cockatiel.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, code, playIntent, 0);
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries the pending
							// play intent.
							if (pendingPlay != null) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, pendingPlay);
								} else {
									Intent downloadIntent = new Intent(
											"com.garvevik.cockatiel.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
											"com.garvevik.cockatiel.extra.FROM_URI", item.uri);
									downloadIntent.putExtra(
											"com.garvevik.cockatiel.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.garvevik.cockatiel.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, directly when the cache service is bound and through a
				// DELETE intent otherwise.
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.delete(item.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.garvevik.cockatiel.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(
										"com.garvevik.cockatiel.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Queues a download without autoplay, using the same item checks and the same
				// direct-or-intent choice as group 11.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (!item.isCacheable() || item.kind.isLive()) {
								break;
							}
							if (cacheService != null) {
								cacheService.requestDownload(item.uri);
							} else {
								Intent downloadIntent = new Intent(
										"com.garvevik.cockatiel.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
										"com.garvevik.cockatiel.extra.FROM_URI", item.uri);
								downloadIntent.putExtra(
										"com.garvevik.cockatiel.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Needs a bound cache service with a loaded cache and a non-empty URI.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.cache != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = cacheService.cache.getStatus(uri);
								// only queued or running downloads can be cancelled
								if (status == CacheItem.Status.QUEUED
										|| status == CacheItem.Status.DOWNLOADING) {
									// The cancel request goes to FileDownloader with the URI, the
									// current time and the open cache file name.
									Intent cancelIntent = new Intent(
											FileDownloader.ACTION_CANCEL,
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.garvevik.cockatiel.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.garvevik.cockatiel.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra(
											"com.garvevik.cockatiel.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFileName);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				}
				default: {
					consumed = super.onContextItemSelected(menuItem);
					break;
				}
			}
		} else {
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	/**
	 * Request codes match the context-menu groups 1 to 3; a grant resumes setAsSound for
	 * pendingTrackIndex with the matching type, and a denial does nothing. The pending values are
	 * cleared for every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reads the stored mode name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * The saved preference comes first, then the playlist's mode, then the service's mode, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns SEQUENTIAL; onCreate, expandPlaylist and the playlist receiver copy this value into
	 * the playlists they build or load.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track selected
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist current = playlist;
				boolean same;
				// same is true when the activity holds the service's own playlist object, or when
				// every listed field is equal.
				if (current != servicePlaylist) {
					same = current instanceof Playlist
							&& ObjectUtils.isEqual(servicePlaylist.creationType, current.creationType)
							&& ObjectUtils.isEqual(servicePlaylist.id, current.id)
							&& ObjectUtils.isEqual(servicePlaylist.name, current.name)
							&& ObjectUtils.isEqual(servicePlaylist.folder, current.folder)
							&& ObjectUtils.isEqual(servicePlaylist.shuffleMode, current.shuffleMode)
							&& ObjectUtils.isEqual(servicePlaylist.fileList, current.fileList)
							&& ObjectUtils.isEqual(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.isEqual(servicePlaylist.titleList, current.titleList)
							&& ObjectUtils.isEqual(servicePlaylist.items, current.items)
							&& ObjectUtils.isEqual(servicePlaylist.ownerClass, current.ownerClass);
				} else {
					same = true;
				}
				// A service on an unrelated playlist keeps it: the method returns before
				// setPlaylist is called.
				if (!same) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the current item is searched in the new playlist, first by
					// equals and then by URI ignoring case.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// Example: the service plays an item with URI a.mp3 that no entry
							// equals, but the new playlist's entry 0 has URI A.MP3; index becomes
							// 0 and is selected below.
							if (index == -1) {
								String uri = item.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// A failed search leaves index at -1, which is not valid, so the new
					// playlist's selection is kept.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's track index is copied whenever the service already had a playlist,
				// including when the playlists were the same.
				newPlaylist.trackIndex = audioService.getTrackIndex();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueSource = 1;
		}
	}

	/**
	 * Installs playlists that the manager service finishes loading or expanding. A load that fails
	 * with NOT_LOADED falls back to expandPlaylist. An expansion failure stops the refresh
	 * animation; the status name goes through PlaylistStatus.valueOf, which throws on an unknown
	 * name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio73850_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist; a service without a playlist counts as playing this one.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio73850_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// The activity's current repeat and shuffle modes override whatever modes the
					// loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again at once; the expanded branch skips this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueSource = 1;
					}
					updatePlaylistViews();
					initPlayerControls();
					updateCacheStatus();
				}
			} else if (Audio73850_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (Audio73850_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio73850_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueSource = 1;
					}
					updateCacheStatus();
				}
				stopRefreshAnimation();
			} else if (Audio73850_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (Audio73850_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra(Audio73850_PlaylistManager.EXTRA_STATUS);
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Gives the manager an empty playlist that carries the id, modes and owner class, then asks it
	 * to fill it from the four track resource arrays and save the result. The id matches the one
	 * onCreate uses, so either path yields the same playlist identity. The refresh animation runs
	 * until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				Audio73850_PlaylistManager.ACTION_EXPAND, null,
				getApplicationContext(), Audio73850_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio73850/playlist_0";
		builder.creationType = Playlist.CreationType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio73850_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILES_RES_ID,
				R.array.Audio73850_track_files);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_TITLES_RES_ID,
				R.array.Audio73850_track_titles);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio73850_track_descriptions);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio73850_track_types);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILENAME,
				"Audio73850_playlist.json");
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * With the refresh item present its action view is expanded as the progress indicator; without
	 * it the request is recorded for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Creates the adapter on first use with this activity as its listeners, otherwise swaps in the
	 * playlist, then restores the saved scroll position. A pending autoplay starts only while the
	 * service is preparing, or is paused on another playlist, and is cleared either way. Example:
	 * autoPlayTrack 3 with an idle service plays nothing and resets autoPlayTrack to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Uses this activity's own preferences file; a missing listIndex scrolls to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int position = 0;
		if (prefs != null) {
			position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, when no row is fully visible such as in an empty
	 * list, is stored as 0.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets up the list, finds activityIndex, restores the saved state, reads the autoplay request,
	 * then gets a playlist by loading the saved one, building one from resources, or waiting on a
	 * manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio73850_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Example: for package p, the entry Audio73850 matches when the class name equals
		// p.Audio73850.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (className.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		boolean showingOrGettingTrackInfo;
		if (savedInstanceState != null) {
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem counts as showing track info, which makes the load below use
			// a maximum age of 0.
			if (pendingItem != null) {
				showingOrGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrGettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Starts a load or build only when the manager service is idle, so an operation already
		// running is not duplicated.
		if (!Audio73850_PlaylistManager.isWorking(this)) {
			playlistExpandable = Playlist.isSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day. It drops to 0 when track info was showing or being
				// fetched at save time.
				loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
			} else {
				// Without a saved playlist, one is built directly from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio73850/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio73850_track_files),
						resources.getStringArray(R.array.Audio73850_track_titles),
						resources.getStringArray(R.array.Audio73850_track_descriptions),
						resources.getStringArray(R.array.Audio73850_track_types));
				builder.creationType = Playlist.CreationType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// With the manager busy, the flags are recomputed only on a fresh start; a recreated
			// activity keeps the values restored above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isSaved(this);
			}
			if (Audio73850_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		// The rotation captured here is what onPause compares against.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Playback stops on destroy unless the instance is being retained for a configuration
		// change; a running info fetch is cancelled.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reloads according to the manager's recorded status: EXPANDED expands again from resources,
	 * SAVED loads with the one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio73850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day maximum age as in onCreate.
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Binds to SoundboardService with its START action; playerConnection expects that binder to be
	 * a CacheBinder whose service is an AudioService. Each receiver is created and registered only
	 * when its field is null, and onStop nulls them so the next start registers fresh ones.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.garvevik.cockatiel.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.garvevik.cockatiel.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.broadcast.STATE_CHANGED");
			filter.addAction("com.garvevik.cockatiel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvevik.cockatiel.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvevik.cockatiel.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvevik.cockatiel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvevik.cockatiel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvevik.cockatiel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					Audio73850_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio73850_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio73850_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			filter.addAction(Audio73850_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(Audio73850_PlaylistManager.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless a save is already running, cancels cache syncing, unbinds the
	 * player, unregisters all three receivers and drops cached views. Resetting both binding flags
	 * lets the next onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio73850_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror the ones onCreate reads. The scroll offset is written only while the info dialog
	 * shows; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private String statusText;

	/**
	 * Stops playback when the activity pauses with the display rotation unchanged since creation.
	 * Example: created at ROTATION_0 and paused at ROTATION_90 keeps playing across the
	 * recreation. retainingInstance is reset here and set again by
	 * onRetainCustomNonConfigurationInstance, which runs after onPause during a configuration
	 * change.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (displayRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
		}
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change recreation so onDestroy and onUserLeaveHint leave playback
	 * running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Leaving the screen by user action, such as going home, stops playback unless the instance is
	 * being retained.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * Yields soundboard_event.
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio73850_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screen is reachable only under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Share is shown as an always-visible action with an icon when shareAsAction is set and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
	 * refresh recorded earlier is started now that the item exists. When refresh is removed,
	 * refreshMenuItem is nulled so start and stop skip it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the repeat submenu entry that matches the current mode each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = sub.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat choices count as handled only when a playlist exists; the shuffle entries and unknown
	 * ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.share) {
			// With a now-playing track, the text uses the service title, unless it is empty or the
			// no-track string, and appends the URI for streams. Otherwise it describes the
			// playlist's current item, and an empty result falls back to the screen title.
			String text = "";
			if (audioService != null && audioService.hasNowPlaying()) {
				String nowPlaying = audioService.getTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.uri;
					}
				}
			} else {
				if (playlist != null && playlist.currentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ActivityTitles.get(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			consumed = false;
		} else if (id == R.id.shuffle_mode_on) {
			consumed = false;
		} else {
			consumed = false;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; for a live item whose URI equals it,
	 * onPrepareDialog skips the network fetch.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Returning from the write-settings screen retries the pending sound request, which goes on to
	 * the storage permission check, when writing is now allowed; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives task results, possibly on a worker thread. Task state is cleared at once, and the
	 * UI work is posted to the handler. removeDialog discards progress dialog 3 so the next
	 * showDialog(3) recreates it and runs a fresh fetch, before the info dialog is filled and
	 * shown.
	 */
	void setStatusFromItem(final AudioItem item, final StreamMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 fills each row from the track info fields, hiding heading, divider and text
	 * together when a value is null or empty. Dialog 3 starts fetching info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored only in the description branch,
							// through a post to the scroll view rather than immediately.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live items use MetadataTask unless their URI equals lastBadHtml, in which case empty
			// metadata is shown. Assets use AssetInfoTask, and other URIs use UrlInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.kind.isLive()) {
					boolean newBadHtml = isNewBadHtml(item.uri);
					if (newBadHtml) {
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback() {
							@Override
							public final void run(StreamMetadata info) {
								setStatusFromItem(item, info);
							}
						};
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						setStatusFromItem(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public final void run(StreamMetadata info) {
							setStatusFromItem(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task =
							new AssetInfoTask(callback);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// Example: folder sounds and URI a.mp3 open the asset sounds/a.mp3; an
							// empty folder opens the URI as it is.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// If the asset cannot be opened, the task is dropped and empty
							// metadata is posted, so the dialog still appears.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										setStatusFromItem(item, StreamMetadata.empty());
									}});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed instead of waiting
				// forever.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}});
				}
			}
		}
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; its OK
	 * button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory =
						LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(R.layout.audio_track_info, null);
				Dialog.OnClickListener clickListener =
						new Dialog.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						};
				Dialog.OnCancelListener cancelListener =
						new Dialog.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setOnCancelListener(cancelListener).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}};
				progressDialog.setOnCancelListener(cancelListener);
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	/**
	 * A swatch of -1 leaves the stored value unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarPosition) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	/**
	 * Negative positions, such as RecyclerView's no-position value of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries whose group is the action, 1 to 4, and whose item id is the position, which
	 * onContextItemSelected decodes. The ringtone entry also needs telephony; invalid positions
	 * get no menu entries.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Set when playerConnection connects and nulled in onDestroy; most methods treat null as not
	 * bound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Activity action result request codes
	static final int REQUEST_WRITE_PERMISSION = 50;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the title followed by whichever of artist, album and year are present, in parentheses
	 * separated by commas, and appends the URI for streams. Without a title it uses the URI. The
	 * result is wrapped in the listening_to string. Example: title Song, artist Ann, no album,
	 * year 1999 gives Song (Ann, 1999).
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String trackArtist = item.artist, trackAlbum = item.album, trackYear = item.year;
				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0,
						hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0,
						hasTrackYear = trackYear != null && trackYear.length() > 0;
				text = title;
				if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
					text += " (";
					if (hasTrackArtist) {
						text += trackArtist;
						if (hasTrackAlbum) {
							text += ", " + trackAlbum;
						}
						if (hasTrackYear) {
							text += ", " + trackYear;
						}
					} else {
						if (hasTrackAlbum) {
							text += trackAlbum;
							if (hasTrackYear) {
								text += ", " + trackYear;
							}
						} else {
							if (hasTrackYear) {
								text += trackYear;
							}
						}
					}
					text += ")";
				}
				if (item.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Copies the service position to the seek bar and the time label, and reschedules itself every
	 * 1000 ms only while the service is playing. A position of -1 sets that progress and shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormat.format(position));
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					initPlayerControls();
				}
			}
		}
	};

}
