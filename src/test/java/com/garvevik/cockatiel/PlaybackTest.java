/*
 * Drives the soundboard screen and SoundboardService in an AndroidHost, and checks through
 * ShadowMediaPlayer which track and asset each row tap, control, track end or screen pause leads
 * to. It also covers the Playlist advance rules and the download autoplay path into AudioService.
 * The player field comes from the same host that launches the screen, and every assertion reads
 * it. endTrack runs the main looper forward by the host's track length so that a track's
 * completion takes effect.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final AndroidHost host = new AndroidHost();
	private final SoundboardService player = host.service(SoundboardService.class);
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private int redraws;

	@Before
	public void nameAssetSourcesByOffset() {
		// Naming each descriptor source by its start offset makes two opens of the same asset give
		// equal DataSources, so asset() can be compared with what the player was given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	private void launch() throws Exception {
		controller = host.launch();
		activity = controller.get();
		// Counts full-change notifications, so a test can tell that the list was redrawn after a
		// tap.
		list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				redraws++;
			}
		});
	}

	/**
	 * Saves the screen's playlist file, so the screen loads it through the playlist manager.
	 */
	private void launchSaved(Playlist playlist) throws Exception {
		new Playlist.PlaylistFile(playlist).save(host.app, "Audio73850_playlist.json");
		controller = host.launch();
		activity = controller.get();
		// Waiting until the service holds a playlist ensures the saved file has been taken in
		// before any row is tapped.
		assertTrue(host.idleUntil(() -> player.getPlaylist() != null));
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private void tapRow(int row) {
		list().getChildAt(row).performClick();
		host.idle();
	}

	private void tap(int button) {
		activity.findViewById(button).performClick();
		host.idle();
	}

	private void endTrack() {
		// Moves the main looper's clock forward by the fixed track length from AndroidHost, then
		// runs any remaining work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.TRACK_MILLIS));
		host.idle();
	}

	private DataSource asset(String name) throws Exception {
		// The descriptor is needed only for its start offset and length, and is closed as soon as
		// the DataSource is built.
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
		}
	}

	/**
	 * Asserts the service plays that track of its playlist on a started MediaPlayer.
	 */
	private void assertPlays(int track, String file) throws Exception {
		assertTrue(player.isPlaying());
		assertEquals(track, player.getTrackIndex());
		assertEquals(file, player.getCurrentItem().uri);
		ShadowMediaPlayer media = shadowOf(player.player);
		assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
		assertEquals(asset(file), media.getDataSource());
	}

	private void assertStopped() {
		// Stopped means not playing, paused or preparing, with the MediaPlayer released to null
		// and the title reset to the no-track string.
		assertFalse(player.isPlaying() || player.isPaused() || player.isPreparing());
		assertNull(player.player);
		assertEquals(activity.getString(R.string.no_track), player.getTitle());
	}

	@Test
	public void tappingRowsPlaysTheirAssetsAndRedrawsTheList() throws Exception {
		launch();
		tapRow(1);
		assertPlays(1, "chirp.wav");
		assertEquals("Morning chirp", player.getTitle());
		assertTrue(redraws > 0);
		// The first player is kept so the test can check that tapping another row ends it (state
		// END) instead of reusing it.
		ShadowMediaPlayer first = shadowOf(player.player);
		tapRow(2);
		assertPlays(2, "song.wav");
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
	}

	@Test
	public void controlsActOnTheCurrentTrack() throws Exception {
		launch();
		tapRow(0);
		ShadowMediaPlayer media = shadowOf(player.player);
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
		tap(R.id.play);
		assertPlays(0, "whistle.wav");
		// Play after pause resumes the same MediaPlayer rather than creating a new one.
		assertEquals(media, shadowOf(player.player));
		tap(R.id.next);
		assertPlays(1, "chirp.wav");
		// From track 1, the first prev goes to 0 and the second wraps to 2, the last of the three
		// rows.
		tap(R.id.prev);
		tap(R.id.prev);
		assertPlays(2, "song.wav");
		tap(R.id.stop);
		assertStopped();
		tap(R.id.play);
		assertPlays(2, "song.wav");
		// The options menu's stop item must act the same as the stop button.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		host.idle();
		assertStopped();
	}

	@Test
	public void repeatModeCyclesIsStoredAndCheckedInTheMenu() throws Exception {
		launch();
		// Each repeat tap moves through ONE_TRACK, ALL_TRACKS and OFF in that order, shows the
		// matching toast, and stores the mode's name under REPEAT_MODE.
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), host.app.getSharedPreferences(
					"com.garvevik.cockatiel.SoundBoardActivity", Context.MODE_PRIVATE)
					.getString("REPEAT_MODE", null));
			assertEquals(modes[i], player.getRepeatMode());
		}
		// A PopupMenu provides a plain Menu for the options menu to be inflated into, so its items
		// can be selected and their check state read.
		Menu menu = new PopupMenu(activity, list()).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void aTrackEndMovesOnAsTheRepeatModeSays() throws Exception {
		launch();
		// With repeat off, the end of track 0 moves on to 1, while the end of track 2, the last
		// one, stops playback.
		tapRow(0);
		endTrack();
		assertPlays(1, "chirp.wav");
		tapRow(2);
		endTrack();
		assertStopped();
		// One tap sets ONE_TRACK, so track 2 restarts after it ends; a second tap sets ALL_TRACKS,
		// so the end of track 2 wraps to 0.
		tap(R.id.indicator_repeat);
		tapRow(2);
		endTrack();
		assertPlays(2, "song.wav");
		tap(R.id.indicator_repeat);
		endTrack();
		assertPlays(0, "whistle.wav");
	}

	@Test
	public void pausingTheScreenStopsPlayback() throws Exception {
		launch();
		tapRow(1);
		// Pausing the activity is expected to stop and release the player, without any control
		// being tapped.
		controller.pause();
		host.idle();
		assertStopped();
	}

	@Test
	public void anAssetIsOpenedUnderThePlaylistFolderAndAFailureIsShown() throws Exception {
		Playlist saved = new Playlist("Audio73850/playlist_0",
				Arrays.asList(new AudioItem(AudioItem.Kind.ASSET, "chirp.wav", "Chirp", "")));
		// With folder "birds", the asset is looked up under that folder. The tap is expected to
		// fail, leave nothing playing, and show the error text in the title view.
		saved.folder = "birds";
		launchSaved(saved);
		tapRow(0);
		assertStopped();
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
				((TextView)activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void aDownloadsAutoplayLoadsItsPlaylistIntoTheAudioServiceAndPlays() throws Exception {
		String uri = "http://127.0.0.1/parrot.mp3";
		launchSaved(new Playlist("Audio73850/playlist_0", Arrays.asList(
				new AudioItem(AudioItem.Kind.ASSET, "chirp.wav", "Chirp", ""),
				new AudioItem(AudioItem.Kind.REMOTE, uri, "Parrot", ""))));
		// Selecting context item 1 of group 11 is expected to start a download for the remote
		// item, with an autoplay PendingIntent attached to the start intent.
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(11);
		activity.onContextItemSelected(item);
		// The cache service sends this once the download is done; that is not this job's part.
		Intent download = shadowOf(host.app).getNextStartedService();
		PendingIntent autoplay = download.getParcelableExtra(
				"com.garvevik.cockatiel.extra.AUTOPLAY_INTENT");
		// AudioService must then take the playlist with that id and play the remote URI directly
		// as its data source.
		autoplay.send();
		AudioService audio = host.service(AudioService.class);
		assertTrue(host.idleUntil(audio::isPlaying));
		assertEquals(uri, audio.getCurrentItem().uri);
		assertEquals("Audio73850/playlist_0", audio.getPlaylist().id);
		assertEquals(DataSource.toDataSource(uri), shadowOf(audio.player).getDataSource());
	}

	@Test
	public void playlistAdvanceRules() {
		Playlist playlist = new Playlist("p", Arrays.asList(
				new AudioItem(AudioItem.Kind.ASSET, "a", "A", ""),
				new AudioItem(AudioItem.Kind.ASSET, "b", "B", "")));
		// Two items with repeat off: at index 1, a COMPLETED advance is refused and the index
		// stays at 1, while a MANUAL advance wraps to 0.
		playlist.setCurrentIndex(1);
		assertFalse(playlist.advance(Playlist.Advance.COMPLETED));
		assertEquals(1, playlist.currentIndex());
		assertTrue(playlist.advance(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.currentIndex());
		// ONE_TRACK keeps index 0 on completion; ALL_TRACKS then goes from 0 to 1 and back to 0,
		// and selectPrevious from 0 wraps to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.Advance.COMPLETED));
		assertEquals(0, playlist.currentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.Advance.COMPLETED));
		assertTrue(playlist.advance(Playlist.Advance.COMPLETED));
		assertEquals(0, playlist.currentIndex());
		playlist.selectPrevious();
		assertEquals(1, playlist.currentIndex());
		// Only the current index counts as actionable: with the current index at 1, index 0 is
		// not. After setCurrentIndex(2), one past the end of two items, even index 2 is not
		// actionable.
		assertTrue(playlist.isActionable(1));
		assertFalse(playlist.isActionable(0));
		playlist.setCurrentIndex(2);
		assertFalse(playlist.isActionable(2));
		// An empty playlist refuses to advance, even manually.
		assertFalse(new Playlist("e", Arrays.asList()).advance(Playlist.Advance.MANUAL));
	}
}
