/*
 * Owns one MediaPlayer at a time and drives it through the playlist's current index.
 * onStartCommand dispatches PLAY, PAUSE, STOP, NEXT and PREV. play and startTrack choose a data
 * source (an asset, a local file, a cached download or a stream), prepareAsync leads to
 * onPrepared, and onCompletion asks the playlist for the next track. Every state change goes
 * through setState, which copies the state to the playlist and broadcasts it. A PLAY for a
 * playlist not yet held is parked in pendingPlaylistId and pendingIndex, and onPlaylistLoaded
 * completes it on the main thread.
 */
package com.renveria.alanwalkernewalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renveria.alanwalkernewalbum.Playlist.PlaylistMode;
import com.renveria.alanwalkernewalbum.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. The screen binds to it and sends it PLAY, PAUSE,
 * STOP, NEXT and PREV; it reports through local broadcasts that the screen's
 * AudioServiceReceiver handles.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * The running service, which the playlist manager's static calls reach from its worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Index a PLAY starts at when it names no playable track.
	 */
	public int playbackStartIndex;

	private Playlist playlist;
	private boolean resumeOnStart;
	/**
	 * Starts as Stopped, and only setState changes it afterwards.
	 */
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Null whenever state is Stopped. Methods that read the player check for Playing or Paused
	 * first, because those states imply a prepared player.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True only for a remote track without a cached file. stop and every startTrack reset it.
	 */
	private boolean streaming;
	/**
	 * Set by each PLAY and sent with every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * A PLAY that waits for its playlist to be loaded: the owner class name and the track index.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 lets play fall back to the current index or to playbackStartIndex.
	 */
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;
	/**
	 * Bound to the main looper, so onPlaylistLoaded's work runs on the thread that uses the player
	 * and these fields.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Published so the static onPlaylistLoaded can reach this service.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points here, so a newer instance that already took its place
		// is kept.
		if (instance == this) instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// getPlayAction returns a constant, so a null action matches no branch and only
		// START_NOT_STICKY is returned.
		if (getPlayAction().equals(action)) {
			// Read before the playlist check, so a PLAY that has to wait still reports its player
			// type later.
			playerType = intent.getIntExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", 0);
			int index = intent.getIntExtra("com.renveria.alanwalkernewalbum.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_ID");
			// A start without the screen: the playlist is loaded first, then played from
			// onPlaylistLoaded.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerClassName))) {
				PendingIntent loadIntent = intent.getParcelableExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_LOAD_INTENT");
				// Without a load intent the PLAY is dropped, and nothing waits.
				if (loadIntent != null) {
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					String title = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.TITLE");
					// The title is shown at once, before any track exists.
					if (title != null) broadcastNowPlayingText(title);
					try {
						// The wait is recorded before sending, so onPlaylistLoaded finds it when
						// the load arrives.
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled load intent ends the wait, so no later load starts playback.
						// pendingIndex is left as is, and the next wait overwrites it.
						pendingPlaylistId = null;
					}
				}
			} else {
				// With the same playlist, or no PLAYLIST_ID at all, playback starts at once from
				// the playlist already held.
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// PAUSE is ignored unless a track is playing. A track that is still Preparing is not
			// paused and starts in onPrepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// When advance or previous returns -1, nothing changes and the current track goes on.
			if (playlist != null && playlist.advance(Playlist.Advance.MANUAL) != -1) startTrack();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous() != -1) startTrack();
		}
		// START_NOT_STICKY means that if the process is killed, the system does not restart the
		// service on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Hands a loaded playlist to a PLAY that waits for it. Called from the playlist manager's
	 * worker thread.
	 *
	 * @param playlist The loaded playlist
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// The volatile field is read once into a local, because it may change while this method
		// runs.
		final AudioService service = instance;
		if (service == null || playlist == null) return;
		// Posted to the main thread, so the player and the pending fields are only touched there.
		service.handler.post(new Runnable() {

			@Override
			public final void run() {
				// A load for another playlist, or one that arrives after the wait ended, is
				// ignored.
				if (service.pendingPlaylistId == null || !service.pendingPlaylistId.equals(playlist.ownerClassName)) return;
				service.pendingPlaylistId = null;
				service.setPlaylist(playlist);
				service.play(service.pendingIndex);
			}
		});
	}

	/**
	 * Called with the manager's expanded playlist. A PLAY that waits for that playlist plays
	 * from it.
	 *
	 * @param playlist The expanded playlist
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		// Empty expansions are ignored, so the wait lasts until a non-empty playlist arrives.
		if (playlist != null && playlist.size() > 0) onPlaylistLoaded(playlist);
	}

	/**
	 * Plays the track at index, or resumes it when it is the paused current track
	 *
	 * @param index Playlist index, or -1 for the current track, else playbackStartIndex
	 */
	private void play(int index) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) {
			// For example, index -1 with a valid current index 3 plays track 3. Without a valid
			// current index, playbackStartIndex is used and canPlayAt then decides.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playbackStartIndex;
		}
		if (!playlist.canPlayAt(index)) return;
		// Resumes only when paused on the same index and the same track location. A playlist
		// swapped under a paused player starts the track again instead.
		if (state == PlayerState.Paused && index == playlist.getCurrentIndex() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// The index is stored first, because startTrack reads playlist.getCurrent.
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/**
	 * Opens the playlist's current track and prepares it; onPrepared starts it
	 */
	private void startTrack() {
		// The previous player is released first, so only one MediaPlayer exists. Late callbacks
		// from the old player fail the mp != player checks.
		releasePlayer();
		AudioItem item = playlist.getCurrent();
		if (item == null) {
			// With no current track, stop still broadcasts Stopped rather than leaving the old
			// state in place.
			stop();
			return;
		}
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// Closed as soon as setDataSource returns, so the descriptor does not outlive
					// this method.
					fd.close();
				}
			} else if (item.isLocal()) {
				player.setDataSource(AudioItem.normalize(item.uri));
			} else {
				// A remote track plays from its download when the cache holds one
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				// Cache keys are raw uris and are not normalized.
				String path = (cache != null && cache.contains(item.uri)) ? cache.getPath(item.uri) : null;
				// A recorded path whose file no longer exists falls back to streaming.
				if (path != null && new File(path).exists()) {
					player.setDataSource(path);
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
		} catch (IOException | RuntimeException e) {
			// currentItem is already set, so fail's message names this track.
			fail();
			return;
		}
		// Receivers get Preparing, then TRACK_CHANGED and the title, all before prepareAsync, so
		// the new track is known before onPrepared can report Playing.
		setState(PlayerState.Preparing);
		broadcast(new Intent("com.renveria.alanwalkernewalbum.broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText(getCurrentTitle());
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that was already replaced are dropped.
		if (mp != player) return;
		// With resumeOnStart set, the track goes on from the position the cache stores for it.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// hasEntry is used rather than contains, so a stored position counts even without a
		// download. A progress of 45000 seeks to 45 s.
		if (resumeOnStart && cache != null && cache.hasEntry(currentItem.uri)) mp.seekTo(cache.getItem(currentItem.uri).progress);
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Also returns early after setPlaylist(null), leaving the player released on the next
		// start.
		if (mp != player || playlist == null) return;
		// ONE_TRACK plays the track again; otherwise the next by mode, and OFF stops after the last.
		if (playlist.advance(Playlist.Advance.AUTOMATIC) != -1) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stops on a track that cannot be opened or played and broadcasts ERROR
	 */
	private void fail() {
		// The title is read before stop clears currentItem. Read afterwards, it would be the
		// no-track text.
		String title = getCurrentTitle();
		stop();
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.broadcast.ERROR");
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
		broadcast(intent);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		// Broadcasts even when already stopped, so every STOP produces a STATE_CHANGED.
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState value) {
		state = value;
		// Kept in step with the playlist's own playerState field.
		if (playlist != null) playlist.playerState = value;
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.broadcast.STATE_CHANGED");
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.STATE", value.name());
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist value) {
		playlist = value;
		// A new playlist takes the current state at once. A track that is already playing keeps
		// playing even if it is not in this playlist.
		if (value != null) value.playerState = state;
	}

	/**
	 * Whether the next track started resumes at the position the cache stores for it
	 */
	public void setResumeOnStart(boolean value) {
		resumeOnStart = value;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Returns the current track's title, its uri when it has none, or the no-track text
	 */
	public String getCurrentTitle() {
		if (currentItem == null) return getString(R.string.no_track);
		// An empty title counts as none, and the uri is shown instead.
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/**
	 * Returns the playback position in ms, -1 when no track is prepared
	 */
	public int getPosition() {
		// Preparing and Stopped give -1, so the player is never read while it is null or
		// unprepared.
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
	}

	/**
	 * Returns the track's length in ms, -1 when no track is prepared
	 */
	public int getDuration() {
		return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/**
	 * Whether the current track plays from the network rather than from a file
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Moves playback to a position and broadcasts it
	 *
	 * @param ms Position in ms
	 */
	public void seek(int ms) {
		// Ignored while preparing or stopped. The broadcast goes out without waiting for the seek
		// to finish.
		if (state != PlayerState.Playing && state != PlayerState.Paused) return;
		player.seekTo(ms);
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.broadcast.POSITION_CHANGED");
		intent.putExtra("com.renveria.alanwalkernewalbum.extra.SEEK_POSITION", ms);
		broadcast(intent);
	}

	public RepeatMode getRepeatMode() {
		// With no playlist this reports OFF, getPlaylistMode reports SEQUENTIAL, and setRepeatMode
		// does nothing.
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode value) {
		if (playlist != null) playlist.repeatMode = value;
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.mode : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * onStartCommand compares incoming actions against these constant strings.
	 */
	public String getPlayAction() {
		return "com.renveria.alanwalkernewalbum.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.renveria.alanwalkernewalbum.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.renveria.alanwalkernewalbum.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.renveria.alanwalkernewalbum.audio.action.NEXT";
	}

	public String getPrevAction() {
		return "com.renveria.alanwalkernewalbum.audio.action.PREV";
	}
}
