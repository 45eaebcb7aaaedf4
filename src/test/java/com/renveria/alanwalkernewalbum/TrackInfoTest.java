/*
 * Tests the track info dialog of Audio508196 under Robolectric, driving its Track info context
 * action through Host and reading back what the dialog shows. Live tracks fetch their status from
 * a local HttpServer that serve starts; the answer latch decides when that server replies, so a
 * test can cancel a fetch while it is still pending. Playlists saved through PlaylistManagerTest
 * are loaded on launch, and tests wait for the rows before acting. Dialog id 2 is the info dialog
 * and id 3 its progress dialog.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A count of zero lets the server reply at once; a test swaps in a count of one to hold the
	 * reply, and volatile makes that swap visible to the server's handler thread.
	 */
	volatile CountDownLatch answer = new CountDownLatch(0);
	HttpServer server;

	@After
	public void stopServer() {
		// Releases any handler thread still blocked on the latch before the server stops.
		answer.countDown();
		if (server != null) server.stop(0);
	}

	/**
	 * Serves the page at every path of a server on 127.0.0.1, once answer is counted down, and
	 * returns the server's URL
	 */
	String serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port, read back for the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then still sends the page.
				Thread.currentThread().interrupt();
			}
			byte[] bytes = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Launches the screen and waits until it lists its saved playlist with these titles
	 */
	static Audio508196 launchWith(Host host, String titles) throws Exception {
		Audio508196 activity = host.launch(null);
		host.until(() -> titles.equals(AlbumScreenTest.rowTitles(activity)), "the saved playlist");
		return activity;
	}

	Audio508196 launchWith(Host host, AudioItem.ItemType type, String uri) throws Exception {
		// The second row is an asset that launchWith's own saved list gives no file for, so one
		// playlist covers both a fetchable track and a failing one.
		PlaylistManagerTest.savePlaylist(app, 0, PlaylistManagerTest.track(uri, "Song", type), PlaylistManagerTest.track("missing.wav", "Missing", AudioItem.ItemType.ASSET));
		return launchWith(host, "Song, Missing");
	}

	static void select(Host host, Audio508196 activity, int group, int position) {
		// The item id carries the row position and the group id the context action, which is what
		// onContextItemSelected reads.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.pump();
	}

	static Dialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null for any other or dismissed dialog, so waiting on it only ends once the info
		// dialog is up.
		return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
	}

	/**
	 * The info dialog's title, status and description, "-" for a hidden part
	 */
	static String shown(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView)dialog.findViewById(id);
			// For example, a visible title "A", hidden status and description "B" give "A|-|B".
			text.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
		}
		return text.toString();
	}

	/**
	 * Chooses Track info on a row and returns what the info dialog shows
	 */
	static String trackInfo(Host host, Audio508196 activity, int position) {
		// Group 6 is the Track info action.
		select(host, activity, 6, position);
		host.until(() -> infoDialog() != null, "the track info dialog");
		return shown(infoDialog());
	}

	@Test
	public void firstTracksInfoShowsItsTitleAndDescription() throws Exception {
		Host host = new Host();
		assertEquals("First Tone|-|A low tone", trackInfo(host, host.launch(null), 0));
	}

	@Test
	public void fileTracksInfoShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
		ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagger");
		ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
		Host host = new Host();
		// The status bitrate reads 192 kbps from the 192000 tag, and listener counts are 0 because
		// no status page is fetched.
		assertEquals("Song\n\nTagger - Tagged Song|Stream is online\nListeners: 0 of 0\nPeak listeners: 0\nUnique listeners: 0\nBitrate: 192 kbps|Song",
			trackInfo(host, launchWith(host, AudioItem.ItemType.FILE, "/music/song.mp3"), 0));
	}

	@Test
	public void liveTracksInfoShowsTheStreamsStatus() throws Exception {
		Host host = new Host();
		// The fields give 12 listeners of a 100 limit, 40 peak, 30 unique, 128 kbps, then the song
		// title.
		Audio508196 activity = launchWith(host, AudioItem.ItemType.LIVE, serve("<html><body>12,1,40,100,30,128,Some Song</body></html>"));
		assertEquals("Song\n\nSome Song|Stream is online\nListeners: 12 of 100\nPeak listeners: 40\nUnique listeners: 30\nBitrate: 128 kbps|Song",
			trackInfo(host, activity, 0));
	}

	@Test
	public void infoDialogSurvivesRecreation() throws Exception {
		Host host = new Host();
		trackInfo(host, host.launch(null), 1);
		host.controller.recreate();
		host.pump();
		// Robolectric's activity keeps no managed dialogs: this is the system's restore of dialog 2
		Audio508196 activity = (Audio508196)host.controller.get();
		// showDialog(2) stands for the system restoring dialog 2, which must rebuild its text for
		// row 1 from saved state.
		activity.showDialog(2);
		assertEquals("Second Tone|-|A middle tone", shown(shadowOf(activity).getDialogById(2)));
	}

	@Test
	public void assetInfoFetchSurvivesRecreationWhileThePlaylistLoadsAgain() throws Exception {
		Host host = new Host();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		// Recreates right after the selection, without pumping, so the fetch is still running
		// while the new activity loads its playlist again.
		launchWith(host, AudioItem.ItemType.ASSET, "tone1.wav").onContextItemSelected(item);
		host.controller.recreate();
		// The system's restore of the progress dialog, before the saved playlist is loaded again
		Audio508196 activity = (Audio508196)host.controller.get();
		activity.showDialog(3);
		host.until(() -> shadowOf(activity).getDialogById(2) != null, "the track info dialog");
		// An asset track shows no status, so the middle part is hidden.
		assertEquals("Song|-|Song", shown(shadowOf(activity).getDialogById(2)));
	}

	@Test
	public void cancelledFetchOrMissingAssetShowsNoInfoDialog() throws Exception {
		Host host = new Host();
		Audio508196 activity = launchWith(host, AudioItem.ItemType.LIVE, serve("<html><body>12,1,40,100,30,128,Some Song</body></html>"));
		// Holds the server's reply so the progress dialog can be cancelled while the fetch is
		// pending.
		answer = new CountDownLatch(1);
		select(host, activity, 6, 0);
		TrackInfoTask task = activity.trackInfoTask;
		shadowOf(activity).getDialogById(3).cancel();
		answer.countDown();
		// Waits for the task to finish so that any info dialog it would show has had its chance.
		host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, "the fetch's end");
		assertNull(shadowOf(activity).getDialogById(2));
		// Row 1 is the missing asset, which must show neither the progress nor the info dialog.
		select(host, activity, 6, 1);
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}

	/**
	 * /7.html: seven comma-separated fields in the body, the song title taking the rest; any
	 * other page gives the empty metadata
	 */
	@Test
	public void statusPageRules() throws Exception {
		// Upper-case tags, extra head markup and a comma inside the title still parse: the fifth
		// field becomes maxListeners 2 and the fourth listenerLimit 3.
		assertEquals("Artist - A, B|2|3", status("<HTML><meta http-equiv=\"Pragma\"></head><BODY>1,1,4,3,2,320,Artist - A, B</BODY></html>"));
		assertEquals("empty", status("<html><body>Not a status</body></html>"));
		assertEquals("empty", status("<html><body>1,1,4,3,2,128</body></html>"));
		// A field beyond int range gives the empty metadata, as do six fields or a page without a
		// body.
		assertEquals("empty", status("<html><body>1,1,4,3,99999999999,128,Song</body></html>"));
		assertEquals("empty", status("1,1,4,3,2,128,Song"));
	}

	String status(String page) throws Exception {
		// Runs the fetch synchronously on the test thread; the null argument is passed through as
		// given.
		ShoutcastMetadata metadata = new MetadataTask(null).doInBackground(serve(page));
		server.stop(0);
		// Compares by identity with ShoutcastMetadata.empty().
		return metadata == ShoutcastMetadata.empty() ? "empty" : metadata.getDescription() + "|" + metadata.maxListeners + "|" + metadata.listenerLimit;
	}
}
