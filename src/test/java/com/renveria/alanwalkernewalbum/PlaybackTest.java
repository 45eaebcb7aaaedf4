/*
 * Drives the album screen and its AudioService under Robolectric. It checks that row taps,
 * buttons, menu and context entries, seeking, repeat and shuffle move the service's state and
 * current index, and that the screen's title, times and play/pause views follow. Every helper acts
 * on the activity and then calls host.pump(), and playFor moves the main looper's clock on, so
 * each assertion sees the state after its step. Every track reports 3000 ms, so a 3100 ms wait
 * passes one track's end and leaves the clock 100 ms into the next track.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renveria.alanwalkernewalbum.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Playback from the album screen; every track lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private Host host;
	private Audio508196 activity;
	/**
	 * Read once after launch; theLaunchingIntentsTrackPlays builds its own host and reads that
	 * host's service directly instead of this field.
	 */
	private AudioService service;

	@Before
	public void launch() throws Exception {
		// Set before the launch so that every source the player opens reports a 3000 ms duration
		// and no preparation delay, which the 0:03 total and all the waits below depend on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new Host();
		activity = host.launch(null);
		service = host.service(AudioService.class);
	}

	private String text(int id) {
		// The id must name a TextView, or the cast fails.
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void tapRow(int index) {
		// The index is the row's child position in the list, which matches the track index for the
		// rows visible at launch.
		Host.rows(activity).getChildAt(index).performClick();
		host.pump();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.pump();
	}

	private void context(int group, int index) {
		// The item id is the row index and the group picks the entry; the assertions below show 14
		// plays, 16 pauses, 15 resumes, 18 restarts from 0 and 17 stops.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.pump();
	}

	private void playFor(long ms) {
		// Idling for a duration runs every task scheduled within that time, which is how simulated
		// playback time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	/**
	 * The state and the index of the service's current track
	 */
	private String playing() {
		// Joins the state's name with the index, for example "Playing 1" or "Stopped 2".
		return service.getPlayerState() + " " + service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappingTheSecondRowPlaysItWithItsTitleAndLength() {
		tapRow(1);
		assertEquals("Playing 1", playing());
		assertEquals("Second Tone", text(R.id.track_title));
		// The 3000 ms duration is shown as minutes and seconds.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theLaunchingIntentsTrackPlays() throws Exception {
		host = new Host();
		// Relaunches with the AutoPlayTrack extra; index 2 is the third row, so no tap is needed
		// for playback to start.
		activity = host.launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Playing", host.service(AudioService.class).getPlayerState().name());
		assertEquals("Third Tone", text(R.id.track_title));
	}

	@Test
	public void playResumesWherePauseStopped() {
		tapRow(1);
		playFor(1000);
		click(R.id.pause);
		// Position when paused; resuming must continue from it within 100 ms, not restart at 0.
		int paused = service.getPosition();
		playFor(500);
		// Half a second into the pause the elapsed time is hidden; it must be visible again once
		// play resumes.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		playFor(1000);
		click(R.id.play);
		assertEquals("Playing 1", playing());
		assertEquals(paused, service.getPosition(), 100);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void nextPreviousAndSeekMoveThePlayback() {
		tapRow(0);
		click(R.id.next);
		assertEquals("Playing 1", playing());
		assertEquals("Second Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Playing 0", playing());
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag to 2000 ms would, so the
		// service seeks and the elapsed time reads 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.pump();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		tapRow(2);
		// With repeat off, 3100 ms passes the end of the last track, so playback stops and the
		// index stays 2.
		playFor(3100);
		assertEquals("Stopped 2", playing());
		// The first tap sets repeat of the current song, so track 2 starts over at its end instead
		// of stopping.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		tapRow(2);
		playFor(3100);
		assertEquals("Playing 2", playing());
		// The second tap changes the mode so that the end of track 2 wraps to track 0; 3000 ms
		// after the clock sat 100 ms into the repeat reaches that end.
		click(R.id.indicator_repeat);
		playFor(3000);
		assertEquals("Playing 0", playing());
		assertEquals("First Tone", text(R.id.track_title));
	}

	@Test
	public void shufflePlaysEachTrackOnceInTheShuffledOrder() {
		click(R.id.indicator_shuffle);
		// Read after shuffle is on, because the test taps and expects rows in this order rather
		// than in list order.
		List<Integer> order = service.getPlaylist().shuffleOrder;
		tapRow(order.get(0));
		playFor(3100);
		assertEquals("Playing " + order.get(1), playing());
		playFor(3000);
		assertEquals("Playing " + order.get(2), playing());
		playFor(3000);
		// After the third entry of the order ends, playback stops on it, so each track plays once.
		assertEquals("Stopped " + order.get(2), playing());
	}

	@Test
	public void stopFromTheMenuResetsTheBar() {
		tapRow(1);
		playFor(2000);
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.pump();
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void contextEntriesPlayPauseReplayAndStop() {
		context(14, 1);
		assertEquals("Playing 1", playing());
		playFor(1000);
		context(16, 1);
		assertEquals("Paused 1", playing());
		context(15, 1);
		assertEquals("Playing 1", playing());
		assertEquals(1000, service.getPosition(), 100);
		context(18, 1);
		assertEquals(0, service.getPosition(), 100);
		assertEquals("0:00", text(R.id.time_current));
		context(17, 1);
		assertEquals("Stopped 1", playing());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() {
		// Pointing the playlist at a folder named missing makes opening the first track fail; the
		// error replaces the title and the state stays Stopped.
		service.getPlaylist().folder = "missing";
		tapRow(0);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals("Unable to play First Tone", text(R.id.track_title));
	}

	/**
	 * Starts the third track as a start without the screen does: the service has no playlist and
	 * is handed the intent that loads the screen's playlist file
	 */
	private void startWithoutThePlaylist() {
		// Clears the service's playlist so that it has to use the load intent to play.
		service.setPlaylist(null);
		Intent intent = new Intent(service.getPlayAction(), null, activity, AudioService.class);
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.TRACK_INDEX", 2);
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_ID", Audio508196.class.getName());
		Intent load = Audio508196_PlaylistManager.createLoadIntent(activity, "Audio508196_playlist.json");
		// Wrapped as a service PendingIntent so the service can send the load itself once it finds
		// that it has no playlist.
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0));
		activity.startService(intent);
	}

	@Test
	public void aStartWithoutThePlaylistLoadsItThenPlays() throws Exception {
		// Writes the current playlist to the file first so that the load intent finds it.
		try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("Audio508196_playlist.json", 0))) {
			new Playlist.PlaylistLoader(service.getPlaylist()).write(out);
		}
		startWithoutThePlaylist();
		// Waits on the condition, since loading and starting happen after startService returns.
		host.until(service::isPlaying, "the loaded playlist to play");
		assertEquals("Third Tone", service.getCurrentTitle());
	}

	@Test
	public void aStartWithoutThePlaylistFilePlaysTheScreensExpansion() {
		// No file is written here, so the service can only play the third track after the screen's
		// playlist is expanded.
		startWithoutThePlaylist();
		host.until(service::isPlaying, "the expanded playlist to play");
		assertEquals("Third Tone", service.getCurrentTitle());
	}
}
