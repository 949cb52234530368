/*
 * Each test saves or picks a track, launches Audio73850 through the host, selects the info entry
 * and waits for the dialog, then reads its title, status and description views. The loopback
 * server started before each test answers /7.html with the page field, held back by the answer
 * latch. stopServer opens that latch before stopping, so no handler stays blocked. Asset and
 * remote tracks get their tags from Robolectric's metadata retriever shadow, not the server.
 * MetadataTask.parse is also checked on its own against pages outside the expected form.
 */
package com.garvevik.cockatiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Track info through the screen's handler: the progress dialog, the real lookup task and the
 * track-info dialog that follows it. A loopback server serves the live stream's 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AndroidHost host = new AndroidHost();
	private HttpServer server;
	/** What 7.html holds; null answers 404. */
	private volatile String page;
	/** The server answers once this opens. */
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free loopback port; liveUri reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				// Holds the answer until the test opens the latch; with the starting count of 0 it
				// passes at once.
				answer.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Read once so the status code and body agree even if a test swaps page meanwhile.
			String body = page;
			byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// 404 and empty bodies are sent with length -1, which means no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Releases a handler still held by the latch before stopping the server.
		answer.countDown();
		server.stop(0);
	}

	@Test
	public void liveTrackShowsSongTitleAndStatusFromSevenHtml() throws Exception {
		// Fields after body: 4 current listeners, 1 status online, 9 peak, 100 max, 3 unique, 128
		// kbps bitrate, and the rest as the song title with its comma kept, as the expected texts
		// below trace.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>4,1,9,100,3,128,Bird song, part 2</body></html>";
		Dialog info = showInfo(launchSaved(liveUri(), "live"));
		// Track title, a blank line, then the song title from the page.
		assertEquals("Radio\n\nBird song, part 2", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 4 (3 unique)\nPeak listeners: 9\n"
				+ "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Birds at dawn.", text(info, R.id.description_text));

		// A page not in that form, then no page at all: the title alone, no status.
		for (String other : new String[] { "<html><body>Server is down</body></html>", null }) {
			page = other;
			info = showInfo(launchSaved(liveUri(), "live"));
			assertEquals("Radio", text(info, R.id.title_text));
			// The status view is hidden rather than left empty.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void assetTrackShowsTitleTagAndDescription() throws Exception {
		// Every file descriptor the retriever gets is the one data source given tags here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Whistle take 1");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");
		// No playlist is saved here, so the first track is the resource one titled Wolf whistle.
		Dialog info = showInfo((Audio73850)host.launch().get());
		assertEquals("Wolf whistle\n\nWhistle take 1", text(info, R.id.title_text));
		assertEquals("A rising whistle.", text(info, R.id.description_text));
		// The bitrate tag is in bits per second, divided by 1000: 1411200 gives 1411 kbps.
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 1411 kbps"));
	}

	@Test
	public void remoteTrackShowsItsTagsOrTitleAloneWhenUnreadable() throws Exception {
		String uri = "http://localhost/tune.mp3";
		// These tags are keyed by the remote uri itself, not by a file descriptor.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE,
				"Tune tag");
		Dialog info = showInfo(launchSaved(uri, "remote"));
		assertEquals("Radio\n\nTune tag", text(info, R.id.title_text));

		// From here reading that uri throws, so the dialog falls back to the track title while the
		// description still shows.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri),
				new IllegalArgumentException("unreadable"));
		info = showInfo(launchSaved(uri, "remote"));
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals("Birds at dawn.", text(info, R.id.description_text));
	}

	@Test
	public void cancellingProgressCancelsLookupAndNoInfoFollows() throws Exception {
		Audio73850 activity = launchSaved(liveUri(), "live");
		// Set after launch; the latch of 1 keeps the server from answering, so the lookup is still
		// running when the progress dialog is cancelled.
		page = "<html><body>4,1,9,100,3,128,Song</body></html>";
		answer = new CountDownLatch(1);
		select(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		InfoTask task = activity.infoTask;
		// Cancelling the progress dialog must cancel the task it belongs to.
		progress.cancel();
		host.idle();
		// Lets the held request finish so the task can reach FINISHED.
		answer.countDown();
		assertTrue(host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		assertTrue(task.isCancelled());
		// No info dialog followed: the latest dialog is still the closed progress one.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void sevenHtmlNotInTheFormGivesEmpty() {
		for (String html : new String[] {
				"4,1,9,100,3,128,Song",
				"<html><body>4,1,9,100,3,128</body></html>",
				"<html><body>4,up,9,100,3,128,Song</body></html>" }) {
			// Bare text without body tags, only six fields with no song, and a non-numeric status
			// each give the same empty instance; the html serves as the failure message.
			assertSame(html, StreamMetadata.empty(), MetadataTask.parse(html));
		}
	}

	private String liveUri() {
		// The lookup for this stream uri reaches the server's /7.html context, as the live test's
		// status lines show.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/**
	 * Launches the screen on a saved one-track playlist, which the playlist manager loads.
	 */
	private Audio73850 launchSaved(String uri, String type) throws Exception {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		// Same id and file name the screen loads at launch, so it shows this track instead of its
		// resource ones.
		builder.id = "Audio73850/playlist_0";
		builder.setTracks(new String[] { uri }, new String[] { "Radio" },
				new String[] { "Birds at dawn." }, new String[] { type });
		new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio73850_playlist.json");
		Audio73850 activity = (Audio73850)host.launch().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Waits out the playlist loading until exactly one row shows.
		assertTrue(host.idleUntil(() -> list.getChildCount() == 1));
		return activity;
	}

	/**
	 * Picks the first track's info entry: the progress dialog shows, then the track-info dialog.
	 * (Robolectric's removeDialog does not dismiss, nor its showDialog prepare a dialog again,
	 * so each lookup here runs on a fresh screen.)
	 */
	private Dialog showInfo(Audio73850 activity) throws InterruptedException {
		select(activity);
		// The progress dialog is up at once, before any idling.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private static void select(Audio73850 activity) {
		RoboMenuItem item = new RoboMenuItem(0);
		// Group 6 selects the info entry; the item id and menu info are left at their defaults.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	private static String text(Dialog dialog, int id) {
		// Throws if the view is missing or is not a TextView.
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}
}
