/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static readStatus helpers let other
 * components check progress without holding the service. A successful load or expansion replaces
 * the static currentPlaylist, which later expand and save requests read, so a load must come
 * before them. Cancellation arrives through onStartCommand on the main thread, sets a volatile
 * flag and marks the loader and expander cancelled, and the worker checks these after each long
 * step.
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

public class Audio57247_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app447192.PlaylistManager.extra.";

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; it is only ever set to true, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * 86,400,000 ms, used as the max-age default when a load intent carries no age extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Replaced by each load and save; onDestroy and onStartCommand read it from the main thread to
     * cancel whatever operation is running.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Mirrors the last value stored by updateStatus; error and not-loaded broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any single service instance within the process; loads and expansions
     * set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String STATUS_PREFS = "com.mivorio.dev378700.app447192.Audio57247.PlaylistManager";
    private static final String STATUS = "STATUS";

    public Audio57247_PlaylistManager() {
        super("Audio57247_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio57247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the freshness check in loadPlaylist, so a stored playlist of
        // any age is accepted; without this extra the limit would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every unsuccessful path, with the reason in status, except for a cancelled
     * load, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long nowMillisecs = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns null without changing the status, leaving whatever the
            // caller set.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return playlist;
            }
            // Example: with a one-day limit and a timestamp 25 hours back, age is 90,000,000 ms,
            // above 86,400,000, so the result is STALE; a timestamp later than now gives a
            // negative age and is also STALE.
            long ageMillisecs = nowMillisecs - playlistStore.timestamp;
            if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                /* stored playlist is older than the allowed age */
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends its
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
     * for a string that is not a constant name, and storeStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers reflect the last stored status, not whether the service is currently running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; otherwise, or on an
     * IOException, the shared tail records ERROR_SAVING and broadcasts an error with the filename.
     * A successful save returns early to skip that tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /*playlistId*/);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step so readStatus and the broadcasts agree.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS, status);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on; every
     * caller passes STATUS as the key.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Listeners always get the status name; the filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* A save in progress is left to finish. */
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always passes
                // 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded; the expander is checked too because a cancel marks
                    // both.
                    if ((cancelled) ||
                            ((playlistStore != null) && (playlistStore.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /*playlistId*/);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist the last load or expansion published; with
                // none it ends in ERROR_EXPANDING with no playlist id.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename rules out saving; a null filename still follows the extra,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    Playlist expandedPlaylist;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if ((playlist == null) ||
                            ((resources = getResources()) == null) ||
                            ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null)) {
                        expandedPlaylist = null;
                    } else {
                        // The four arrays are read from resources and passed to expand in this
                        // order.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        /* carry the current playlist's attributes over to the expanded one */
                        expander.author = playlist.author;
                        expander.artworkUrl = playlist.artworkUrl;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    // Checked after expand because a cancel from the main thread can arrive while
                    // it runs; the result is then dropped.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later expand and save requests work on the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners then see
                        // SAVING, followed by a PLAYLIST_SAVED or an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /*filename*/, null /*playlistId*/);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself only when its inputs are valid.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* does nothing */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent rather than waiting behind
        // it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still running.
            stopSelf();
        }
        // The cancel intent is still queued through super, where onHandleIntent matches it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
