/*
 * Holds one immutable snapshot of a stream's listener counts, bitrate and song title. The track
 * info tasks either build one from file tags or hand back the shared empty instance.
 */
package com.renveria.alanwalkernewalbum;

/**
 * A live stream's SHOUTcast status, as its server's /7.html page gives it, or the tags that a
 * file carries in the same form. The fields are final, so the one shared empty instance cannot
 * be changed by its users.
 */
public class ShoutcastMetadata {

	/**
	 * The one instance with nothing to show: the track info screen compares with it by identity.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	/** Stream status: nonzero while the server has a source */
	public final int onlineState;
	/**
	 * Listeners connected when the status was read.
	 */
	public final int currentListeners;
	/** Most listeners the server takes at once */
	public final int listenerLimit;
	public final int peakListeners;
	/** Unique listeners */
	public final int maxListeners;
	/** Bitrate in kbps */
	public final int bitrate;
	private final String description;

	public ShoutcastMetadata(int onlineState, int currentListeners, int listenerLimit, int peakListeners, int maxListeners, int bitrate, String description) {
		this.onlineState = onlineState;
		this.currentListeners = currentListeners;
		this.listenerLimit = listenerLimit;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// Turns null into "", so callers of getDescription never have to check for null.
		this.description = description != null ? description : "";
	}

	/**
	 * Returns the song title, or "" when there is none
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the shared metadata with nothing to show
	 */
	public static ShoutcastMetadata empty() {
		// Returns the same object on every call, so callers can test for empty with == rather than
		// comparing fields.
		return EMPTY;
	}
}
