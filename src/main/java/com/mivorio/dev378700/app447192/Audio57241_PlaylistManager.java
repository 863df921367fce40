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
 * The playlist manager.
 * <p/>
 * Manages all the playlist loading, saving and expansion functions.
 * <p/>
 * Uses {@link IntentService} to perform the actual expansion and loading
 * on a background thread.
 * <p/>
 */
public class Audio57241_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which lacks the
     * "Audio57241" part. Senders must use the constants rather than rebuilding the strings.
     */
    private static final String PREFIX = "com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev378700.app447192.PlaylistManager.extra.";

    /**
     * Status is kept in this preferences file so the static helpers can read it from any
     * component, even when no service instance exists.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev378700.app447192.Audio57241.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * This action indicates that this service must load a playlist from the
     * file given in {@link #EXTRA_FILENAME}.
     *
     * @see #BROADCAST_PLAYLIST_LOADED
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * This action indicates that this service must expand the current playlist
     * from the string-array resources given in the intent extras.
     *
     * @see #BROADCAST_PLAYLIST_EXPANDED
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * This action indicates that this service must save the current playlist to
     * a file.
     *
     * @see #BROADCAST_PLAYLIST_SAVED
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * This action cancels any loading or expanding in progress and stops the
     * service.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast notification that the playlist loaded successfully.
     * <p/>
     * The playlist information can be retrieved using the functions in this
     * file
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast notification that no playlist could be loaded from the file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast notification that the playlist expanded successfully.
     * <p/>
     * The playlist information can be retrieved using the functions in this
     * file
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * This broadcast indicates that this service saved the current playlist to
     * the destination file successfully.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast notification that the task failed.
     * <p/>
     * The status is sent in {@link #EXTRA_STATUS}.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. This applies only when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared here, so every later load or expand on this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Loading and saving share this field; onDestroy checks the status so that an in-progress save
     * is not cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return PREFIX;
    }

    public Audio57241_PlaylistManager() {

        super("Audio57241_PlaylistManager");
    }

    /**
     * Creates an intent used to start the service in order to load the current
     * playlist, with no limit on the age of the file.
     *
     * @param context
     *            Context required to create the {@link Intent}.
     * @param filename
     *            The filename used to load the playlist.
     * @return The new {@link Intent} targeting this service.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio57241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist compares against the age only when
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is
     * missing, could not be read, or is older than maxAgeMillis when that is
     * positive.
     *
     * @param importFilename
     *            The file to load the playlist from.
     */
    private Playlist loadPlaylist(String importFilename, long maxAgeMillis) {
        // A new store for each load, so a cancel from onStartCommand reaches the one now running.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        PlaylistStatus newStatus;

        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when the request started.
                // Example: a file 30 minutes old has fileAge 1,800,000, under the default
                // 86,400,000.
                long startTime = System.currentTimeMillis();
                loader.load(this, importFilename);

                // A cancelled load returns null without setting a status here; onHandleIntent
                // then decides which broadcast to send. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // the file might be stale
                    long fileAge = startTime - loader.timestamp;
                    // A negative age means the file's timestamp is in the future, and that also
                    // counts as stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null with status STALE, so the NOT_LOADED broadcast carries
                        // STALE in EXTRA_STATUS.
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before sendLoadedBroadcast makes this the current
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file is not logged; it leads to a NOT_LOADED broadcast with status
                // NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Helper method used to read the last stored status of the playlist manager
     * from the shared preferences.
     *
     * @return The status stored in the shared preferences, or
     *         {@link PlaylistStatus#UNKNOWN} if not found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so it outlives the service instance. It is replaced only through setCurrentPlaylist,
     * which the loaded and expanded broadcasts call.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist.
     *
     * @param playlist
     *            The new playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return The playlist, or null if none loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether any other part of the app is expanding the current
     * playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the committed status, not a live flag, so it reports the last value written
        // even when no service is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether any other part of the app is loading or expanding the
     * current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether any other part of the app is saving or expanding the
     * current playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the file task unless saving; always cancel expanding
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent; there is nothing to do then.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Committed before the filename is validated, so isLoadingOrExpanding sees the request
            // at once.
            setStatus(PlaylistStatus.LOADING);

            final String importFilename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty name fails without touching the file store. A null name also leaves
            // EXTRA_FILENAME out of the broadcast.
            if (importFilename == null || "".equals(importFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(importFilename, null);
            } else {
                Playlist playlist = loadPlaylist(importFilename, maxAgeMillis);
                // Any cancellation counts, including an expander left cancelled by an earlier
                // EXPAND on this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(importFilename, null);
                } else {
                    if (playlist != null) {
                        sendLoadedBroadcast(importFilename, playlist);
                    } else {

                        sendNotLoadedBroadcast(importFilename);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the static current playlist, so a load or an earlier expand must
            // have set it.
            Playlist expandingPlaylist = getCurrentPlaylist();

            String playlistId;
            Playlist expandedPlaylist = null;

            if (expandingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            } else {

                playlistId = expandingPlaylist.id;
                // Each resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for 0. All four must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String exportFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saving may be requested with no name;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(exportFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandingPlaylist.id);
                    return;
                } else if (expandingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The template fields are copied from the current playlist before
                            // expand() runs.
                            expander.directory = expandingPlaylist.directory;
                            expander.pattern = expandingPlaylist.pattern;
                            expander.extension = expandingPlaylist.extension;
                            expander.title = expandingPlaylist.title;

                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand(), so a cancel that arrives during expansion discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    sendErrorBroadcast(null, playlistId);

                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before sendExpandedBroadcast replaces the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        sendExpandedBroadcast(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, exportFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist or an empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            Playlist savingPlaylist = getCurrentPlaylist();
            String exportFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(savingPlaylist, exportFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so this flag and the cancels below reach
                // a task still running in onHandleIntent.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service runs onDestroy, which cancels what is still pending or
                // running, except a save.
                stopSelf();
            }
        }
        // super queues every intent, including CANCEL, which then reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist
     *            The playlist to save.
     * @param filename
     *            The name of the file into which the playlist is saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader, so a later cancel targets this save store.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            sendSavedBroadcast(filename);

        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Set the status of the playlist manager and store it in the shared
     * preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves onDestroy and the broadcast extras; the preference copy serves the
        // static readers.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status matches before any following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendExpandedBroadcast(Playlist expandedPlaylist) {

        if (expandedPlaylist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the expanded
            // playlist.
            setCurrentPlaylist(expandedPlaylist);

            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {

        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call; callers always set the status
        // first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);

        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
