/*
 * Exercises Audio73850_PlaylistManager through its start commands and the local broadcasts it
 * sends back, and also the Audio73850 screen that relies on it. setUp records every broadcast
 * under the manager's prefix in arrival order. next() waits for the next unread one and renders it
 * as its action name plus any status extra, so each test asserts a sequence such as PLAYLIST_SAVED
 * followed by PLAYLIST_LOADED. The current playlist is set through static methods before a command
 * and read back after it, and readStatus is checked after saves and loads.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Audio73850_playlist.json";
	/**
	 * Both actions and broadcasts are named under this prefix, for example PREFIX + "action.LOAD"
	 * and PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String PREFIX = Audio73850_PlaylistManager.getPrefix();

	private AndroidHost host;
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Index of the next broadcast that next() will return; every broadcast before it has already
	 * been checked.
	 */
	private int read;

	@Before
	public void setUp() {
		host = new AndroidHost();
		app = host.app;
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Builds a playlist with a fixed id and one asset track per title, with files named
	 * track0.wav, track1.wav and so on, passing the titles as both the second and the third array.
	 * With no titles, the playlist is empty.
	 */
	private Playlist playlist(String... titles) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio73850/playlist_0";
		String[] files = new String[titles.length];
		String[] types = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = "track" + i + ".wav";
			types[i] = "asset";
		}
		builder.setTracks(files, titles, titles, types);
		return builder.build();
	}

	/**
	 * A maxAge of 0 is used here for "no age limit", as the stale case shows when the same file
	 * loads once the limit is 0.
	 */
	private void start(String action, String filename, long maxAge) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app,
				Audio73850_PlaylistManager.class);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		app.startService(intent);
	}

	/**
	 * The next broadcast the manager sends, as "NAME" or "NAME STATUS".
	 */
	private String next() throws InterruptedException {
		// Fails the test if no new broadcast arrives before idleUntil gives up.
		assertTrue(host.idleUntil(() -> broadcasts.size() > read));
		Intent intent = broadcasts.get(read++);
		String status = intent.getStringExtra(Audio73850_PlaylistManager.EXTRA_STATUS);
		// Strips the broadcast prefix; for example, a PLAYLIST_NOT_LOADED broadcast with status
		// STALE becomes "PLAYLIST_NOT_LOADED STALE".
		return intent.getAction().substring((PREFIX + "broadcast.").length())
				+ (status != null ? " " + status : "");
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (AudioItem item : playlist.items) {
			titles.add(item.title);
		}
		return titles;
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTracks() throws Exception {
		Playlist saved = playlist("One", "Two");
		// The current index of 1 must survive the save and the load.
		saved.setCurrentIndex(1);
		Audio73850_PlaylistManager.setCurrentPlaylist(saved);
		start("SAVE", FILE, 0);
		assertEquals("PLAYLIST_SAVED", next());
		assertEquals(PlaylistStatus.SAVED, Audio73850_PlaylistManager.readStatus(app));
		// Clearing the current playlist ensures the loaded one can only come from the file.
		Audio73850_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day; a file saved moments ago is within that limit, and the status
		// afterwards is FRESH.
		start("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_LOADED", next());
		Playlist loaded = Audio73850_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals(1, loaded.currentIndex());
		assertTrue(loaded.isSameAs(saved));
		assertEquals(PlaylistStatus.FRESH, Audio73850_PlaylistManager.readStatus(app));
	}

	@Test
	public void staleMissingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
		new Playlist.PlaylistFile(playlist("One")).save(app, FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(
				app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		// Backdates the saved time by two days, beyond the one-day limit passed to the first LOAD.
		json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		start("LOAD", FILE, 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED STALE", next());
		// Without an age limit the same file loads.
		start("LOAD", FILE, 0);
		assertEquals("PLAYLIST_LOADED", next());

		start("LOAD", "missing.json", 0);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());

		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		start("LOAD", "broken.json", 0);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", next());

		// An empty file name fails with a general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		start("LOAD", "", 0);
		assertEquals("ERROR ERROR_LOADING", next());
	}

	private Intent expandIntent() {
		Intent intent = new Intent(Audio73850_PlaylistManager.ACTION_EXPAND, null, app,
				Audio73850_PlaylistManager.class);
		// The four resource arrays supply the files, titles, descriptions and track types, and
		// SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio73850_track_files);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio73850_track_titles);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio73850_track_descriptions);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio73850_track_types);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_FILENAME, FILE);
		intent.putExtra(Audio73850_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	@Test
	public void expandBuildsTheResourceTracksAndSavesThem() throws Exception {
		Audio73850_PlaylistManager.setCurrentPlaylist(playlist());
		app.startService(expandIntent());
		assertEquals("PLAYLIST_EXPANDED", next());
		String[] resourceTitles = app.getResources().getStringArray(R.array.Audio73850_track_titles);
		assertArrayEquals(resourceTitles,
				titles(Audio73850_PlaylistManager.getCurrentPlaylist()).toArray());
		// the player hears of the expanded playlist, not of its template
		Field heard = AudioService.class.getDeclaredField("heardPlaylist");
		heard.setAccessible(true);
		assertSame(Audio73850_PlaylistManager.getCurrentPlaylist(), heard.get(null));
		assertEquals("PLAYLIST_SAVED", next());
		assertEquals(PlaylistStatus.SAVED, Audio73850_PlaylistManager.readStatus(app));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		assertArrayEquals(resourceTitles, titles(new Playlist(file, app)).toArray());

		// Expanding when there is no current playlist fails with ERROR_EXPANDING.
		Audio73850_PlaylistManager.setCurrentPlaylist(null);
		app.startService(expandIntent());
		assertEquals("ERROR ERROR_EXPANDING", next());
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception {
		new Playlist.PlaylistFile(playlist("One")).save(app, FILE);
		Audio73850_PlaylistManager.setCurrentPlaylist(playlist());
		// A CANCEL with no file name, sent before any work, makes both the LOAD and the EXPAND
		// that follow report that they were cancelled.
		start("CANCEL", null, 0);
		start("LOAD", FILE, 0);
		assertEquals("ERROR CANCELLED_LOADING", next());
		app.startService(expandIntent());
		assertEquals("ERROR CANCELLED_EXPANDING", next());
	}

	private static List<String> rows(RecyclerView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView)list.getChildAt(i).findViewById(android.R.id.text1)).getText()
					.toString());
		}
		return rows;
	}

	/**
	 * Depth-first search of the view tree for the first Toolbar, returning null when there is
	 * none.
	 */
	private static Toolbar toolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar)view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				Toolbar found = toolbar(((ViewGroup)view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void screenLoadsSavedPlaylistRefreshesAndSavesOnStop() throws Exception {
		new Playlist.PlaylistFile(playlist("Saved one", "Saved two")).save(app, FILE);
		ActivityController<?> controller = host.launch();
		Audio73850 activity = (Audio73850)controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(host.idleUntil(() -> rows(list).equals(List.of("Saved one", "Saved two"))));

		MenuItem refresh = toolbar(activity.getWindow().getDecorView()).getMenu()
				.findItem(R.id.refresh);
		assertNotNull(refresh);
		// Selecting refresh expands its action view while the work runs; the wait below ends only
		// when the rows show the resource titles and the view has collapsed again.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		List<String> resourceTitles = List.of(
				activity.getResources().getStringArray(R.array.Audio73850_track_titles));
		assertTrue(host.idleUntil(() -> rows(list).equals(resourceTitles)
				&& !refresh.isActionViewExpanded()));

		// Waits for the manager to go idle before deleting the file, so any file found afterwards
		// can only come from the save on stop.
		host.idleUntil(() -> !Audio73850_PlaylistManager.isWorking(activity));
		app.deleteFile(FILE);
		// Pausing and then stopping the screen is expected to save the current playlist again,
		// leaving the status SAVED.
		controller.pause().stop();
		assertTrue(host.idleUntil(() -> app.getFileStreamPath(FILE).exists()
				&& Audio73850_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		assertEquals(resourceTitles, titles(new Playlist(file, app)));
	}
}
