/*
 * Tests the playlist manager service, which saves and loads the album screen's playlist file and
 * expands the album's tracks. A saved file younger than a day replaces the listed tracks, and the
 * repeat mode comes from the screen's preferences. Refresh restores the album's own tracks, and
 * stopping the screen saves the playlist. The manager reports loads and errors by local
 * broadcasts. savePlaylist writes a file in the manager's format with a chosen age, loadFile reads
 * it back, and listen collects the broadcasts so tests can count them.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts are this prefix followed by names such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	static final String PREFIX = "com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by listen's receiver in arrival order, so index 0 is the first broadcast.
	 */
	final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * Writes the screen's playlist file as the manager does, written ageMillis ago
	 */
	static void savePlaylist(Context context, long ageMillis, AudioItem... tracks) throws Exception {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio508196/playlist_948561_806347_508196", null);
		// The owner class makes the file read back as this screen's playlist, as
		// playlistFileKeepsTracksModesAndCurrentTrack checks.
		builder.ownerClassName = Audio508196.class.getName();
		builder.tracks = new ArrayList<>(Arrays.asList(tracks));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serialises with the same loader the manager uses, then parses the output as JSON so that
		// its timestamp can be overwritten.
		new Playlist.PlaylistLoader(builder.build()).write(new DataOutputStream(bytes));
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// Backdates the file; for example, an ageMillis of 2 * 86400000 makes it two days old,
		// which is past the one-day limit.
		json.put("timestamp", System.currentTimeMillis() - ageMillis);
		// Mode 0 is Context.MODE_PRIVATE, so any earlier file is replaced.
		try (FileOutputStream out = context.openFileOutput("Audio508196_playlist.json", 0)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	static AudioItem track(String uri, String title, AudioItem.ItemType type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = title;
		// The description repeats the title, so two tracks built from the same arguments compare
		// equal after a round trip.
		builder.description = title;
		builder.type = type;
		return builder.build();
	}

	Playlist loadFile() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Audio508196_playlist.json");
		// Builds the playlist from the loader's read state and the application context.
		return new Playlist(loader, app);
	}

	Playlist.PlaylistMode savedMode() {
		try {
			return loadFile().mode;
		} catch (Exception e) {
			// Returns null instead of throwing while the file can't be read, so a polling
			// condition is simply false until a save lands.
			return null;
		}
	}

	void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
		// The filter carries CATEGORY_DEFAULT so that broadcasts sent with that category still
		// match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void savedPlaylistIsListedWithTheSavedModesAndRefreshRestoresTheAlbum() throws Exception {
		savePlaylist(app, 0, track("tone2.wav", "Saved Second", AudioItem.ItemType.ASSET), track("tone1.wav", "Saved First", AudioItem.ItemType.ASSET));
		// Stored before launch, so the screen must pick it up and check the matching menu item.
		app.getSharedPreferences("com.renveria.alanwalkernewalbum.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		Host host = new Host();
		Audio508196 activity = host.launch(null);
		host.until(() -> AlbumScreenTest.rowTitles(activity).equals("Saved Second, Saved First"), "the saved playlist");
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called by hand so that the checked states reflect the modes before they are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the refresh runs, its action view is a progress bar; it is cleared once the
		// album's tracks are listed.
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		host.until(() -> AlbumScreenTest.rowTitles(activity).equals("First Tone, Second Tone, Third Tone"), "the album's tracks");
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// Waits for SAVED before reading the file, so the read sees the album rather than the
		// earlier save.
		host.until(() -> Audio508196_PlaylistManager.readStatus(app) == PlaylistManagerStatus.SAVED, "the saved file");
		assertEquals("Third Tone", loadFile().getItem(2).title);
	}

	@Test
	public void playlistFileOlderThanADayIsNotListed() throws Exception {
		// Two days old is past the limit, so the launch lists the album's three tracks instead of
		// the file's single track.
		savePlaylist(app, 2 * 86400000L, track("tone2.wav", "Old", AudioItem.ItemType.ASSET));
		Host host = new Host();
		Audio508196 activity = host.launch(null);
		host.until(() -> AlbumScreenTest.rowTitles(activity).equals("First Tone, Second Tone, Third Tone"), "the album's tracks");
	}

	@Test
	public void stoppedScreenSavesItsPlaylistWithTheModesTheUserSet() throws Exception {
		savePlaylist(app, 0, track("tone3.wav", "Saved Third", AudioItem.ItemType.ASSET));
		Host host = new Host();
		Audio508196 activity = host.launch(null);
		host.until(() -> AlbumScreenTest.rowTitles(activity).equals("Saved Third"), "the saved playlist");
		host.until(() -> Audio508196_PlaylistManager.readStatus(app) == PlaylistManagerStatus.SAVED, "the save after loading");
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on));
		// Shuffle is chosen first, and pausing then stopping the screen triggers the save that
		// must carry it.
		host.controller.pause().stop();
		host.until(() -> savedMode() == Playlist.PlaylistMode.SHUFFLE, "the save on stop");
		assertEquals("Saved Third", loadFile().getItem(0).title);
	}

	@Test
	public void loadWithoutAFilenameIsAnErrorAndAZeroAgeLimitAcceptsAnOldFile() throws Exception {
		Host host = new Host();
		listen();
		// The LOAD intent has no filename extra; it is passed straight to onStartCommand with
		// start id 1 and must end in one ERROR broadcast with status ERROR_LOADING.
		host.service(Audio508196_PlaylistManager.class).onStartCommand(new Intent(PREFIX + "action.LOAD", null, app, Audio508196_PlaylistManager.class), 0, 1);
		host.until(() -> broadcasts.size() == 1, "the error");
		assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.STATUS"));

		savePlaylist(app, 30 * 86400000L, track("tone1.wav", "Old", AudioItem.ItemType.ASSET));
		// The file is thirty days old, yet the intent from createLoadIntent must load it and
		// broadcast PLAYLIST_LOADED as the second broadcast.
		app.startService(Audio508196_PlaylistManager.createLoadIntent(app, "Audio508196_playlist.json"));
		host.until(() -> broadcasts.size() == 2, "the load");
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
		assertEquals("Old", Audio508196_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	@Test
	public void cancelDuringAnExpansionEndsItCancelled() throws Exception {
		Audio508196_PlaylistManager manager = new Host().service(Audio508196_PlaylistManager.class);
		listen();
		// A current playlist is set first; CANCEL is then sent before EXPAND, and onHandleIntent
		// runs on the test thread, so the status can be read as soon as it returns.
		Audio508196_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", null).build());
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		Intent expand = new Intent(PREFIX + "action.EXPAND");
		expand.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508196_track_files);
		manager.onHandleIntent(expand);
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio508196_PlaylistManager.readStatus(manager));
	}

	@Test
	public void playlistFileKeepsTracksModesAndCurrentTrack() throws Exception {
		// A remote track with an artist, so that a field beyond title and URI must also survive
		// the round trip.
		AudioItem remote = track("http://127.0.0.1/a.mp3", "Remote", AudioItem.ItemType.REMOTE);
		remote.artist = "Artist";
		savePlaylist(app, 0, track("tone1.wav", "One", AudioItem.ItemType.ASSET), remote);
		Playlist p = loadFile();
		p.mode = Playlist.PlaylistMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Shuffling fills shuffleOrder, which must be read back in the same order.
		p.shuffle();
		p.setCurrentIndex(1);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio508196_playlist.json", 0))) {
			new Playlist.PlaylistLoader(p).write(out);
		}
		Playlist read = loadFile();
		assertEquals(p.tracks, read.tracks);
		assertEquals(p.shuffleOrder, read.shuffleOrder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
		assertEquals(1, read.getCurrentIndex());
		assertEquals(Audio508196.class.getName(), read.ownerClassName);
		assertNotNull(read.id);
	}
}
