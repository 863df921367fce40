/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a local broadcast carrying filename, playlist id or status. Every
 * status change goes both to a volatile field and to SharedPreferences under the key STATUS, so
 * the static isLoading, isBusy and isExpanding checks can read it from any Context without a
 * service reference. The loaded or expanded playlist is kept in a static field, and expand and
 * save act on whatever it holds, so a load or setCurrentPlaylist must fill it first. Cancel
 * requests are handled on the main thread in onStartCommand and reach the worker through volatile
 * flags.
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

public class Audio57239_PlaylistManager extends IntentService
{
	// action parameters
	static final String PARAM_FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted age of the stored playlist in milliseconds; 0 or less accepts any age.
	 */
	private static final String PARAM_MAX_AGE_MILLIS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PARAM_PLAYLIST_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.PLAYLIST_ID";
	static final String PARAM_STATUS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // status for current request or last one if no request in progress
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// broadcasts
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each
	 * broadcast also carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_ERROR = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // actions for Intent
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
	 * main thread, mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; once true, any later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; it is the playlist that expand and save work
     * on.
     */
    private static Playlist currentPlaylist;

	public Audio57239_PlaylistManager() 
	{
		super("Audio57239_PlaylistManager");
	}

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * True only while saving or expanding; LOADING does not count as busy.
	 */
	static boolean isBusy(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist however old it is; an intent without
	 * this extra gets one day, 86400000 ms, instead.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio57239_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Captured before loading, so the age is measured from the start of the request.
				// With a one-day limit, a loader timestamp 1000 ms before now gives age 1000 and
				// FRESH. A timestamp later than now gives a negative age and STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open sets no status here; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is handed the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} 
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, which is what
				// gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		// No playlist, or a null or empty name, fails at once with ERROR_SAVING; the error
		// broadcast then lacks a filename extra when the name is null.
		if (playlist == null || saveFilename == null || "".equals(saveFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
		// alone, so a save is not marked cancelled there.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(saveFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
	}

	private static final String PREFS_NAME = "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager";

    /**
     * Key prefix built from the preferences file name plus a dot.
     */
    public static String prefsKeyPrefix()
    {
        return PREFS_NAME + ".";
    }

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling thread, which is the worker thread
				// for every setStatus call.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant; with no STATUS key the result stays UNKNOWN.
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the error and NOT_LOADED broadcasts; the stored copy feeds the static
		// status checks.
		this.status = status;
		storeStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING)
        {
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The cancel intent is still passed to super and later reaches
		// onHandleIntent, where it matches no action.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before validation so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Without the extra, the age limit is one day.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLIS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand, a cancelled loader or a cancelled expander all end
				// the load as CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) 
						     || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
			
				}
				else if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before sending, so receivers can read it through getCurrentPlaylist.
		            currentPlaylist = playlist;
			    	broadcast.putExtra(PARAM_FILENAME, filename);
			    	broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
			    	// ERROR_LOADING.
			    	broadcast.putExtra(PARAM_STATUS, status.name());
			    	broadcast.putExtra(PARAM_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					int fileArrayResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descArrayResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(PARAM_FILENAME);
					// A missing filename is null, which passes this test, so saving then depends
					// on the boolean extra alone and savePlaylist rejects the null name with
					// ERROR_SAVING.
					boolean save = !"".equals(saveFilename);
					save = save && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					// Checked before any work, so no expander is created for a cancelled request.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								// The four string arrays are handed to the expander along with
								// artist, album, genre and artwork copied from the current
								// playlist.
								String[] files = resources.getStringArray(fileArrayResId);
								String[] titles = resources.getStringArray(titleArrayResId);
								String[] descriptions = resources.getStringArray(descArrayResId);
								String[] trackTypes = resources.getStringArray(trackTypeArrayResId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.artworkUrl = playlist.artworkUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expanding takes precedence over any result built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						boolean expanded = expandedPlaylist != null;
						if (expanded)
						{
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, and currentPlaylist
                            // becomes it after this call.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expandedPlaylist;
					    	broadcast.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcast);
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVED or ERROR_SAVING.
							if (save)
							{
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries no id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
				// then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Each error broadcast carries the status set just before it; filename and id are added
    	// only when not null.
    	broadcast.putExtra(PARAM_STATUS, status.name());
    	if (filename != null)
    	{
    		broadcast.putExtra(PARAM_FILENAME, filename);
    	}
    	if (id != null)
    	{
    		broadcast.putExtra(PARAM_PLAYLIST_ID, id);
    	}
        broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Static access to the playlist shared across service instances; setCurrentPlaylist replaces
     * what the next expand or save uses.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio57239_PlaylistManager.currentPlaylist = playlist;
    }
}
