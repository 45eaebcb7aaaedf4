/*
 * Loads, saves and expands a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step is also stored as a status name
 * in private shared preferences, so other components can query progress through the static helpers
 * without binding. Load and expand replace the static current playlist, and save writes that
 * playlist out. A CANCEL intent is intercepted in onStartCommand before it is queued: it sets a
 * flag and marks the active loader or expander cancelled, and the worker checks these after its
 * work finishes.
 */
package com.renveria.alanwalkernewalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio508196_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance while the process lives. Load and expand
	 * write it, setCurrentPlaylist can seed it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Replaced on every load or save. onStartCommand and onDestroy may set its state from the main
	 * thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent, and nothing here clears it, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	
	public Audio508196_PlaylistManager()
	{
		super("Audio508196_PlaylistManager");
	}

	
	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept a
	 * stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio508196_PlaylistManager.getActionPrefix() + "action.LOAD", 
    							null,
    							context,
    							Audio508196_PlaylistManager.class);
    	intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return intent;
	}
	
	
	/**
	 * Returns null in every case but a fresh, uncancelled, error-free load. Stale, missing and
	 * unreadable files set STALE, NOT_FOUND or ERROR_LOADING. A cancelled or ERROR-state loader
	 * sets no status here, so the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		
		try {
			// Taken before the load, so the age is measured from when loading started.
			long nowMillis =  System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.ERROR) {
				long ageMillis = nowMillis - loader.timestampMillis;
				// For example, with maxAgeMillis 86,400,000 and a timestamp two days old,
				// ageMillis is 172,800,000 and the load is STALE. A timestamp in the future gives
				// a negative age, which is also stale unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		} 
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context even after
	 * the service is gone. It returns UNKNOWN when no status was ever stored. Enum.valueOf throws
	 * if the stored name matches no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		String statusStr = PlaylistManagerStatus.UNKNOWN.name();
		// This file name must match the one setStatus writes.
		SharedPreferences settings = context.getSharedPreferences("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null)
		if (settings.contains("STATUS"))
		{
			statusStr = settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(statusStr);
		}
		
		return status;
	}

	
	// Common prefix of the action and broadcast names
	public static String getActionPrefix()
	{
		return "com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager.";
	}

	
	/**
	 * Lets other code choose the playlist that later SAVE and EXPAND intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio508196_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	
	/**
	 * Wraps the playlist in a loader only to serialise it. Success stores SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A null playlist or filename, an empty filename, or an
	 * IOException stores ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is stored before the loader is replaced, so onDestroy, which skips the loader
		// while saving, does not cancel this write.
		setStatus(PlaylistManagerStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		
		try {
			loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
			DataOutputStream out = null;
			try {
	        	// MODE_PRIVATE replaces any existing file of that name.
	        	out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
	        	loader.write(out);
	        	loader.state = Playlist.PlaylistLoader.LoadState.DONE;
			} catch (IOException e) {
				loader.state = Playlist.PlaylistLoader.LoadState.ERROR;
				throw e;
			} finally {
	    		// Flushing before close pushes out whatever is still buffered; close runs even when
	    		// the flush fails. An exception from the write itself is rethrown to the outer catch.
	    		if (out != null) {
	    			try {
		    			out.flush();
	    			} finally {
		    			out.close();
	    			}
	        	}
	    	}
			
			// Reached only after the write, flush and close all completed without an exception.
			setStatus(PlaylistManagerStatus.SAVED);
			Intent intent = new Intent();
	    	intent.setAction(Audio508196_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", 
    				filename);
	    	broadcaster.sendBroadcast(intent);
		} catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	
	
	/**
	 * The field is set first so broadcastError reads the new value. commit writes synchronously,
	 * so readStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = this.getSharedPreferences("com.renveria.alanwalkernewalbum.Audio508196.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Carries the current status name so receivers can tell which failure happened. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
    	intent.setAction(Audio508196_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) 
    		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", 
    				filename);
    	if (playlistId != null)
    		intent.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.PLAYLIST_ID", 
   				playlistId);
    	broadcaster.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistManagerStatus.EXPANDING == readStatus(context));
	}


	/**
	 * Both helpers reflect the last persisted status, not whether the service is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus st = readStatus(context);
		
		return (PlaylistManagerStatus.LOADING == st || PlaylistManagerStatus.EXPANDING == st);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus st = readStatus(context);
		
		return (PlaylistManagerStatus.SAVING == st || PlaylistManagerStatus.EXPANDING == st);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast path uses this, so it has to exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels only work that is pending or running. The loader is left alone while status is
	 * SAVING.
	 */
	@Override
    public void onDestroy() {
		//cancel loading
		if (status != PlaylistManagerStatus.SAVING && loader != null)
			if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING 
					|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		//cancel expansion
		if (expander != null)
			if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING 
				|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
				expander.cancel();
		
    	super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
        if (action == null)
        	return;

        if (action.equals(Audio508196_PlaylistManager.getActionPrefix() + "action.LOAD")) {
            // Persisted before validation, so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistManagerStatus.LOADING);
            
            String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME");
            // One day. This default applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAgeMillis = intent.getLongExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        		return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Cancellation wins over a successful load. The playlist is not made current and ERROR
            // carries CANCELLED_LOADING, even though loadPlaylist may already have handed it to
            // AudioService.
            if (cancelled 
            		|| (loader != null && loader.isCancelled()) 
            		|| (expander != null && expander.isCancelled())) {//cancelled
        		setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
            else if (playlist != null) {//loaded, send broadcast
            	Intent broadcast = new Intent();
            	broadcast.setAction(Audio508196_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	
            	currentPlaylist = playlist;
            	broadcast.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", 
            			filename);
            	broadcast.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.PLAYLIST_ID", 
            			playlist.id);
            	broadcaster.sendBroadcast(broadcast);
            }
            else {
            	// STATUS holds the reason loadPlaylist recorded (STALE, NOT_FOUND or
            	// ERROR_LOADING), or LOADING when the loader ended in its ERROR state without
            	// throwing.
            	Intent broadcast = new Intent();
            	broadcast.setAction(Audio508196_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.STATUS", 
            			status.name());
            	broadcast.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME", 
            			filename);
            	broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (action.equals(Audio508196_PlaylistManager.getActionPrefix() + "action.SAVE")) {
        	// Saves whatever is current. With no current playlist, savePlaylist stores
        	// ERROR_SAVING.
        	setStatus(PlaylistManagerStatus.SAVING);

        	savePlaylist(currentPlaylist, 
        			intent.getStringExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME"));
        }
        else if (action.equals(Audio508196_PlaylistManager.getActionPrefix() + "action.EXPAND")) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            
            if (currentPlaylist != null) {
            	playlistId = currentPlaylist.id;
            	
            	// Each missing resource-id extra becomes 0.
            	int filesIds = intent.getIntExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesIds = intent.getIntExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsIds = intent.getIntExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesIds = intent.getIntExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.FILENAME");
            	// With no filename extra, "".equals(null) is false, so this depends only on the
            	// flag. savePlaylist then rejects the null name with ERROR_SAVING.
            	boolean saveAfterExpanding = (! "".equals(filename) 
            			&& intent.getBooleanExtra(
            					"com.renveria.alanwalkernewalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            					false));
            	
            	if (cancelled) {
            		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylist.id);
                	return;
            	}
            	else if (currentPlaylist != null) {
	            	Resources res = this.getResources();
	            	if (res != null) {
		            	// The expander copies the current playlist's metadata, then appends tracks
		            	// from four parallel string arrays before building.
		            	expander = new Playlist.PlaylistExpander(
		            			currentPlaylist.id, 
		            			currentPlaylist.name);

		            	String[] files = res.getStringArray(filesIds);
		            	String[] titles = res.getStringArray(titlesIds);
		            	String[] descriptions = res.getStringArray(descriptionsIds);
		            	String[] trackTypes = res.getStringArray(trackTypesIds);
		            	
		            	expander.title = currentPlaylist.title;
		            	expander.artist = currentPlaylist.artist;
		            	expander.description = currentPlaylist.description;
		            	expander.artwork = currentPlaylist.artwork;
		            	expander.ownerClassName = currentPlaylist.ownerClassName;
		            	
		            	playlist = expander
		            			.addTracks(
		            					files, 
		            					titles, 
		            					descriptions, 
		            					trackTypes)
		            			.build();
	            	}
            	}
            	
            	// expander can still be null only when getResources returned null; playlist is
            	// then null and the branch below reports ERROR_EXPANDING.
            	if (expander == null || !expander.isCancelled()) {//not cancelled

            		if (playlist != null) {
            			setStatus(PlaylistManagerStatus.EXPANDED);
            			// The service gets the expanded playlist; currentPlaylist is replaced
            			// only below.
            			AudioService.onPlaylistExpanded(playlist);

            			Intent broadcast = new Intent();
            			broadcast.setAction(Audio508196_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The playlist is made current before the broadcast, so receivers calling
            			// getCurrentPlaylist see the expanded one.
            			currentPlaylist = playlist;
            			broadcast.putExtra("com.renveria.alanwalkernewalbum.PlaylistManager.extra.PLAYLIST_ID", 
            					playlist.id);
            			broadcaster.sendBroadcast(broadcast);

    		            // Saving runs in the same worker call, so the status moves from EXPANDED
    		            // to SAVING and then to SAVED or ERROR_SAVING.
    		            if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
            			}
            		}
            		else {
            			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	}
            	else {
            		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else {
            	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        }
        else if (action.equals(Audio508196_PlaylistManager.getActionPrefix() + "action.CANCEL")) {
        	// handled in onStartCommand
        }
	}

	
	/**
	 * Runs on the main thread, so a CANCEL reaches the loader and expander while the worker is
	 * still busy. The intent is still passed to super and queued, which ends in the empty CANCEL
	 * branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if (intent.getAction() != null)
				if (intent.getAction().equals(Audio508196_PlaylistManager.getActionPrefix() + "action.CANCEL")) {
					cancelled = true;
		        	
		        	//cancel loading
		        	if (loader != null)
		        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					
		        	//cancel expansion
		        	if (expander != null)
		        		expander.cancel();
		        	
					// Asks the service to stop, which leads to onDestroy.
					this.stopSelf();
				}

       return super.onStartCommand(intent, flags, startId);
    }

}
