package com.renveria.alanwalkernewalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// STUB for the base build: replaced whole by the playback work (issue 3).
public class AudioService extends Service {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }
	public int playbackStartIndex;
	private Playlist playlist;
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
	public Playlist getPlaylist() { return playlist; }
	public void setPlaylist(Playlist p) { playlist = p; }
	public void setResumeOnStart(boolean b) { }
	public PlayerState getPlayerState() { return PlayerState.Stopped; }
	public boolean hasTrack() { return false; }
	public AudioItem getCurrentItem() { return null; }
	public String getCurrentTitle() { return getString(R.string.no_track); }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isPreparing() { return false; }
	public boolean isStreaming() { return false; }
	public void seek(int ms) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode m) { }
	public Playlist.PlaylistMode getPlaylistMode() { return Playlist.PlaylistMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.renveria.alanwalkernewalbum.audio.action.PLAY"; }
	public String getPauseAction() { return "com.renveria.alanwalkernewalbum.audio.action.PAUSE"; }
	public String getStopAction() { return "com.renveria.alanwalkernewalbum.audio.action.STOP"; }
	public String getNextAction() { return "com.renveria.alanwalkernewalbum.audio.action.NEXT"; }
	public String getPrevAction() { return "com.renveria.alanwalkernewalbum.audio.action.PREV"; }
	public static void onPlaylistLoaded(Playlist p) { }
	public static void onPlaylistExpanded(Playlist p) { }
}
