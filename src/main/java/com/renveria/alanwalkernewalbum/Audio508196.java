/*
 * Shows one album's tracks in a list with music controls and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist from four parallel resource arrays or asks Audio508196_PlaylistManager to load the
 * saved copy; the manager answers by broadcast and hands the result over through its static
 * current playlist. onStart binds both services and registers the local broadcast receivers, and
 * onStop undoes all of it and saves the playlist. The shared state is the playlist field, the
 * audioService and cacheService references and the pending permission request, which the service
 * callbacks, receivers and menu handlers all read and replace.
 */
package com.renveria.alanwalkernewalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renveria.alanwalkernewalbum.Playlist.PlaylistMode;
import com.renveria.alanwalkernewalbum.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks on the control buttons, taps on playlist rows and context menu requests for
 * rows, as the listener for all three.
 */
public class Audio508196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/*----------------------------------------------------------------------------*/
// Fields
/*----------------------------------------------------------------------------*/

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Theme
	int themeColor = -1;
	/**
	 * Background color from the last toolbar swatch; onToolbarSwatchReady also paints the controls
	 * pane with it.
	 */
	private int toolbarColor;
	/**
	 * Color for the enabled controls; stays at this default until applyThemeColors replaces it
	 * with the given color or the toolbar theme's primary color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Color for the shuffle and repeat indicators when off; applyThemeColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = 0xdfffffff;

	// State indicators
	private boolean progressActive;							// Whether the refresh spinner should be shown once the refresh action exists
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainedForConfig;						// Whether instance state is being retained
	/**
	 * Filled from the default display in onCreate; stays -1 when no display is returned.
	 */
	private int lastRotation = -1;							// Display rotation when the activity was created
	/**
	 * True while the track info dialog counts as shown. The OK button and cancel clear it, it is
	 * saved across recreation, and while it is true onCreate loads the saved playlist with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description in the track info dialog; read from the dialog in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	// Content
	private Playlist playlist;
	/**
	 * Playlist index to start playing once the service and playlist are ready, or -1 for none. It
	 * comes from the "AutoPlayTrack" intent extra and is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, the first track is played once the service connects;
	 * onCreate always sets it to false.
	 */
	private boolean autoPlayFirst;
	private boolean needRefreshAction;						// Whether to include a refresh action in the toolbar
	private boolean playlistExpandable;						// Whether we need to be able to expand the playlist
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; several checks compare it with the no_track string.
	 */
	private String statusText;

	// Track info
	String trackInfoTitle;
	/**
	 * The five trackInfo strings are filled by setTrackInfo and copied into the dialog by
	 * onPrepareDialog; an empty or null string hides that dialog section.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched, or null. It is saved as a parcelable, so a fetch that was
	 * running before recreation counts as one in progress when onCreate restores it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task for the track info; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isHtmlChanged; for a live track at this URL no metadata fetch is started and
	 * empty metadata is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog(2) and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null when the menu has no refresh action; the spinner helpers
	 * check it before setting an action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The view fields below are looked up lazily and may be null; onStop clears seekBar and
	 * trackTitleView so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused for every showToast call, so a new message replaces the text of the one
	 * shown.
	 */
	private Toast toast = null;

	// Context menu options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It and
	 * pendingItemIndex survive the trip to the settings screen and are reset to -1 when the
	 * request is refused, cancelled or completed.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	// Services and receivers
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Set from the binder when the audio connection comes up and cleared in onDestroy; every user
	 * checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the audio service has been asked for, so onStart does not bind twice
	 * before onServiceConnected arrives; onStop resets it.
	 */
	private boolean serviceStartRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Set from the bindService result in onStart and again on connection, so a bind that is still
	 * pending is also unbound in onStop.
	 */
	private boolean cacheBound;
	private CacheTask cacheTask;
	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The three receivers are registered in onStart and unregistered in onStop; null means not
	 * registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Links this activity to the playback service: it adopts or hands over the playlist and starts
	 * any requested auto-play once the service is available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service object; audioService can still be null
			// here, which is why each step below checks it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused service playing this playlist makes the current time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// When the service already has a non-empty playlist that matches this one, the
			// activity takes over the service's object so both share the current index and player
			// state. A non-empty playlist that does not match is left alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						playlist = p;
						audioService.playbackStartIndex = 0;
						audioService.setResumeOnStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				} else {
					// A service with no tracks receives this activity's playlist and will not
					// resume on start.
					audioService.setPlaylist(playlist);
					audioService.playbackStartIndex = 0;
					audioService.setResumeOnStart(false);
				}

				// Start playing a specific track, if requested
				if (autoPlayTrack >= 0) {
					// A track index from the intent wins over autoPlayFirst; both are cleared so a
					// second connection does not start playback again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// No specific track requested, start playing the first one
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Runs after the playlist has been settled, because the saved modes fall back to the
			// playlist and then the service.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Links this activity to the cache service: it switches the service to the shared cache file,
	 * merges this activity's own cache file into it and then syncs the row statuses.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Taken from the binder as for the audio service; the steps below use cacheService
			// without a null check.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Switch to the shared cache file
			if ("audio_cache.dat".length() > 0) {
				// When another cache file is loaded under a non-empty name, it is saved and
				// unloaded before the switch so its entries are not lost. With no name at all,
				// switchCache is called with true instead of false.
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.switchCache("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.unloadCache(cacheService.currentFilename);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				} else {
					// No cache is loaded yet, so the shared file is loaded directly.
					cacheService.switchCache("audio_cache.dat", false);
				}
			}

			// Merge this activity's own cache file into the shared one, if it exists
			// The per-activity cache file is merged only if it was not already found missing and
			// is not the file in use. The loader is asked to delete it after merging.
			if ("Audio508196_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cacheService, "Audio508196_cache.dat")
					&& !"Audio508196_cache.dat".equals(cacheService.currentFilename)) {
				// The merge runs in AudioCacheLoader, started through the cache service's context,
				// with the extra asking it to delete the per-activity file afterwards.
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.renveria.alanwalkernewalbum.extra.FILENAME", "Audio508196_cache.dat");
				intent.putExtra("com.renveria.alanwalkernewalbum.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
			// Started after the cache switch so the task reads statuses from the shared cache;
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio508196.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its reference after a disconnect; only the flag and cacheTask are
			// reset.
			cacheBound = false;
			cacheTask = null;
		}
	};

	// Timers
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each run flips the current time between visible and invisible; stopBlinking leaves
			// it visible.
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
			blinkState = !blinkState;
		}
	});
	/**
	 * Visibility to apply on the next blink; toggled after every run.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; the track info code uses it to change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Copies the service position into the seek bar and current time, then posts itself again
	 * after 1000 ms while the service is playing, so the updates stop by themselves on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when it has no position; the text then shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

/*----------------------------------------------------------------------------*/
// Protected methods
/*----------------------------------------------------------------------------*/
	/**
	 * Returns the title string for analytics
	 *
	 * @return String for use as the activity title in analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio508196_activity_title);
	}

	/**
	 * Returns the type string for analytics
	 *
	 * @return String for use as the activity type in analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns whether custom code should be used to handle window color
	 *
	 * @return True if custom code should be used to handle window color, false
	 * 	if not
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns an array of class names for this activity's parent activities
	 *
	 * @return Array of class names of parent activities
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether this activity is a detail activity
	 *
	 * @return True if this is a detail activity, false if not
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns whether parent activity is reachable
	 *
	 * @return True is parents are reachable, false if not
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Returns whether the toolbar should be enabled
	 *
	 * @return True if the toolbar is enabled, false if not
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Receives the result of the write settings permission screen
	 *
	 * @param requestCode The request code associated with the results
	 * @param resultCode The code that was result of the event
	 * @param data Data returned in the results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the stored sound
		// request continues with the storage permission step; if not, the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a view is selected
	 *
	 * @param view	The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		// Control buttons do nothing until the audio service is bound, except prev and next, which
		// move the local playlist cursor when the service is not playing this playlist.
		if (view == null) return;
		int viewId = view.getId();

		// Play first hands the service this playlist, then asks it to play the current index,
		// which is -1 when no track is current.
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Make sure the service has a reference to the playlist
				audioService.setPlaylist(playlist);
				audioService.playbackStartIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio508196.this, audioService.getClass());
				intent.putExtra("com.renveria.alanwalkernewalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio508196.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio508196.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist it moves to the track itself; otherwise only
			// the local current index moves and the list is redrawn to show the new selection.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, Audio508196.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio508196.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio508196.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio508196.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any saved mode other than SEQUENTIAL counts as shuffle, so the next tap always
			// switches shuffle off.
			if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// OFF again, with a toast naming the new mode.
			RepeatMode mode = getSavedRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called when a context menu item is clicked
	 *
	 * @param item The MenuItem that was clicked
	 * @return Return false to allow normal menu processing to proceed,
	 * 	true to consume it here
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the playlist index as the item id and the action as the group
		// id, so both are read back here; id -1 goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 set a sound. Without permission to change system settings, the request
			// is stored and the user is asked first. A disabled option breaks out of the switch
			// and still returns true.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			}
			// Shares a text line for the chosen track through any app that accepts plain text;
			// without a playlist or item only an error toast is shown.
			case 4: {
				if (shareEnabled) {
					String text;
					AudioItem audioItem;
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppColors.getColorName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio508196.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio508196.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Shows the progress dialog; onPrepareDialog(3) reads trackInfoItem and starts the
			// fetch, so the item must be stored before showDialog.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable tracks that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// This request code is taken before the one for the load intent, and the
						// two PendingIntents carry different codes so neither replaces the other.
						int autoplayRequestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.renveria.alanwalkernewalbum.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_ID", playlist.ownerClassName);
						}
						// The playlist id and manager prefix go along so the play request can be
						// tied to this playlist when the download completes.
						playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio508196_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.TITLE", title);
						}
						// Add a pending intent to load this playlist from the playlist manager
						Intent loadIntent = Audio508196_PlaylistManager.createLoadIntent(this, "Audio508196_playlist.json");
						// Lets the later play request reload this playlist from its saved file
						// through the playlist manager.
						playIntent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
						// No PendingIntent means the download is not started; true is returned so
						// the item is still consumed.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly with the autoplay intent;
						// otherwise a DOWNLOAD intent starts the service with the same data.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.renveria.alanwalkernewalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", true);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.renveria.alanwalkernewalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel a queued or running download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String uri = audioItem.uri;
						// Only a queued or running download is cancelled; the cancel request names
						// the URI, the current time and the cache file in use.
						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cache.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent("com.renveria.alanwalkernewalbum.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", uri);
								intent.putExtra("com.renveria.alanwalkernewalbum.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.renveria.alanwalkernewalbum.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(intent);
							}
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Groups 14 and 15 both play the chosen row.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the row can
					// be played; the intent itself names no track.
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
						audioService.playbackStartIndex = 0;
						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Audio508196.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
						audioService.playbackStartIndex = 0;
						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Audio508196.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Replay from the beginning
				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					// When the service plays this playlist, playback seeks to 0 and the saved
					// progress for the row is reset. Otherwise only the saved progress in the
					// cache is reset, so the track later starts from the beginning.
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
						audioService.playbackStartIndex = 0;
						audioService.setResumeOnStart(false);
						audioService.seek(0);
						if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
						refreshAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletes the downloaded copy through the bound service, or through a
						// DELETE intent when none is bound.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.renveria.alanwalkernewalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renveria.alanwalkernewalbum.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called when the activity is first created
	 *
	 * @param savedInstanceState Bundle object containing the activity's
	 *	previous state, if available
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio508196_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// With NO_ID the inflated controls keep the root id from their own layout, and if nothing
		// is inflated the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are stored in fields because updatePlayPauseButtons swaps
		// their visibility; the other buttons only need this activity as click listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's size, which lets the RecyclerView skip relayouts when
		// items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// A themeColor of -1 means unset and is replaced by the app's default color.
		if (themeColor == -1) themeColor = AppColors.getDefaultColor(this);

		// Check whether we're recreating a previously destroyed instance
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// "ShowingTrackInfo" and a restored trackInfoItem both count as a track info request,
			// which later makes onCreate ask for a fresh playlist load.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			// Restore track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore other state
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; the value is used when the service connects or the
			// adapter is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is not already loading or expanding, the playlist is either loaded from
		// the saved file or built here from resources. An expandable playlist is one that has a
		// saved copy.
		if (!Audio508196_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load the saved playlist (if it exists) else expand the playlist here
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info dialog is shown or being fetched after recreation, the age
				// limit is 0. Otherwise a saved playlist up to one day old is accepted.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
				// PlaylistManagerReceiver.
				loadPlaylistService(maxAge);
			} else {
				// Built here, on the calling thread, from the four resource arrays; the same id
				// and owner are used by expandPlaylist so the two playlists match.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio508196/playlist_948561_806347_508196";
				builder.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Audio508196_track_files);
				String[] titles = resources.getStringArray(R.array.Audio508196_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio508196_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio508196_track_types);

				// All four resource arrays must have the same length. If they differ, no track is
				// added but the state still becomes DONE, giving an empty playlist.
				builder.addTracks(filenames, titles, descriptions, types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, not from the resource data.
				builder.mode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Attaches the new playlist to the list and restores the saved scroll position.
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the two flags were restored from the bundle, so they are only
			// recomputed on a fresh start.
			if (savedInstanceState == null) {
				// Playlist is loading or expanding, check whether it's saved
				playlistExpandable = Playlist.hasSaved(this);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner now, or as soon as the refresh item exists.
			if (Audio508196_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Set the activity to control audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad is requested here and again in onDelayedAdLoad.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in lastRotation.
		Display displaySurface = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (displaySurface != null) {
			lastRotation = displaySurface.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's primary color.
		applyThemeColors(-1);
	}

	/**
	 * Creates and returns the specified dialog
	 *
	 * @param id The identifier for the dialog
	 * @return Dialog object for the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 is the progress dialog while it is fetched.
		switch (id) {
			case 2: {
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				// Both OK and cancel clear showingTrackInfo so the dialog no longer counts as
				// shown when state is saved.
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			// The progress dialog is indeterminate; its cancel handler stops the fetch.
			case 3: {
				// Getting track info progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// removeDialog discards the dialog so onCreateDialog builds a fresh one
						// next time; it only runs when a task is still active.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called initially to create the options menu
	 *
	 * @param menu The Menu that is shown
	 * @return True to display the menu, false to prevent display
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is always shown as a toolbar icon when enabled; the refresh item exists
		// only when needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Add a share action icon to the toolbar
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Add a reload action icon to the toolbar
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the refresh item is
			// available.
			if (progressActive) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called after a set delay to handle loading of ads
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load ads into ad views
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called before the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch and drops the service reference before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an options menu item is selected
	 *
	 * @param item The MenuItem that was selected
	 * @return True if the selection was handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// modeChanged marks an item as handled; the shuffle items leave it false, so they are also
		// passed to the superclass.
		boolean modeChanged = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				// Prefers the service's current title, skipping the no_track placeholder, and
				// appends the URI for local items; otherwise the playlist's current track is
				// described, and an empty result falls back to the theme color name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLocal()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrent());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppColors.getColorName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);
				modeChanged = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, then the playlist is rebuilt by the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				modeChanged = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio508196.this, audioService.getClass());
					startService(intent);
				}
				modeChanged = true;
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls only when a track is current; index -1 shows a toast instead.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				modeChanged = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items change the mode only when a playlist exists; without one they
				// fall through to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					modeChanged = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					modeChanged = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					modeChanged = true;
				}
				break;
			}
			default:
				break;
		}
		if (! modeChanged) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Called when the activity is suspended
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and the playlist's player state and current track each time the
		// activity pauses.
		savePlaybackState();
		retainedForConfig = false;
	}

	/**
	 * Called before a dialog is shown
	 *
	 * @param id The identifier for the dialog
	 * @param dialog The Dialog object for the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track info dialog from the trackInfo fields. The title always shows, with a
		// placeholder when empty, and each other section shows only when its text is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows the track_has_no_title text.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean show = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (show) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				show = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (show) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				show = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (show) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				show = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (show) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				show = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (show) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's pending layout, when
						// the description has its height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Starts the fetch for trackInfoItem, choosing the task by kind of track: metadata for
			// live streams, asset file for bundled tracks and URI otherwise.
			final AudioItem item = trackInfoItem;
			// With no item the progress dialog is removed through a posted runnable, after the
			// current prepare call returns.
			if (item == null) {
				// Nothing to get info for, remove the progress dialog
				if (handler != null) handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}
				});
				return;
			}
			// A live stream whose URL matches lastBadHtml gets the dialog right away with empty
			// metadata; otherwise a MetadataTask fetches the stream metadata first.
			if (item.type.isLive()) {
				if (isHtmlChanged(item.uri)) {
					trackInfoItem = item;

					// Create & execute a new metadata task
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

						@Override
						public void onTrackInfo(ShoutcastMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					MetadataTask metadataTask = new MetadataTask(callback);
					trackInfoTask = metadataTask;
					metadataTask.execute(item.uri);
					return;
				}
				// Show track info with empty metadata
				showTrackInfo(item, ShoutcastMetadata.empty());
				return;
			}
			// Get track info for local tracks
			trackInfoItem = item;
			TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

				@Override
				public void onTrackInfo(ShoutcastMetadata metadata) {
					showTrackInfo(item, metadata);
				}
			};
			// Bundled assets are opened as a file descriptor relative to the playlist folder; an
			// IOException drops the request and removes the progress dialog.
			if (item.isAsset()) {
				AssetFileTask assetFileTask = new AssetFileTask(callback);
				trackInfoTask = assetFileTask;
				try {
					String folder = playlist != null ? playlist.folder : null;
					assetFileTask.execute(getAssets().openFd(item.getAssetPath(folder)));
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			// All other tracks are read from their URI.
			UriTask uriTask = new UriTask(callback);
			trackInfoTask = uriTask;
			uriTask.execute(item.uri);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat radio items that match the saved modes each time the menu
		// is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				boolean isShuffle = getSavedShuffleMode() != PlaylistMode.SEQUENTIAL;
				MenuItem subitem = submenu.findItem(isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getSavedRepeatMode();
				// Repeat defaults to the off item unless the saved mode is ONE_TRACK or
				// ALL_TRACKS.
				int subitemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						subitemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subitemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subitem = submenu.findItem(subitemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the pending sound once the storage permission was granted
	 *
	 * @param permsRequestCode Request code of the permission request
	 * @param permissions Requested permissions
	 * @param grantResults Results for the requested permissions
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound code given to requestPermissions (1, 2 or 3), so it
		// selects the sound type. The pending item index is used before both pending fields are
		// reset for every code.
		switch (permsRequestCode) {
			case 1:
				// An empty grantResults array, which a cancelled request can produce, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Called before the activity is started again
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on restart. EXPANDED status expands it again
		// and SAVED reloads it, with a saved copy older than one day rejected.
		if (playlistExpandable) {
			// Resume ads
			AdManager.resume();

			// Check the current status of the playlist
			PlaylistManagerStatus status = Audio508196_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				// Reload the saved playlist, refreshing it if older than one day
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Allows application to retain instance state on configuration change
	 *
	 * @return Object to hold current instance state
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set a flag before activity is recreated
		retainedForConfig = true;

		// The flag is set before the superclass builds the retained object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed
	 * so the state can be restored in onCreate()
	 *
	 * @param outState Bundle in which to place the saved state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match those read in onCreate; the scroll offset is stored
		// only while the dialog is showing.
		super.onSaveInstanceState(outState);

		// Save track info data to be used if track info dialog is active
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// The last bad URL is saved so isHtmlChanged keeps skipping it after recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity becomes entirely visible to the user
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The stream mode can change while the activity is stopped, so it is read again on every
		// start.
		streamMode = PodcastPreferences.getStreamMode(this);

		// Binds at most once until onStop; BIND_AUTO_CREATE creates the service if it is not
		// running, and onServiceConnected follows.
		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.renveria.alanwalkernewalbum.audio.action.START", null, Audio508196.this, AudioService.class);
			intent.putExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the bindService result, so true means a bind is pending or connected.
		if (!cacheBound) cacheBound = bindService(new Intent("com.renveria.alanwalkernewalbum.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app's process reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Updates the controls with whatever service reference exists now; the connection callback
		// runs it again once the service is bound.
		updatePlaybackUi();
	}

	/**
	 * Called before the activity completely disappears
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it, when a second
		// request would overlap.
		if (playlistExpandable && !Audio508196_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task checks isCancelled in its loops, so cancelling here ends it early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again. A bind still connecting is
		// unbound too.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Unbinding cacheConnection leaves cacheService set; onStart rebinds because cacheBound is
		// false again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver is unregistered and nulled so onStart registers a fresh one.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next lookup finds them again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressActive, so a pending spinner request does not outlive the stop.
		hideRefreshSpinner();
	}

	/**
	 * Called when the toolbar colors are known
	 *
	 * @param backgroundColor The background color of the toolbar
	 *
	 * @param textColor The text color of the toolbar
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 is treated as no background color; the text color is still passed to
		// applyThemeColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout paneView = (LinearLayout)findViewById(R.id.music_controls);
			if (paneView != null) paneView.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

/*----------------------------------------------------------------------------*/
// Private methods
/*----------------------------------------------------------------------------*/
	/**
	 * Applies the control colors, deriving them from the toolbar theme when no
	 * color is given
	 *
	 * @param color Color to use for active controls, or -1 for the theme color
	 */
	private void applyThemeColors(int color) {
		// With -1 the toolbar theme's primary color becomes activeColor; when there is no toolbar
		// theme the previous activeColor is kept. For example, with no theme both colors end up
		// equal, because inactiveColor starts as activeColor and is only tinted when a theme
		// exists.
		if (color == -1) {
			int id = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
			if (id != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, id));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive color is always derived from the active one, so both change together.
		inactiveColor = activeColor;
		int id = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getTheme(this, id), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * Returns whether the device has telephony (and so can use a ringtone)
	 *
	 * @return True if the device has a phone, or if this can't be determined
	 */
	private boolean hasCellularNetwork() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		boolean result;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Display an information message using a toast
	 *
	 * @param message Message to display
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored; the single Toast is created on first use and then
		// reused.
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Display the refresh spinner, or remember to show it once the refresh
	 * action exists
	 */
	private void showRefreshSpinner() {
		// With a refresh item the spinner replaces its icon at once; otherwise progressActive
		// records the request and onCreateOptionsMenu shows it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Hide the refresh spinner
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared in both cases so a deferred request is dropped too.
		progressActive = false;
	}

	/**
	 * Check whether a URL differs from the last one that returned bad HTML
	 *
	 * @param url URL to check
	 *
	 * @return True if the URL is not the last bad one
	 */
	private boolean isHtmlChanged(String url) {
		// Returns false for a null URL or the last bad one. For example, with lastBadHtml "x", "x"
		// gives false and "y" gives true.
		if (url != null && ! url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the user to allow changing system settings
	 *
	 * @param requestCode Sound request code (1 ringtone, 2 notification, 3 alarm)
	 *
	 * @param itemId Playlist index of the track
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		// The request is stored first so onActivityResult can continue it after the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons, told apart by which. Negative, any other
				// button and cancel drop the pending request; positive opens this app's write
				// settings page with request code 50.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renveria.alanwalkernewalbum"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Sets a track as a sound, asking for the storage permission first if needed
	 *
	 * @param requestCode Sound request code (1 ringtone, 2 notification, 3 alarm)
	 *
	 * @param itemId Playlist index of the track
	 */
	private void setSoundWithPermission(int requestCode, int itemId) {
		// The second permission step: the track is copied to storage, so WRITE_EXTERNAL_STORAGE is
		// needed before the ringtone service starts. The pending fields stay set while a request
		// or dialog is open.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemId;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a dialog explains first and its OK button
			// makes the actual request with the pending sound code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio508196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// pendingRequestCode and pendingItemIndex will be handled in the callback
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			// The result arrives in onRequestPermissionsResult with the sound code as request
			// code.
			return;
		}
		// Permission has already been granted
		switch (requestCode) {
			// Permission is already granted, so the sound is set at once and the pending request
			// is cleared.
			case 1:
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows a dialog asking for a permission
	 *
	 * @param message Message to display
	 *
	 * @param listener Listener for the positive and cancel buttons
	 *
	 * @param cancelListener Listener called when the dialog is cancelled
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener is registered for the OK and cancel buttons; callers tell them
		// apart by which.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sets the track title text
	 *
	 * @param title Text to display
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title survives until the
		// view is found again.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the "listening to" text for sharing a track
	 *
	 * @param item Track to describe
	 *
	 * @return Text to share
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" with only the parts present, then adds the URI for
		// local tracks. For example, title "Song", artist "A", no album and year "1999" give "Song
		// (A, 1999)". Without a title the URI alone is used; a null item gives an empty name
		// inside the listening_to text.
		String trackName = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			trackName = item.title;
			if (haveArtist || haveAlbum || haveYear) {
				trackName += " (";
				if (haveArtist) {
					trackName += artist;
					if (haveAlbum) {
						trackName += ", " + album;
					}
					if (haveYear) {
						trackName += ", " + year;
					}
				} else if (haveAlbum) {
					trackName += album;
					if (haveYear) {
						trackName += ", " + year;
					}
				} else if (haveYear) {
					trackName += year;
				}
				trackName += ")";
			}
			if (item.isLocal()) {
				if (trackName.length() > 0) trackName += " ";
				trackName += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			trackName = item.uri;
		}
		return getString(R.string.listening_to, trackName);
	}

	private void setTotalTimeText(String timeStr) {
		// Both time setters look up their view once and do nothing while it is missing.
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Get the type name string for a sound type
	 *
	 * @param type Sound type int as defined by the RingtoneManager class
	 *
	 * @return Name of the sound type as a String
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Start the playlist expanding
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508196_PlaylistManager.class);
		// Builds a playlist with this activity's id, owner and saved modes but no tracks, and
		// publishes it as the manager's current playlist. The manager gets the four resource array
		// ids and saves after expanding. The local variable hides the field, which stays unchanged
		// until PLAYLIST_EXPANDED arrives.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio508196.this);
		builder.id = "Audio508196/playlist_948561_806347_508196";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.mode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();

		// Set the new playlist as the current playlist in the playlist manager
		Audio508196_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508196_track_files);
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508196_track_titles);
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508196_track_descriptions);
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508196_track_types);
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", "Audio508196_playlist.json");
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Called after the request, so the spinner shows even before the menu exists.
		showRefreshSpinner();
	}

	/**
	 * Sets the playlist on the list adapter and starts auto-play if requested
	 */
	private void refreshPlaylistAdapter() {
		// The adapter is created once; later calls only swap its playlist. The scroll position
		// saved by savePlaybackState is restored, defaulting to row 0.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service.
		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean sameAsService = playlist.matches(audioService.getPlaylist());
			// Plays the requested track only while the service is preparing, or when it is paused
			// on a different playlist; the request is cleared either way.
			if (audioService.isPreparing() || (audioService.isPaused() && ! sameAsService)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// With no requested track and autoPlayFirst false, nothing else is done; otherwise the
			// first track gets the same check.
			if (! autoPlayFirst) return;
			boolean sameAsService = playlist.matches(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && ! sameAsService)) {
				playTrackAt(0);
			}
		}
		autoPlayFirst = false;
	}

	private SharedPreferences getPrefs() {
		// Named preferences hold the shuffle and repeat modes, separate from the activity-private
		// preferences used for the list index.
		return getSharedPreferences("com.renveria.alanwalkernewalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode, falling back to the playlist or service
	 *
	 * @return Repeat mode
	 */
	private RepeatMode getSavedRepeatMode() {
		// The stored name has a default, so whenever preferences exist the mode is found there;
		// the playlist and service fallbacks apply only when no preferences object is returned. An
		// unknown stored name makes valueOf throw IllegalArgumentException.
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist or service
	 *
	 * @return Shuffle mode
	 */
	private PlaylistMode getSavedShuffleMode() {
		// Same lookup as getSavedRepeatMode, defaulting to SEQUENTIAL.
		PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.mode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the list position and the playlist's player state and current track
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		// No completely visible row gives NO_POSITION, which is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				// The player state and current index are saved only when a playlist exists; commit
				// writes synchronously.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Load the saved playlist using the playlist manager service
	 *
	 * @param maxAgeMillisecs Maximum age of the saved playlist, 0 to always refresh
	 */
	private void loadPlaylistService(long maxAgeMillisecs) {
		// Asks the manager to load the saved playlist file, rejecting a copy older than
		// maxAgeMillisecs; the answer comes back as a broadcast.
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.action.LOAD", null, Audio508196.this, Audio508196_PlaylistManager.class);
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", "Audio508196_playlist.json");
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Check whether the audio service is playing this activity's playlist
	 *
	 * @return Whether the service has this playlist
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Uses Playlist.matches, so an equal playlist held by the service counts even when it is a
		// different object.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M, changing system settings needs no runtime grant, so this is always
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Check whether a cached file exists on storage
	 *
	 * @param filePath Cache path of the file
	 *
	 * @return True if the file exists
	 */
	private boolean isCachedFileAvailable(String filePath) {
		// Needs a bound cache service and a non-empty path, and then checks that the file exists
		// on storage.
		return cacheService != null && filePath != null && filePath.length() > 0 && new File(filePath).exists();
	}

	/**
	 * Stores the track info for the track info dialog
	 *
	 * @param item Track the info is for
	 *
	 * @param metadata Stream metadata, or the empty metadata
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String trackShoutcast;
		// Metadata that is the object returned by ShoutcastMetadata.empty() counts as none. Real
		// metadata appends its description to the title after two line breaks and builds a status
		// block of online state, listeners, peak, maximum and bitrate.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineEnd = System.getProperty("line.separator");
			if (metadata.getDescription().length() > 0) {
				trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			trackShoutcast =
				getString(metadata.onlineState != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + lineEnd +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackShoutcast = "";
		}
		trackInfoShoutcast = trackShoutcast;
		// Artist, album and year are always set empty, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Both fields are cleared first, so a state save during the switch no longer counts a
		// fetch as running.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler so it runs on the thread that created the
			// activity, whichever thread calls the task callback.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog goes first. The fields must be filled and
					// showingTrackInfo set before showDialog(2), because onPrepareDialog reads
					// them.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode, saves it, and optionally shows a message
	 *
	 * @param value New shuffle mode
	 *
	 * @param trackText Text to display in a toast, or null for no toast
	 */
	private void setPlaylistMode(PlaylistMode value, String trackText) {
		// Sets the mode on the activity's playlist, shuffling it when the mode is SHUFFLE, then on
		// the service's playlist, then the indicator, preferences and toast.
		if (playlist != null) {
			playlist.mode = value;
			if (value == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.mode = value;
			if (value == PlaylistMode.SHUFFLE) {
				// Use the same shuffle order as this activity's playlist if it fits
				boolean copied = false;
				// The service reuses this playlist's shuffle order when it has no tracks or the
				// same number of tracks. For example, 10 shuffled entries and 10 service tracks
				// are copied; 10 against 12 make the service shuffle on its own.
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if (trackText != null && trackText.length() > 0) {
			showToast(trackText);
		}
	}

	private void savePlaylist() {
		// Save the current playlist
		Intent intent = new Intent("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.action.SAVE", null, Audio508196.this, Audio508196_PlaylistManager.class);
		// The manager saves the playlist published through setCurrentPlaylist, so it is published
		// before the SAVE request starts.
		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", "Audio508196_playlist.json");
		Audio508196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Start blinking the current time
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			// The running flag keeps a second call from posting the blink runnable twice.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Stop blinking the current time and show it
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			// Removes the pending blink and leaves the time visible; it only acts once the time
			// view has been found.
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates UI elements for the playback state
	 */
	private void updatePlaybackUi() {
		// Looks the seek bar up every time, because onStop clears it. Controls are live only when
		// the service plays this playlist; otherwise everything is reset to the stopped state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar range is the service's duration, the same unit as getPosition
					// and seek.
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown title only when there is no title view
					// yet, no title, or the no_track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					// A position or duration of -1 shows as "0:00".
					int seekPosition = audioService.getPosition();
					String timeStr;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeStr = TimeFormatter.formatTime(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeStr = TimeFormatter.formatTime(duration);
					} else {
						timeStr = "0:00";
					}
					setTotalTimeText(timeStr);
					// Starts the progress updater, which keeps reposting itself while playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// Service running, no track
					seekBar.setProgress(0);
				}
				// A new listener on every call. Only user drags count; they seek the service only
				// while it plays this playlist, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser == false) return;
						if (audioService == null) return;
						if (isPlayingCurrentPlaylist()) {
							audioService.seek(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				// updatePlayPauseButtons checks the playlist again, so a playing service on
				// another list still shows play.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Service stopped or playing another playlist
				seekBar.setEnabled(false);
				// The list is redrawn too, so rows drop their playing state.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the shuffle indicator icon and color
	 *
	 * @param mode Shuffle mode to show
	 */
	private void updateShuffleIndicator(final PlaylistMode mode) {
		// SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL and any other mode
		// restore the shuffle icon in the inactive color.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) return;
		int color;
		switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Updates the repeat indicator icon and color
	 *
	 * @param mode Repeat mode to show
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		// ONE_TRACK has its own icon; OFF and ALL_TRACKS share the repeat icon and differ by
		// color.
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button == null) return;
		int color;
		switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateIndicators() {
		// Both indicators follow the saved modes, not the current playlist fields.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Sets the repeat mode, saves it, and optionally shows a message
	 *
	 * @param value New repeat mode
	 *
	 * @param trackText Text to display in a toast, or null for no toast
	 */
	private void setRepeatMode(RepeatMode value, String trackText) {
		// Applies the mode to the service, then to the activity's playlist, updates the indicator,
		// saves it, and shows the toast when a text is given.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		updateRepeatIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (trackText != null && trackText.length() > 0) {
			showToast(trackText);
		}
	}

	/**
	 * Shows either the play or the pause button
	 *
	 * @param isPlaying Whether playback is running
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this playlist, and exactly one of the two
		// buttons is visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the service that sets a track as a ringtone, notification or alarm sound
	 *
	 * @param itemId Playlist index of the track
	 *
	 * @param type Sound type as defined by the RingtoneManager class
	 */
	private void startRingtoneService(int itemId, int type) {
		// Checks run in order: mounted storage, a playlist, a valid row, a non-live track, and
		// telephony when a ringtone is asked for. Each failure shows a toast and stops.
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(itemId)) {
			item = playlist.getItem(itemId);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (! hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService receives the track, its playlist folder and the RingtoneManager type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renveria.alanwalkernewalbum.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void playTrackAt(int position) {
		// The current index is set on the activity's playlist, but the item is read through the
		// adapter's playlist; a missing adapter or item means nothing is played.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(position);
		}

		// The service gets the playlist, then a PLAY intent for the position.
		if (item != null && audioService != null) {
			// Make sure the service has a reference to the playlist
			audioService.setPlaylist(playlist);
			audioService.playbackStartIndex = 0;
			audioService.setResumeOnStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio508196.this, audioService.getClass());
			intent.putExtra("com.renveria.alanwalkernewalbum.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the title view is found again by the next update.
			trackTitleView = null;
			// With the service not bound, the same intent is used to bind and the UI update waits
			// for onServiceConnected.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track selected when it is in the new playlist
	 *
	 * @param newPlaylist Playlist to hand to the service
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, keeping the service's current track selected when that
		// track is in the new list. A service with no playlist just receives the new one.
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.reset();
			Playlist p = playlist;
			// The activity's playlist and the service's count as the same when they are the same
			// object or every listed field is equal.
			boolean theSame = true;
			if (p != servicePlaylist) {
				if (p instanceof Playlist) {
					if (!ObjectUtils.equals(servicePlaylist.id, p.id) ||
							!ObjectUtils.equals(servicePlaylist.ownerClassName, p.ownerClassName) ||
							!ObjectUtils.equals(servicePlaylist.source, p.source) ||
							!ObjectUtils.equals(servicePlaylist.folder, p.folder) ||
							!ObjectUtils.equals(servicePlaylist.mode, p.mode) ||
							!ObjectUtils.equals(servicePlaylist.expandState, p.expandState) ||
							!ObjectUtils.equals(servicePlaylist.repeatMode, p.repeatMode) ||
							!ObjectUtils.equals(servicePlaylist.flags, p.flags) ||
							!ObjectUtils.equals(servicePlaylist.tracks, p.tracks) ||
							!ObjectUtils.equals(servicePlaylist.shuffleOrder, p.shuffleOrder)) {
						theSame = false;
					}
				} else {
					theSame = false;
				}
			}
			if (! theSame) {
				// When they differ and the service's list does not match the new one, the service
				// keeps its playlist and nothing is changed.
				if (! servicePlaylist.matches(newPlaylist)) return;
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's saved index is kept when it still points at the playing item;
				// otherwise the playing item is searched for in the new list.
				if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					currentIndex = -1;
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						// Try to find track by value (uses .equals())
						if (newPlaylist.tracks != null) {
							// First pass matches whole items with equals; the second compares URIs
							// ignoring case. For example, a service playing "b.mp3" that is row 4
							// in the new list gets index 4.
							for (int i = 0, l = newPlaylist.tracks.size(); i < l; i++) {
								if (item.equals(newPlaylist.tracks.get(i))) {
									currentIndex = i;
									break;
								}
							}
						}
						if (currentIndex == -1) {
							// Try to find track by uri
							String path = item.uri;
							if (newPlaylist.tracks != null && path != null) {
								for (int i = 0, l = newPlaylist.tracks.size(); i < l; i++) {
									if (path.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
										currentIndex = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index that was not found stays -1, and the new list keeps its own current
				// index.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list takes over the service's player state before the service receives it.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playbackStartIndex = 0;
	}

	/**
	 * Builds the context menu for a playlist item
	 *
	 * @param menu Context menu to fill
	 *
	 * @param itemIndex Index of the item that generated the ContextMenu
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry stores the row index as item id and the action as group id, which
		// onContextItemSelected reads back. Invalid rows get no menu.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as the option.
			if (ringtoneEnabled && hasCellularNetwork()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// The cache entries need the bound cache service; each is offered only where its
				// handler can act on this row.
				CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : null;
				// Download entries need a cache entry for the URI, a cacheable non-live track, and
				// neither a running download nor an existing file.
				boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
				boolean downloaded = cacheItem != null && isCachedFileAvailable(cacheItem.filePath);
				if (cacheItem != null && item.isCacheable() && !item.type.isLive() && !downloading && !downloaded) {
					menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				if (downloaded) {
					menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
				}
				// Play from beginning is offered for the row the service is playing or pausing in
				// this playlist, or for any row with saved progress above 0.
				if (audioService != null && (((audioService.isPlaying() || audioService.isPaused()) && playlist.matches(audioService.getPlaylist())
						&& audioService.getPlaylist().getCurrentIndex() == itemIndex) || (cacheItem != null && cacheItem.progress > 0))) {
					menu.add(18, itemIndex, 0, R.string.audio_context_menu_play_from_beginning);
				}
			}
		}
	}

	/**
	 * Called when an item is selected
	 *
	 * @param position Adapter position of the item that was clicked
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

/*----------------------------------------------------------------------------*/
// Nested classes
/*----------------------------------------------------------------------------*/

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.renveria.alanwalkernewalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renveria.alanwalkernewalbum.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stays true only when the service exists and either has no playlist or has one
			// matching the current playlist. It is computed before the field is replaced, so it
			// compares against the old playlist.
			boolean sameAsService = true;
			if ("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist load complete
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					sameAsService = false;
				}

				// The saved modes override the ones in the loaded file.
				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode mode = getSavedShuffleMode();

				// Get the loaded Playlist object from the playlist manager
				Playlist newPlaylist = Audio508196_PlaylistManager.getCurrentPlaylist();
				// The new playlist replaces the field, is reconciled with the service, attached to
				// the list, and saved so the modes written here persist.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = mode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();

					// Save the playlist so the repeat/shuffle state are preserved
					savePlaylist();

					// When the service was already on this playlist it takes the new object
					// directly.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playbackStartIndex = 0;
					}
					updatePlaybackUi();
					// A paused service playing this playlist makes the time blink again.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, expand it
				expandPlaylist();
			} else if ("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion complete
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					// Expansion follows the same steps as loading, except that the playlist is not
					// saved here; the manager was asked to save after expanding.
					sameAsService = false;
				}

				RepeatMode repeatMode = getSavedRepeatMode();
				PlaylistMode mode = getSavedShuffleMode();

				// Get the expanded Playlist object from the playlist manager
				Playlist newPlaylist = Audio508196_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = mode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playbackStartIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist was returned.
				hideRefreshSpinner();
			} else if (!"com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Playlist manager encountered an error
				String name = intent.getStringExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The status name comes from the STATUS extra; only an expansion error hides
					// the spinner.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(name);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			String action = intent.getAction();

			if (! isPlayingCurrentPlaylist()) {
				// Message is for a different playlist, ignore it
				return;
			}

			if ("com.renveria.alanwalkernewalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.STATE");
				intent.getIntExtra("com.renveria.alanwalkernewalbum.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlayerState name. After any state the list is redrawn so
				// row indicators follow.
				switch (AudioService.PlayerState.valueOf(stateStr)) {
					// Preparing shows the new title and the pause button and resets the time to 0.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets position and buttons and blanks the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole control area, which also restarts the progress
					// updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and makes the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.renveria.alanwalkernewalbum.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in the SEEK_POSITION extra, defaulting to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renveria.alanwalkernewalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.renveria.alanwalkernewalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. For a stopped service, text arriving while the title
				// is not no_track is replaced by an empty title.
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) text = "";

				setTrackTitle(text);
			} else if (!"com.renveria.alanwalkernewalbum.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renveria.alanwalkernewalbum.broadcast.ERROR".equals(action)) {
				// Display error message, if included
				String message = intent.getStringExtra("com.renveria.alanwalkernewalbum.extra.ERROR_MESSAGE");
				// An error message, when present, is shown in place of the track title.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache statuses of the playlist's tracks up to date
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio508196 activity;

		@Override
		protected final Object doInBackground(Object[] objectArray) {
			boolean changed = false;
			// Runs only with a playlist and a cache service. Files count as present only on
			// mounted storage, read-only included.
			if (activity.playlist != null && activity.cacheService != null) {
				// Check whether external storage is in a usable state
				boolean checkMerged;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					checkMerged = true;
				} else {
					checkMerged = false;
				}
				// With auto-cache on, queued cacheable tracks that are not live are downloaded.
				boolean autocache = CacheSettings.isAutoCache();
				if (activity.audioService != null) {
					// The service's current item is used only when it plays this playlist;
					// otherwise AudioItem.empty() stands in.
					boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (sameAsService) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// The loop checks isCancelled each time, so cancelling from onStop ends it at
					// the next row.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						// Check if this is the currently playing item
						boolean currentTrack;
						// The current track is found by comparing normalized URIs ignoring case.
						if (currentItem != null && item.uri != null && currentItem.uri != null) {
							currentTrack = AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
						} else {
							currentTrack = false;
						}
						// Merged entries whose file is gone are unmerged. DOWNLOADED entries
						// become merged when the file exists or go back to NONE when it is
						// missing. For example, a downloaded file deleted from storage sets NONE
						// and marks the list as changed.
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.merged) {
								// Unmark merged files that no longer exist
								if (!(checkMerged && activity.isCachedFileAvailable(cacheItem.filePath))) {
									activity.cacheService.setMerged(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (checkMerged && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setMerged(uri, true);
								} else {
									// File has been deleted
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								changed = true;
							}
							// This is the status read before any change made above.
							CacheItem.Status status = cacheItem.status;
							// A PLAYING or STREAMING status on a row that is not the service's
							// current track is set to STOPPED.
							if (autocache && status == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!sameAsService || !currentTrack)) {
								activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (sameAsService && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
							} else {
								// Any other service state leaves the row as it is without marking
								// a change.
								continue;
							}
							changed = true;
						}
					}
				} else {
					// Service not active, only check the downloaded files
					int size = activity.playlist.size();
					// Without a service only the file checks run: merged entries with a missing
					// file are unmerged, and downloaded entries become merged or NONE.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						if (! activity.cacheService.hasItem(uri)) continue;
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.merged) {
							if (checkMerged && activity.isCachedFileAvailable(cacheItem.filePath)) continue;
							activity.cacheService.setMerged(uri, false);
						} else {
							if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
							if (checkMerged && activity.isCachedFileAvailable(cacheItem.filePath)) {
								activity.cacheService.setMerged(uri, true);
							} else {
								activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
							}
						}
						changed = true;
					}
				}
			}
			// True when any status changed, so onPostExecute can skip the redraw otherwise.
			return changed;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean)result;
			// A cancelled task or no change leaves the list as it is; otherwise the adapter is
			// told to redraw.
			if (isCancelled() || ! cacheChanged) return;
			if (activity.recyclerView == null) return;
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
