/*
 * Drives the Audio73850 screen under Robolectric to check what happens when a track's ringtone,
 * notification or alarm entry is picked from its context menu. On success there is a MediaStore
 * row and a default-sound setting for that type. Missing write-settings access, a refused
 * permission, unmounted storage or a failed download must each stop it. setUp registers the media
 * provider under authority "media" and a local receiver that logs each SET or ERROR action. Each
 * test selects entries through choose, waits for the broadcast log to reach the expected length,
 * then reads the row back through defaultRow and compares the written file's bytes with the
 * source.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Action names the receiver listens for; the broadcast log holds these strings in arrival
	 * order.
	 */
	private static final String SET = "com.garvevik.cockatiel.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.garvevik.cockatiel.SetRingtoneService.ERROR";

	/**
	 * One host per test instance; its app context is the one the provider, receiver and permission
	 * shadows act on.
	 */
	private final AndroidHost host = new AndroidHost();
	/**
	 * Actions received so far, appended in the receiver's callback; tests compare its size to
	 * count finished requests.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private MediaStoreStandIn media;
	private Audio73850 activity;

	/**
	 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks: it
	 * keeps each inserted row under the uri it answers with.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Keyed by the uri insert hands back, so a uri read from the settings finds its values
		 * directly.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1 and count inserts across every table uri: the first insert into any
			// uri ends in /1, the second in /2; synchronized keeps the size-then-put pair atomic,
			// so two concurrent inserts cannot take the same id.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			// Answers no query; the tests read rows straight from the map instead.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registers the provider under authority "media", the one MediaStore uris use, before any
		// test launches the screen.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Mounted storage is the starting state; the permission test unmounts it to reach the
		// refusal path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		// Intents with no category match the filter anyway; listing the default category also lets
		// ones that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action is kept, so assertions compare sequences of action names.
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Write-settings access is an app op, which Robolectric allows unless told otherwise.
	 */
	private void writeSettings(int mode) {
		// mode is an AppOpsManager MODE_ value: MODE_ERRORED denies the op and MODE_ALLOWED grants
		// it again, for this app's uid and package only.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				mode);
	}

	/**
	 * The context menu a long press on the row opens, as onItemContextMenu fills it.
	 */
	private ContextMenuBuilder menu(int row) {
		// Built fresh on each call, so the entries reflect device state, such as the phone type,
		// at that moment.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// row is a child index in the recycler view, so that row must already be laid out.
		list.getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/**
	 * Selects every entry of one menu group for a row: group 1 sets the ringtone, 2 the
	 * notification sound and 3 the alarm sound, as the tests below check; a group with no entries
	 * selects nothing.
	 */
	private void choose(int row, int group) {
		ContextMenuBuilder menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	/**
	 * The MediaStore row the device's default sound of that type points at.
	 */
	private ContentValues defaultRow(int type) {
		// Returns null when the setting is unset or points at a uri the provider never handed out.
		return media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
	}

	private byte[] bytes(ContentValues row) throws Exception {
		// Reads back the file that the row's DATA column names, which is the copy written to
		// storage.
		return Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath());
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = host.app.getAssets().open(name)) {
			// readAllBytes needs Java 9 or later on the test JVM.
			return in.readAllBytes();
		}
	}

	@Test
	public void chosenTracksBecomeTheDefaultSoundsOfTheirTypes() throws Exception {
		// Write-settings access is Robolectric's default.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// No playlist file is saved first, so the screen shows its resource tracks.
		activity = (Audio73850)host.launch().get();
		String[] files = activity.getResources().getStringArray(R.array.Audio73850_track_files);
		String[] titles = activity.getResources().getStringArray(R.array.Audio73850_track_titles);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// Row i is set as ringtone, notification sound and alarm sound in turn.
		for (int i = 0; i < 3; i++) {
			// Row 0 with group 1, row 1 with group 2, row 2 with group 3.
			choose(i, i + 1);
			// Copied to an effectively final local for the lambda; after the first pass the log
			// must hold one action, after the third three.
			int count = i + 1;
			assertTrue(host.idleUntil(() -> broadcasts.size() == count));
			// The settings uri for this type must resolve to the row just inserted.
			ContentValues row = defaultRow(types[i]);
			assertEquals(titles[i], row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			// Only the flag matching the type is true: for i = 1 the row has IS_NOTIFICATION true
			// and IS_RINGTONE and IS_ALARM false; a missing flag is null and fails the check.
			for (int j = 0; j < 3; j++) {
				assertEquals(i == j, row.getAsBoolean(flags[j]));
			}
			// The file lands in the public folder for its type, e.g. the notifications folder for
			// i = 1.
			assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]),
					new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile());
			assertArrayEquals(asset(files[i]), bytes(row));
		}
		// No ERROR arrived in between.
		assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
	}

	@Test
	public void menuOffersTheRingtoneOnlyWithAPhoneRadio() throws Exception {
		activity = (Audio73850)host.launch().get();
		// With the default phone type the menu has three entries, the ringtone first with item id
		// 1.
		ContextMenuBuilder menu = menu(1);
		assertEquals(3, menu.size());
		assertEquals(activity.getString(R.string.audio_context_menu_ringtone),
				menu.getItem(0).getTitle());
		assertEquals(1, menu.getItem(0).getItemId());
		// With no phone radio the ringtone entry is left out and the other two move up.
		shadowOf(activity.getSystemService(TelephonyManager.class))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = menu(1);
		assertEquals(2, menu.size());
		assertEquals(activity.getString(R.string.audio_context_menu_notification_sound),
				menu.getItem(0).getTitle());
		assertEquals(activity.getString(R.string.audio_context_menu_alarm_sound),
				menu.getItem(1).getTitle());
	}

	@Test
	public void withoutAccessPermissionOrStorageNothingIsSet() throws Exception {
		activity = (Audio73850)host.launch().get();
		// Without write-settings access the choice dialog leads to the system's screen for it.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(0, 2);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Lets the click's work run before checking what it started.
		host.idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this package, given as a package: uri.
		assertEquals(Uri.parse("package:com.garvevik.cockatiel"), settings.getData());
		// A refused storage permission starts nothing.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Access is allowed now but the storage permission is not granted yet, so choosing asks
		// for it.
		choose(0, 2);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// The denial ends the request: no service is queued.
		assertNull(shadowOf(host.app).getNextStartedService());
		// Unmounted storage is refused with the screen's toast.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Permission is held but storage is unmounted; the toast names the sound type, here the
		// notification sound.
		choose(0, 2);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
		// No default notification sound was written.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
				RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void remoteTrackIsDownloadedAndAFailedDownloadIsAnError() throws Exception {
		byte[] sound = asset("song.wav");
		// Port 0 lets the system pick a free loopback port, read back below.
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/tune.wav");
			// Length -1 sends the 404 with no body; /tune.wav gets 200 and the asset's bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
			if (found) {
				exchange.getResponseBody().write(sound);
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Saved before launch so the screen loads these two remote tracks instead of its
			// resource ones: row 0 is Tune, row 1 is Gone.
			new Playlist.PlaylistFile(new Playlist("Audio73850/playlist_0", Arrays.asList(
					new AudioItem(AudioItem.Kind.REMOTE, base + "tune.wav", "Tune", ""),
					new AudioItem(AudioItem.Kind.REMOTE, base + "gone.wav", "Gone", ""))))
					.save(host.app, "Audio73850_playlist.json");
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity = (Audio73850)host.launch().get();
			RecyclerView list = activity.findViewById(R.id.recycler);
			// Waits for the saved playlist to load and show both rows.
			assertTrue(host.idleUntil(() -> list.getChildCount() == 2));
			// Alarm for Gone: the 404 ends in one ERROR and no alarm setting.
			choose(1, 3);
			assertTrue(host.idleUntil(() -> broadcasts.size() == 1));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
					RingtoneManager.TYPE_ALARM));
			// Then Tune: a second broadcast, SET, and the alarm row holds the served bytes.
			choose(0, 3);
			assertTrue(host.idleUntil(() -> broadcasts.size() == 2));
			assertEquals(Arrays.asList(ERROR, SET), broadcasts);
			assertEquals("Tune", defaultRow(RingtoneManager.TYPE_ALARM)
					.getAsString(MediaStore.MediaColumns.TITLE));
			assertArrayEquals(sound, bytes(defaultRow(RingtoneManager.TYPE_ALARM)));
		} finally {
			// Stopped in finally so the server thread ends even when an assertion fails.
			server.stop(0);
		}
	}
}
