/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences. The static helpers such as getStatus
 * and isLoadingOrExpanding can therefore read the last state from any context without the service
 * instance. A loaded or expanded playlist is kept in a static field, and expand and save work on
 * whatever it holds, so a successful load or setCurrentPlaylist must come first. Cancel intents
 * are handled in onStartCommand on the main thread, which flags the loader, the expander and the
 * cancelled field that the worker thread checks between steps.
 */
package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio57243_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; every action and broadcast name below is built on it.
	 */
	private static final String ACTION_PRFX = "com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PRFX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PRFX + "action.EXPAND";	
	private static final String ACTION_CANCEL = ACTION_PRFX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PRFX + "action.SAVE";

	private static final String BR_PLAYLIST_LOADED = ACTION_PRFX + "broadcast.PLAYLIST_LOADED";
	private static final String BR_PLAYLIST_NOT_LOADED = ACTION_PRFX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BR_PLAYLIST_EXPANDED = ACTION_PRFX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BR_PLAYLIST_SAVED = ACTION_PRFX + "broadcast.PLAYLIST_SAVED";
	private static final String BR_ERROR = ACTION_PRFX + "broadcast.ERROR";

	private static final String EXTRA_PRFX = "com.mivorio.dev378700.app447192.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PRFX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PRFX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PRFX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PRFX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PRFX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PRFX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRFX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRFX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRFX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev378700.app447192.Audio57243.PlaylistManager";
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	private static final String LOG_TAG = "Audio57243_PlaylistManager";
	/**
	 * Read by onDestroy and onStartCommand on the main thread while onHandleIntent writes it on
	 * the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created on the worker thread, but onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class; LOAD checks it after loading, EXPAND
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio57243_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * Builds an explicit LOAD intent. Its max age of 0 skips the age test in loadPlaylist, which
	 * applies only when maxAge > 0.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio57243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Set the max. age, for the downloaded playlist, to 0 to disable
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails or is stale, when the file is missing, or on
	 * an IOException. Cancel leaves the status as it was; failure sets ERROR_LOADING and the other
	 * cases set their own status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before loading, and age is measured from this time. With maxAge 86,400,000
				// (one day) and timestamp 25 hours earlier, age is 90,000,000 and the playlist is
				// STALE.
				final long now = System.currentTimeMillis();
				// Blocks this worker thread; a CANCEL that arrives meanwhile marks this loader
				// CANCELLED from the main thread.
				this.loader.load(this, filename);
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Has the loading been cancelled, or has an error occurred?
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist;
				}
				
				final long age = now - this.loader.timestamp;
				
				// Don't load this playlist if it is "too old"
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent broadcasts the load and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/*
	 * Get the current status of playlist operations
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // With no stored key, UNKNOWN is returned; valueOf expects a constant name as written by
        // saveStatusPref.
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
	        final String statusStr = settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
	        status = PlaylistStatus.valueOf(statusStr);
        }
        
        return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PRFX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException takes the same path after its stack trace is printed. On success
	 * it broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader alone, so a running save is
			// not cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field and the preference together, so broadcasts built here and getStatus callers
	 * elsewhere see the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref(PREF_PLAYLIST_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        this.broadcastManager.sendBroadcast(intent);		
	}

    /*
	 * Store a playlist status in the shared preferences
	 */
	private void saveStatusPref(final String prefName, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously on this thread, so a getStatus call right after this
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS always carries the current status, which tells receivers which failure or
	 * cancellation occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and the framework calls
		// onCreate before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled during SAVING, but an active expander is cancelled whatever
		// the status.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null &&
			(this.expander.isPending() || this.expander.isRunning())) {
				this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max. age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast instead of
					// PLAYLIST_NOT_LOADED.
					if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
			        
					if (playlist != null) {						
						// Broadcast that loading is finished
				        if (playlist != null) {					        
					        Intent loadIntent = new Intent();
					        loadIntent.setAction(BR_PLAYLIST_LOADED);
					        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // Only a successful load replaces the shared playlist; a failed one
					        // leaves the previous playlist in place.
					        currentPlaylist = playlist;
					        loadIntent.putExtra(EXTRA_FILENAME, filename);
					        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        this.broadcastManager.sendBroadcast(loadIntent);
				        }
					}
					else {
				        Intent loadIntent = new Intent();
				        loadIntent.setAction(BR_PLAYLIST_NOT_LOADED);
				        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
				        loadIntent.putExtra(EXTRA_STATUS, this.status.name());
				        loadIntent.putExtra(EXTRA_FILENAME, filename);
				        this.broadcastManager.sendBroadcast(loadIntent);
					}
					
					return;
				}
				
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from four string-array resources whose ids come in the
				// intent. It keeps the current playlist's id, name, folder, category, version and
				// extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist thisPlaylist = currentPlaylist;
				
				if (thisPlaylist != null) {
					final String playlistId = thisPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String suppliedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty. A missing
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(suppliedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					// Checked before any resource is read, so a CANCEL handled earlier on this
					// instance stops the expansion without work.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					}
					else if (thisPlaylist != null) {						
						final Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
							
							if (expander != null) {	
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descrsResId);
								final String[] encTrackTypes = res.getStringArray(trackTypesResId);
				
								// Copy the fields of the original playlist
								expander.folder = thisPlaylist.folder;
								expander.category = thisPlaylist.category;
								expander.version = thisPlaylist.version;
								expander.extras = thisPlaylist.extras;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, encTrackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled during expand by onStartCommand or onDestroy;
					// that outcome wins even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified before the broadcast and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Broadcast that expanding is finished
				        if (expandedPlaylist != null) {
					        Intent expandIntent = new Intent();
					        expandIntent.setAction(BR_PLAYLIST_EXPANDED);
					        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        currentPlaylist = expandedPlaylist;
					        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        this.broadcastManager.sendBroadcast(expandIntent);
				        }
				        
				        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
				        // and then to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) {
				        	savePlaylist(expandedPlaylist, suppliedFileName);
				        }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					return;
				}

				// Reached when there is no current playlist, so the error carries neither filename
				// nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist, which can be null if nothing has been loaded or set.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect
		// while the worker is still busy with an earlier intent. The intent is then still queued
		// through super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
