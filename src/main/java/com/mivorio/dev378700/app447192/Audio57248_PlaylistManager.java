/*
 * Runs playlist loading, expansion and saving as an IntentService, so requests are handled one at
 * a time on a worker thread. Each phase is recorded as a PlaylistStatus, both in a field and in
 * the service's SharedPreferences, and each outcome is reported by a local broadcast whose action
 * is PACKAGE_NAME plus a suffix. A load reads a file through Playlist.PlaylistLoader, can reject
 * an old file by its timestamp, and stores the result in the static currentPlaylist. An expand
 * builds a new playlist from four resource string arrays through Playlist.PlaylistExpander,
 * replaces currentPlaylist, and can then save it. Cancel requests are caught in onStartCommand on
 * the main thread, which sets volatile fields that the worker checks once a load or expand
 * returns.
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

public class Audio57248_PlaylistManager extends IntentService {
    /**
     * Action suffixes: the actual broadcast action is PACKAGE_NAME followed by the suffix, for
     * example PACKAGE_NAME + ".broadcast.ERROR", so receivers must register that full string.
     */
    public static final String PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = ".broadcast.ERROR";
    public static final String FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the status name in ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can tell
     * which phase ended and how.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.CANCEL";

    /**
     * Expand extras holding string-array resource ids; each is read with a default of 0 when
     * absent.
     */
    private static final String FILES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the SharedPreferences file that holds the status, prefixes every broadcast action, and
     * forms getKeyPrefix.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev378700.app447192.Audio57248.PlaylistManager";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses 86,400,000 ms.
     */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it is shared by every service instance and by the static accessors; a successful
     * load or expand replaces it, while expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it; setStatus keeps the
     * persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader, expander and cancelled are volatile because onStartCommand on the main thread
     * changes them while the worker may still be using them; in this class cancelled is only ever
     * set to true.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio57248_PlaylistManager() {
        super("Audio57248_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent with a max age of 0, so a file loaded through it is
     * never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String albumFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio57248_PlaylistManager.class);
        intent.putExtra(Audio57248_PlaylistManager.FILENAME, albumFileName);
        intent.putExtra(Audio57248_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, leaving STALE, NOT_FOUND
     * or ERROR_LOADING in status; after a cancel without failure the status stays LOADING and the
     * caller detects the cancel itself. The time is taken before load, so the age is measured from
     * the start of the request.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. For
                    // example, a file saved 90,000,000 ms ago with a limit of 86,400,000 gives
                    // STALE and null.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set and AudioService told before onHandleIntent stores the playlist
                    // and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws on a name that is not a
     * constant; in this class the only writer is saveStatus, which stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PACKAGE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio57248_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast, as does an IOException from save; only a successful save returns early and skips
     * that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preferences together, so readStatus callers elsewhere see the same
     * phase that the next broadcast reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the value is stored before the caller sends its broadcast;
     * its boolean result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts in the current status name, so it must be called after setStatus; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PACKAGE_NAME + ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they give the last phase
     * written, which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this instance, so it has to be created before any intent
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone during SAVING so that a save already in progress is not cut
        // short, while a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Absent extra means 86,400,000 ms; createLoadIntent always sends 0, which turns
                // the check off.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist left LOADING. The expander check sees
                    // an expander left by an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was neither cancelled nor
                        // failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio57248_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                final String playlistId = playlist.id;
                String filename = null;
                boolean saveAfterExpanding = false;
                // A cancel received before this intent stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final Resources resources = getResources();
                    filename = intent.getStringExtra(FILENAME);
                    // "".equals(null) is false, so a missing filename still reads the flag; with
                    // the flag true, savePlaylist then gets null and reports ERROR_SAVING after
                    // EXPANDED.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the existing basic info over to the expander
                            expander.artist = playlist.artist;
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artworkUrl = playlist.artworkUrl;
                            // Build the expanded playlist from the resource arrays
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion wins over any
                // playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // Order: EXPANDED is persisted, AudioService is told, currentPlaylist is
                    // replaced and broadcast, and only then the optional save moves status to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio57248_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy: it sets the flag, marks the loader cancelled, cancels the expander and
     * stops the service. The cancel intent is still passed to super, so it is queued like any
     * other; onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
