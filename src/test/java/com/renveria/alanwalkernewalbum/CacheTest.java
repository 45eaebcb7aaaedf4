/*
 * Runs the download cache end to end. serve starts a local HTTP server, writes a saved playlist of
 * four REMOTE tracks for the screen to load, and records every cache and downloader broadcast in
 * heard. Each test then launches the screen through Host, triggers work through context menu
 * items, and waits with until for statuses, files or broadcasts. The server counts requests in
 * hits and holds slow.mp3 on the release latch, which tests open when a running download should
 * finish. stop opens the latch again so that no handler stays blocked.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads through the album screen's context menu, from a server on 127.0.0.1 that serves
 * the saved playlist's REMOTE tracks: song.mp3, slow.mp3 (stalls halfway until released),
 * page.mp3 (text/html) and gone.mp3 (404); cut.mp3 ends halfway.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * AC prefixes the cache service's actions and broadcasts, and X prefixes the extras.
	 */
	static final String AC = "com.renveria.alanwalkernewalbum.AudioCache.", X = "com.renveria.alanwalkernewalbum.extra.";
	static final byte[] SONG = new byte[40000];
	static {
		// Fills 40000 bytes with i * 7 truncated to a byte, so a byte out of place shows up in an
		// array compare.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte)(i * 7);
	}
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down at most once, in a test or in stop. After sending half the body, slow.mp3's
	 * handler waits on it for up to 10 seconds.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts requests, so a test can prove that a cached track is not fetched again.
	 */
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Copy-on-write, so the list can be iterated while receivers keep adding to it.
	 */
	final List<Intent> heard = new CopyOnWriteArrayList<>();
	HttpServer server;
	String base;
	Host host;
	Audio508196 screen;

	@Before
	public void serve() throws Exception {
		host = new Host();
		// Port 0 lets the system pick a free port, which is read back below into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			hits.incrementAndGet();
			ex.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
			// Always announces the full 40000 bytes, so a response that stops early is short of
			// its declared length.
			ex.sendResponseHeaders(path.equals("/gone.mp3") ? 404 : 200, SONG.length);
			OutputStream out = ex.getResponseBody();
			// The first 20000 bytes are sent and flushed before any stall or break, so a download
			// shows progress first.
			out.write(SONG, 0, SONG.length / 2);
			out.flush();
			// Throwing in the handler ends the exchange after half of the announced body.
			if (path.equals("/cut.mp3")) throw new IllegalStateException("broken off");
			try {
				if (path.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(SONG, SONG.length / 2, SONG.length / 2);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Only tracks 0 to 3 form the playlist. cut.mp3 is fetched only by the downloader test.
		String[] uris = {uri(0), uri(1), uri(2), uri(3)};
		Playlist p = new Playlist.PlaylistExpander("Audio508196/playlist_948561_806347_508196", "Album")
				.addTracks(uris, uris, uris, new String[] {"REMOTE", "REMOTE", "REMOTE", "REMOTE"}).build();
		p.ownerClassName = Audio508196.class.getName();
		// Written under the screen's saved-playlist name, so the launch loads these REMOTE tracks
		// instead of the bundled album.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio508196_playlist.json", 0))) {
			new Playlist.PlaylistLoader(p).write(out);
		}
		IntentFilter filter = new IntentFilter("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR");
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) filter.addAction(AC + "broadcast." + action);
		// Needed to match, because the senders add CATEGORY_DEFAULT to their intents.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	String uri(int track) {
		// Index 4, cut.mp3, lies outside the playlist.
		return base + new String[] {"song", "slow", "page", "gone", "cut"}[track] + ".mp3";
	}

	/**
	 * Launches the screen and waits for its saved playlist and the cache files it loads
	 */
	void launch() throws Exception {
		screen = host.launch(null);
		// Waits until the adapter shows the server's playlist and wasNotFound holds for the
		// screen's cache file name, so loading has settled before any test acts.
		host.until(() -> playlist() != null && uri(0).equals(playlist().getUri(0))
				&& AudioCacheService.wasNotFound(app, "Audio508196_cache.dat"), "the saved playlist and the cache");
	}

	Playlist playlist() {
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		// Null until the screen has set its adapter.
		return adapter != null ? adapter.playlist : null;
	}

	AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	CacheItem.Status status(int track) {
		return cache().getItem(uri(track)).status;
	}

	/**
	 * In these tests group 11 downloads and plays, 12 downloads, 13 cancels, 14 plays, and 19
	 * deletes. The item id is the track index.
	 */
	void select(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		// Delivers whatever service intents the selection started.
		host.pump();
	}

	/**
	 * Long-presses a track's row, as the user does, and returns its context menu
	 */
	Menu longPress(int track) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The rows must be laid out first. The track index equals the child index only while every
		// row fits the area.
		Host.rows(screen).getChildAt(track).createContextMenu(menu);
		return menu;
	}

	/**
	 * The titles of a context menu's entries of groups 11 and up (the downloads and the replay)
	 */
	static String entries(Menu menu) {
		List<String> titles = new ArrayList<>();
		// Groups up to 10 are skipped, so only the download, cancel, delete and replay entries are
		// compared.
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() > 10) titles.add(menu.getItem(i).getTitle().toString());
		return titles.toString();
	}

	void choose(Menu menu, String title) {
		// Selects every entry with that title. A title that is not found selects nothing, and only
		// the pump runs.
		for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle().toString())) assertTrue(screen.onContextItemSelected(menu.getItem(i)));
		host.pump();
	}

	/**
	 * The values of an extra in the broadcasts heard with that action
	 */
	List<String> heard(String action, String extra) {
		List<String> values = new ArrayList<>();
		// Gives one value per matching broadcast in arrival order, with null where the extra is
		// missing.
		for (Intent intent : heard) if (intent.getAction().equals(action)) values.add(intent.getStringExtra(extra));
		return values;
	}

	@Test
	public void bindingMergesTheScreensCacheFileIntoTheSharedOne() throws Exception {
		AudioCacheMap own = new AudioCacheMap(null);
		// Track 0's progress of 1234 exists only in the screen's own cache file.
		own.setProgress(uri(0), 1234);
		AudioCacheSaver.write(app, "Audio508196_cache.dat", own);
		launch();
		// The merge ends when the screen's own file is gone.
		host.until(() -> !app.getFileStreamPath("Audio508196_cache.dat").exists(), "the merged file to go");
		// After the merge the service works on the shared file, which then holds the 1234.
		assertEquals("audio_cache.dat", cache().currentFilename);
		assertEquals(1234, cache().getItem(uri(0)).progress);
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheOnce() throws Exception {
		launch();
		select(12, 0);
		host.until(() -> status(0) == CacheItem.Status.DOWNLOADED, "the download");
		String path = cache().getPath(uri(0));
		// Named after the URI's last segment inside the cache directory.
		assertEquals(new File(cache().cache.getDirectory(), "song.mp3").getPath(), path);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		// Each status change is broadcast once, in order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", heard(AC + "broadcast.STATUS_CHANGE", X + "STATUS").toString());
		// A second request for a downloaded track is answered from the cache with
		// ALREADY_IN_CACHE, and no new request is made, so hits stays at 1.
		select(12, 0);
		host.until(() -> !heard(AC + "broadcast.ALREADY_IN_CACHE", X + "TO_PATH").isEmpty(), "ALREADY_IN_CACHE");
		assertEquals(1, hits.get());
		// The service has left the foreground, since nothing is downloading.
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
		launch();
		// saveCache starts AudioCacheSaver. Its onHandleIntent is run directly on this thread
		// instead of through pump, so the file is written before the change below.
		cache().saveCache("audio_cache.dat");
		// The saver writes the file; its SAVED waits on the main looper while the cache changes.
		host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		// This change comes after the file was written, so only a later save can hold it.
		cache().setStatus(uri(0), CacheItem.Status.READY);
		host.pump();
		// ONLY_IF_CHANGED must still save, since READY is not in the file yet.
		app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
		// Two SAVED broadcasts are expected, one from the first save and one from this one.
		host.until(() -> heard(AC + "broadcast.SAVED", X + "FILENAME").size() == 2, "the second save");
		assertEquals(CacheItem.Status.READY, AudioCacheLoader.read(app, "audio_cache.dat").getStatus(uri(0)));
	}

	@Test
	public void longPressOffersDownloadThenDeleteAndCancelWhileItRuns() throws Exception {
		launch();
		// A track that is not cached offers both download entries.
		assertEquals("[Download and play, Download]", entries(longPress(0)));
		choose(longPress(0), "Download");
		host.until(() -> status(0) == CacheItem.Status.DOWNLOADED, "the download");
		// A downloaded track offers only deletion.
		assertEquals("[Delete download]", entries(longPress(0)));
		choose(longPress(1), "Download");
		// slow.mp3 stalls at half its body, so it stays DOWNLOADING until release opens.
		host.until(() -> status(1) == CacheItem.Status.DOWNLOADING, "the download to start");
		assertEquals("[Cancel download]", entries(longPress(1)));
		choose(longPress(1), "Cancel download");
		// Lets the stalled handler finish so that the cancelled transfer's connection ends.
		release.countDown();
		host.until(() -> status(1) == CacheItem.Status.CANCELLED, "CANCELLED");
		// Read before deleting, since deleting resets the entry.
		String path = cache().getPath(uri(0));
		choose(longPress(0), "Delete download");
		host.until(() -> !new File(path).exists(), "the deletion");
	}

	@Test
	public void remoteTrackStreamsAndDownloadAndPlayPlaysItFromItsFile() throws Exception {
		// Every source reports a 3000 ms duration and no preparation delay, so the shadow player
		// can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		launch();
		AudioService player = host.service(AudioService.class);
		// Group 14 plays track 1 straight from the server, as a stream.
		select(14, 1);
		host.until(player::isPlaying, "the stream");
		assertTrue(player.isStreaming());
		// Group 11 downloads the same track and then plays it from the finished file.
		select(11, 1);
		release.countDown();
		host.until(() -> status(1) == CacheItem.Status.DOWNLOADED && player.isPlaying() && !player.isStreaming(), "the file to play");
		// Still at track 1, so switching to the file kept the playlist position.
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache().getPath(uri(1))).toPath()));
	}

	@Test
	public void cancelEndsARunningDownloadWithoutAFile() throws Exception {
		launch();
		select(12, 1);
		NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the notification shows progress above 0, so the cancel hits a download that
		// has already written part of the file.
		host.until(() -> {
			Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return status(1) == CacheItem.Status.DOWNLOADING && n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		}, "the download's progress");
		select(13, 1);
		// Unblocks the server so that the aborted transfer's connection closes.
		release.countDown();
		host.until(() -> status(1) == CacheItem.Status.CANCELLED, "CANCELLED");
		// The cache directory is empty, so no partial file is left behind.
		assertEquals(0, new File(cache().cache.getDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
		launch();
		select(12, 0);
		host.until(() -> status(0) == CacheItem.Status.DOWNLOADED, "the download");
		String path = cache().getPath(uri(0));
		select(19, 0);
		// Waits for the DELETED broadcast that carries this file's path.
		host.until(() -> heard(AC + "broadcast.DELETED", X + "TO_PATH").contains(path), "DELETED");
		assertFalse(new File(path).exists());
		// READY rather than NONE: the entry stays, with its download undone.
		assertEquals(CacheItem.Status.READY, status(0));
	}

	@Test
	public void htmlAndHttpErrorsEndInErrorWithoutAFile() throws Exception {
		launch();
		// Track 2, page.mp3, answers with text/html, and track 3, gone.mp3, answers 404.
		select(12, 2);
		select(12, 3);
		host.until(() -> status(2) == CacheItem.Status.ERROR && status(3) == CacheItem.Status.ERROR, "the errors");
		List<String> messages = heard(AC + "broadcast.ERROR", X + "ERROR_MESSAGE");
		// Removes only the first ERROR broadcast that carries no message, since List.remove drops
		// a single occurrence.
		messages.remove(null);
		// Expects the HTML error first and the HTTP error second, in the order they were
		// requested.
		assertEquals("[Unacceptable type text/html of " + uri(2) + ", HTTP 404 Not Found]", messages.toString());
		assertEquals(0, new File(cache().cache.getDirectory()).list().length);
	}

	@Test
	public void theCacheOutlivesTheServiceInItsFileAndDownloadsReachTheirOwnFile() throws Exception {
		launch();
		select(12, 1);
		host.until(() -> status(1) == CacheItem.Status.DOWNLOADING, "the download to start");
		// Saving while the download runs writes its DOWNLOADING status into the file.
		app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "audio_cache.dat"));
		host.until(() -> !heard(AC + "broadcast.SAVED", X + "FILENAME").isEmpty(), "SAVED");
		assertEquals(CacheItem.Status.DOWNLOADING, AudioCacheLoader.read(app, "audio_cache.dat").getStatus(uri(1)));
		// The service moves on to another file while the download runs.
		cache().unloadCache("audio_cache.dat");
		cache().switchCache("other.dat", false);
		release.countDown();
		// DOWNLOADED still arrives, even though the current cache is other.dat.
		host.until(() -> !heard(AC + "broadcast.DOWNLOADED", X + "TO_PATH").isEmpty(), "the download");
		app.startService(new Intent(AC + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "audio_cache.dat"));
		// LOAD_CACHE reads the file back, and getCache returns it once it is loaded.
		host.until(() -> AudioCacheService.getCache("audio_cache.dat") != null, "LOADED");
		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		// The finished download was recorded in audio_cache.dat, the cache it started in.
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri(1)));
		assertArrayEquals(SONG, Files.readAllBytes(new File(loaded.getPath(uri(1))).toPath()));
		// other.dat, the current cache, never gets an entry for the track.
		assertFalse(cache().hasItem(uri(1)));
	}

	@Test
	public void syncResetsADownloadWhoseFileIsGone() throws Exception {
		// Marks external storage as mounted before the cache directory is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheMap saved = new AudioCacheMap(null);
		// Only song.mp3 is written to disk. slow.mp3's entry points at a path with no file.
		File kept = new File(saved.getDirectory(), "song.mp3");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), SONG);
		saved.setPath(uri(0), kept.getPath());
		saved.setPath(uri(1), new File(saved.getDirectory(), "slow.mp3").getPath());
		saved.setStatus(uri(0), CacheItem.Status.DOWNLOADED);
		// Both entries claim DOWNLOADED, but only track 0's file exists.
		saved.setStatus(uri(1), CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.write(app, "audio_cache.dat", saved);
		launch();
		// Waits for the first save, so the lifecycle below starts from a settled playlist.
		host.until(() -> Audio508196_PlaylistManager.readStatus(screen) == PlaylistManagerStatus.SAVED, "the playlist saved");
		Playlist before = playlist();
		// The user leaves the screen and comes back: the sync runs again, now on the loaded
		// playlist, and the screen reloads its playlist (waited for, so no load outlives the test).
		host.controller.pause().stop().restart().resume();
		// Track 1, whose file is missing, is reset to NONE.
		host.until(() -> status(1) == CacheItem.Status.NONE && playlist() != before
				&& Audio508196_PlaylistManager.readStatus(screen) == PlaylistManagerStatus.SAVED, "the sync and the reload");
		// Track 0, whose file exists, keeps DOWNLOADED and is marked merged.
		assertEquals(CacheItem.Status.DOWNLOADED, status(0));
		assertTrue(cache().getItem(uri(0)).merged);
	}

	@Test
	public void containsNeedsADownloadAndMergingTakesTheNewerEntriesButKeepsDownloads() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The callback records each deleted download's key together with its result.
		AudioCacheMap mine = new AudioCacheMap((key, path, result) -> deleted.add(key + " " + result));
		mine.setProgress("a", 5);
		assertTrue(mine.hasEntry("a"));
		// An entry that holds only progress has no download, so contains is false.
		assertFalse(mine.contains("a"));
		File old = new File(app.getFilesDir(), "b.mp3");
		assertTrue(old.createNewFile());
		mine.setPath("b", old.getPath());
		mine.setPath("c", "/c.mp3");
		// Contained because b's path names a file that exists.
		assertTrue(mine.contains("b"));
		AudioCacheMap theirs = new AudioCacheMap(null);
		theirs.setStatus("a", CacheItem.Status.READY);
		theirs.setPath("b", "/b.mp3");
		theirs.setStatus("c", CacheItem.Status.QUEUED);
		theirs.setProgress("d", 1);
		// After the merge, theirs decides a's status and b's path. c keeps mine's path, because
		// theirs gives c only a status. d is new and is added.
		mine.mergeFrom(theirs);
		// Replacing b's path deletes the old file asynchronously, so the test waits for the
		// callback.
		host.until(() -> !deleted.isEmpty(), "the replaced download's deletion");
		assertEquals("[b true]", deleted.toString());
		assertFalse(old.exists());
		assertEquals(CacheItem.Status.READY, mine.getStatus("a"));
		assertEquals("/b.mp3", mine.getPath("b"));
		assertEquals("/c.mp3", mine.getPath("c"));
		assertTrue(mine.hasEntry("d"));
	}

	@Test
	public void downloaderLeavesNoFileWhenTheAnswerBreaksOffOrTheTargetExists() throws Exception {
		// cut.mp3 gets a response that breaks off, while taken.mp3 already holds one byte.
		File cut = new File(app.getFilesDir(), "cut.mp3"), taken = new File(app.getFilesDir(), "taken.mp3");
		Files.write(taken.toPath(), new byte[] {1});
		for (File to : new File[] {cut, taken}) {
			// Both requests fetch cut.mp3, and only the target path differs.
			app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri(4)).putExtra(X + "TO_PATH", to.getPath()));
		}
		host.until(() -> heard("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR", X + "TO_PATH").size() == 2, "two errors");
		// Neither the target nor its .part file survives the break.
		assertFalse(cut.exists() || new File(cut.getPath() + ".part").exists());
		// The existing target keeps its single byte.
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(taken.toPath()));
		// The second error, for the taken target, reports that the path exists.
		assertEquals(taken.getPath() + " exists", heard("com.renveria.alanwalkernewalbum.FileDownloader.broadcast.ERROR", X + "ERROR_MESSAGE").get(1));
	}
}
