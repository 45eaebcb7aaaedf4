/*
 * Checks Playlist.advance and previous on a three-track list. Each returns the index it moves to,
 * or -1 when there is none. MANUAL acts as the next button and AUTOMATIC as a track's end.
 */
package com.renveria.alanwalkernewalbum;

import static org.junit.Assert.assertEquals;

import com.renveria.alanwalkernewalbum.Playlist.Advance;
import com.renveria.alanwalkernewalbum.Playlist.RepeatMode;

import java.util.Arrays;

import org.junit.Test;

/**
 * The play order rules that playback rests on: advance and previous in each mode
 */
public class PlaylistRulesTest {

	private static Playlist playlist(RepeatMode repeatMode, int current) {
		String[] three = {"a", "b", "c"};
		// addTracks takes four arrays of equal length, here three tracks of type ASSET.
		Playlist p = new Playlist.PlaylistExpander("id", "name").addTracks(three, three, three, new String[]{"ASSET", "ASSET", "ASSET"}).build();
		p.repeatMode = repeatMode;
		p.setCurrentIndex(current);
		return p;
	}

	@Test
	public void offStopsAtEitherEnd() {
		Playlist p = playlist(RepeatMode.OFF, -1);
		assertEquals(0, p.advance(Advance.MANUAL));
		// At index 0, previous returns -1 and leaves the current index at 0, as the next assertion
		// shows.
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertEquals(-1, p.advance(Advance.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(1, p.previous());
	}

	@Test
	public void oneTrackRepeatsAtTheEndOfATrackButNextMovesOn() {
		Playlist p = playlist(RepeatMode.ONE_TRACK, 1);
		assertEquals(1, p.advance(Advance.AUTOMATIC));
		assertEquals(2, p.advance(Advance.MANUAL));
		assertEquals(-1, p.advance(Advance.MANUAL));
	}

	@Test
	public void allTracksWrapsBothWays() {
		Playlist p = playlist(RepeatMode.ALL_TRACKS, 2);
		assertEquals(0, p.advance(Advance.AUTOMATIC));
		assertEquals(2, p.previous());
	}

	@Test
	public void shuffleFollowsItsOrderOnceARound() {
		Playlist p = playlist(RepeatMode.OFF, -1);
		p.mode = Playlist.PlaylistMode.SHUFFLE;
		// A fixed order makes every step known: advancing from -1 walks 2, 0, 1 and then returns
		// -1; previous from 1 returns 0, the entry before it in the order; under ALL_TRACKS,
		// advancing from 1 wraps to 2, the order's first entry.
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		assertEquals(2, p.advance(Advance.AUTOMATIC));
		assertEquals(0, p.advance(Advance.AUTOMATIC));
		assertEquals(1, p.advance(Advance.AUTOMATIC));
		assertEquals(-1, p.advance(Advance.AUTOMATIC));
		assertEquals(0, p.previous());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		assertEquals(2, p.advance(Advance.AUTOMATIC));
	}
}
