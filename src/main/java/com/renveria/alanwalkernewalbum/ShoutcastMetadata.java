package com.renveria.alanwalkernewalbum;

// STUB for the base build: replaced whole by the track info work (issue 6).
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
	public int onlineState, currentListeners, listenerLimit, peakListeners, maxListeners, bitrate;
	public String getDescription() { return ""; }
	public static ShoutcastMetadata empty() { return EMPTY; }
}
