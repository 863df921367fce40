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

/**
 * Gets a list of files to play, along with associated metadata, from a file.
 */
public class Audio57245_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, so no broadcast may be sent before that. LocalBroadcastManager keeps the
     * result broadcasts inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the IntentService worker thread and read by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance. The IntentService stops itself once
     * its queue is empty, and the next request gets a new instance.
     */
    private static Playlist currentPlaylist;

    public Audio57245_PlaylistManager() {
        super("Audio57245_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check in loadPlaylist, so the file loads however
        // old it is. Intents without this extra get the one-day default in onHandleIntent instead.
        Intent createdIntent = new Intent(ACTION_LOAD, null, context, Audio57245_PlaylistManager.class);
        createdIntent.putExtra(EXTRA_FILENAME, filename);
        createdIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return createdIntent;
    }

    /**
     * Gets the prefix for the actions handled by this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.";
    }

    /**
     * Loads a playlist synchronously, and returns the new playlist object.
     * @param filename The name of the file to load
     * @param maxAgeMilliseconds The maximum age of the file in milliseconds. The file is not loaded if it is older.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        playlistLoader = loader;
        if (loader != null) {
            try {
                // The time is taken before loading so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                // Load the playlist from the file system
                loader.load(this, filename);

                // A cancelled load returns null and leaves the status as it was; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Get the age of the current playlist
                    long current_playlist_age = now - loader.timestamp;

                    // Should we load this playlist?
                    if (maxAgeMilliseconds <= 0 ||
                            (current_playlist_age >= 0 && current_playlist_age <= maxAgeMilliseconds)) {
                        // Example: with a maximum of 86400000 (one day), a file stamped two hours
                        // ago has an age of 7200000 and loads as FRESH. One stamped two days ago
                        // is STALE. A timestamp later than now gives a negative age, which is
                        // STALE unless the maximum is 0 or less.
                        newPlaylist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so callers
                // can tell it apart from a read failure.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expanding
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader is doing the save, so it is left running; only a load is
            // cancelled. The expander is cancelled whatever the status.
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Updates the current status
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The status is persisted on every change so the static readers can query it from other
        // components without a reference to this service. commit() writes synchronously, so the
        // value is stored by the time this returns.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * Stores a status value under the given name
     */
    private void storeStatus(String valueName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(valueName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads a status value from the last stored value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other value.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Gets the current loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the service currently expanding a playlist?
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service currently loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service currently saving or expanding a playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Handles the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);   // 1 day

                // An empty or missing name fails before any file access. broadcastError leaves out
                // a null filename.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                // A cancel from onStartCommand overrides whatever status loadPlaylist set, and is
                // reported through BROADCAST_ERROR rather than NOT_LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist == null) { // Playlist not loaded; the status contains the reason
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                Intent broadcastIntent = new Intent();
                if (newPlaylist != null) {
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers that call getCurrentPlaylist
                    // already see the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } // LOAD Handler
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expanding works on the playlist most recently loaded or expanded. With none, the
                // request ends as ERROR_EXPANDING with no playlist ID.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    // Captured here so the error broadcasts below can name the playlist.
                    final String expandedPlaylistId = basePlaylist.id;

                    // Get resource IDs
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Only an empty name turns off saving here. A null name still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    final String exportFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Should the playlist be saved after being expanded?
                    final boolean saveAfterExpanding = !"".equals(exportFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }

                    // Expand the playlist
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                // All four array IDs must be supplied: the default 0 is not a
                                // valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                final String[] resourceFiles = resources.getStringArray(filesResId);
                                final String[] resourceTitles = resources.getStringArray(titlesResId);
                                final String[] resourceDescriptions = resources.getStringArray(descriptionResId);
                                final String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);

                                // Options, settings, metadata and extras carry over from the base
                                // playlist so the expanded playlist keeps them.
                                playlistExpander.options = basePlaylist.options;
                                playlistExpander.settings = basePlaylist.settings;
                                playlistExpander.metadata = basePlaylist.metadata;
                                playlistExpander.extras = basePlaylist.extras;

                                newPlaylist = playlistExpander
                                        .expand(resourceFiles,
                                                resourceTitles,
                                                resourceDescriptions,
                                                resourceTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expansion so that a cancel arriving while expand was running
                    // wins over its result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and runs before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent broadcastIntent = new Intent();
                        if (newPlaylist != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as in the LOAD handler.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final status when a save follows.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, exportFileName);
                            return;
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } // EXPAND Handler
            else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or a missing file name makes savePlaylist report
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } // SAVE Handler
            else if (ACTION_CANCEL.equals(action)) {
                // Handled by the method onStartCommand
            }
        }
    }

    /**
     * Broadcasts an intent indicating that a playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an intent indicating that an error has occurred
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra reports the current status, so callers set the status first. Filename and
        // playlist ID are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a playlist synchronously
     *
     * @param playlist The playlist to save
     * @param filename The name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader so that onDestroy, seeing SAVING, leaves this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called when the service is started
     *
     * @param intent  The intent
     * @param flags   Flags
     * @param startId The ID of the incoming request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent waits in the
        // worker queue. That is why CANCEL is acted on here and not in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any loading or expanding
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent; onHandleIntent does nothing for it when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maximum age of the playlist file, in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of the playlist file to load or save
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";

    /**
     * Flag to save the playlist after it has been expanded
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS";

    /**
     * The ID of a playlist
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ID for file names loaded from a string array
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID for titles loaded from a string array
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID for descriptions loaded from a string array
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID for track types loaded from a string array
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intents this class can handle

    /**
     * Loads a playlist from a file
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Expands a playlist loaded in memory
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Saves a playlist loaded in memory (e.g. after expanding) to a file
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Cancel loading or expanding a playlist
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intents broadcast by this class

    /**
     * A playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The playlist could not be loaded. The status is in the extra EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Some error occurred. The EXTRA_STATUS will contain the reason.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
