/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Every step records a PlaylistStatus twice: in
 * the volatile status field and in a private SharedPreferences file. Other components can poll
 * that file through readStatus and the isXxx helpers. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and later EXPAND and SAVE intents read it, so one of them needs a prior
 * load or a setCurrentPlaylist call. Cancel intents are acted on in onStartCommand, which sets
 * flags the worker checks and stops the service; onDestroy also cancels a pending or running
 * loader or expander.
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

/**
 * This class deals with loading, saving and expanding playlists. The activities should send intents for these operations to this
 * service and then register for broadcast intents to be notified when the operation has completed.
 */
public class Audio57244_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched by onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand, before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.action.CANCEL";
    /** Broadcast sent to notify other components that the playlist has been loaded and is ready to use. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast sent to notify other components that the playlist failed to loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast sent to notify other components that the playlist has been expanded and is ready to use. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent after savePlaylist writes the file, with EXTRA_FILENAME set to the target name.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app447192.Audio57244."
            + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure or cancellation ends in this broadcast, with EXTRA_STATUS holding the status
     * name and EXTRA_FILENAME or EXTRA_PLAYLIST_ID added only when known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app447192.Audio57244." +
            "PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";
    /**
     * The resource-id extras name string arrays read during expansion; an absent extra becomes 0,
     * which getStringArray cannot resolve and so throws Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the staleness check off; a load intent without this extra gets
     * one day, 24*60*60*1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; a missing filename still passes
     * and then fails in savePlaylist with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences file that stores the status name under PREF_STATUS, written by
     * saveStatusPreference and read by readStatus.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev378700.app447192.Audio57244.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** This is the loader used to load and save the playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** This is the expander used for the playlist that is being expanded. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue is
     * empty; EXPAND and SAVE read it, and the notify methods replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    // This is volatile since it may be set from another thread.
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status, used for the EXTRA_STATUS of broadcasts and by
     * onDestroy to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Get the status of the playlist manager.
     *
     * @param context
     *            Context to use.
     * @return Playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(PREF_STATUS)) {
                String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored string matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return(result);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness test, so any file that loads
        // without failing is accepted.
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio57244_PlaylistManager.class);
        // Add filename as extra
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        // The file should never be too old to load
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(msgIntent);
    }

    public static String getPreferencesName() {
        return PREF_FILENAME + ".";
    }

    /**
     * @return the current playlist or <code>null</code> if none has been loaded. 
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Check if a playlist is expanding.
     * @param context
     *            Context to use
     * @return true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The isXxx helpers read the persisted status rather than the field, so they work without
        // a reference to a running service.
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being loaded or expanded.
     * @param context
     *            Context to use
     * @return true if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return(st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being saved or expanded.
     * @param context
     *            Context to use
     * @return true if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return(st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    public Audio57244_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio57244_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this LocalBroadcastManager, so only receivers registered in
        // the same process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ask the loader to stop. We don't do this while saving.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by writing its state directly, and only when it is still
            // pending or running.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources aRes;
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is read, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // Load playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the service flag, the new loader or an
                    // expander left from an earlier expand reports cancellation.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(loaded != null) {
                            notifyPlaylistLoaded(filename, loaded);
                        } else {
                            // The status in this broadcast is whatever loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the rest of the expansion works on one playlist,
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist tmpPlaylist = currentPlaylist;
                if(tmpPlaylist != null) {
                    String plid = tmpPlaylist.id;
                    // The id is kept in plid so the cancellation and error broadcasts below can
                    // still name the playlist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename yields null here, which passes this test and fails later
                    // in savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand playlist
                    Playlist expandedPlaylist = null;
                    // Catches a cancel that arrived before expansion started; no expander is
                    // created then.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPlaylist.id);
                        return;
                    } else if(tmpPlaylist != null && (aRes = getResources()) != null) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it from another thread.
                        expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
                        if(expander != null) {
                            String[] files = aRes.getStringArray(filesResId);
                            String[] titles = aRes.getStringArray(titlesResId);
                            String[] descriptions = aRes.getStringArray(descriptionsResId);
                            String[] types = aRes.getStringArray(typesResId);

                            // Copy the playlist's properties to the expander
                            expander.title = tmpPlaylist.title;
                            expander.description = tmpPlaylist.description;
                            expander.file = tmpPlaylist.file;
                            expander.type = tmpPlaylist.type;
                            // The four arrays are taken from resources and passed to expand
                            // together with the properties copied above; build yields the finished
                            // playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                    // Check if interrupted
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                        return;
                    }

                    if(expandedPlaylist != null) {
                        // Order matters: the status is set, AudioService is told,
                        // notifyPlaylistExpanded makes this the current playlist and broadcasts,
                        // and only then is the file written.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        notifyPlaylistExpanded(expandedPlaylist);
                        // Save it
                        if(saveAfterExpanding) {
                            // Saving reports its own SAVED or error broadcast, separate from the
                            // expanded broadcast already sent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // busy instead of waiting in the queue behind it. The cancelled flag is never cleared, so
        // later intents handled by this same instance are also treated as cancelled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // If canceled, the operation will end as soon as the loader stops
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for anything still
            // pending or running.
            stopSelf();
        }
        // The superclass queues the intent; a queued cancel does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A fresh loader replaces any earlier one, so cancel requests reach the current load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Record current time
                long now = System.currentTimeMillis();
                // Load playlist
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if the playlist is too old
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 25 hours ago, age is
                    // 90,000,000, so the status is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if(maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only produced on the fresh path; stale, failed and
                        // cancelled loads return null.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save it
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader for writing; it also becomes the loader that
            // onDestroy and cancel requests see.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Notify
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(String filename, String plid) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status already set by the caller, so receivers learn why the operation stopped.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(plid != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void setStatus(PlaylistStatus value) {
        // Save status
        status = value;
        // Persisting every change lets readStatus and the isXxx helpers follow progress from any
        // component.
        saveStatusPreference(PREF_STATUS, value);
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        // Notify
        if(playlist != null) {
            // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set current playlist
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcastIntent);
        }
    }

    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        // Notify
        if(playlist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set current playlist
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if(edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows; its boolean result is ignored.
                edit.commit();
            }
        }
    }
}
