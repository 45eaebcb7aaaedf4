/*
 * Checks sharing. The options entry sends the playing track's title as plain-text ACTION_SEND, the
 * context entry in group 4 shares that row's track, and with no current track a fixed colour text
 * is sent. Going to the current track scrolls a 60-row list until the playing row is laid out.
 * sharedText takes the next started activity and checks its action and type before returning the
 * text.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	static String sharedText(Audio508196 activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareWhileATrackPlaysSendsItsTitle() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Host host = new Host();
		Audio508196 activity = host.launch(null);
		Host.rows(activity).getChildAt(1).performClick();
		host.pump();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The shared text is the title of the track that row 1 started.
		assertEquals("Listening to Second Tone", sharedText(activity));
	}

	@Test
	public void contextMenuSharesThatRowsTrack() throws Exception {
		Audio508196 activity = new Host().launch(null);
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(4);
		activity.onContextItemSelected(item);
		assertEquals("Listening to Third Tone", sharedText(activity));
	}

	@Test
	public void shareWithNothingCurrentSendsTheThemeColour() throws Exception {
		Audio508196 activity = new Host().launch(null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// With no current track, the shared text uses the colour string asserted here instead of a
		// title.
		assertEquals("Listening to #1565C0", sharedText(activity));
	}

	@Test
	public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Sixty tracks, so that row 59 lies beyond the laid-out rows once the list is scrolled to
		// the top.
		AudioItem[] tracks = new AudioItem[60];
		for (int i = 0; i < tracks.length; i++) tracks[i] = PlaylistManagerTest.track("tone1.wav", "Tone " + i, AudioItem.ItemType.ASSET);
		PlaylistManagerTest.savePlaylist(RuntimeEnvironment.getApplication(), 0, tracks);
		Host host = new Host();
		Audio508196 activity = host.launch(null);
		host.until(() -> AlbumScreenTest.rowTitles(activity).startsWith("Tone 0, "), "the saved playlist");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Before anything plays, the entry only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// Group 14 is the play entry, so row 59 becomes the current track.
		TrackInfoTest.select(host, activity, 14, 59);
		assertTrue(host.service(AudioService.class).isPlaying());
		Host.rows(activity).scrollToPosition(0);
		// No view holder means the row is not laid out; after the go-to entry it must be.
		assertNull(Host.rows(activity).findViewHolderForAdapterPosition(59));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertNotNull(Host.rows(activity).findViewHolderForAdapterPosition(59));
	}
}
