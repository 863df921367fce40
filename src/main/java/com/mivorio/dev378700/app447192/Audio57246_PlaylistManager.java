/*
 * Runs playlist loading, expansion and saving as an IntentService, so requests are handled one at
 * a time on a worker thread, and reports each outcome through local broadcasts. Every step records
 * a PlaylistStatus in an instance field and also commits it to private shared preferences, which
 * lets the static helpers answer status queries from any ContextWrapper. The playlist that was
 * loaded or expanded is kept in a static field, so a later EXPAND or SAVE works on whatever the
 * last LOAD or EXPAND stored there. A CANCEL request is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service. onHandleIntent then
 * checks those flags once the work returns.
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

public class Audio57246_PlaylistManager extends IntentService {
    // Public broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell a stale file from
     * a missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR carries the current status name, plus the filename or playlist id only when the caller
     * supplied one.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.ERROR";

    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.SAVE";
    /**
     * A CANCEL intent does no work in onHandleIntent. It takes effect in onStartCommand before it
     * is queued.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS";
    /**
     * These four extras are resource ids of string arrays. When one is absent it defaults to 0,
     * and Resources.getStringArray throws NotFoundException for that id.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check. When the extra is absent, ACTION_LOAD uses
     * one day, 24*60*60*1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The service ignores this flag when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * onStartCommand sets this on CANCEL, and the LOAD and EXPAND branches read it after their
     * work.
     */
    private volatile boolean cancelled;
    /**
     * The field is static so the playlist outlives the service instance, which IntentService
     * destroys once its queue is empty.
     */
    private static Playlist loadedPlaylist;

    // Stores the status across instances.
    private static final String PREFS_NAME = "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * The status is written to both the field and the preferences, so the static helpers and
     * broadcastError see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or cannot be read. On
     * cancel the status is left unchanged, so it still reads LOADING from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is stored in the field rather than a local so that onStartCommand and
        // onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before the load, so the age is measured from when the request
            // started.
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // A cancelled load returns null without touching the status, and the caller turns that
            // case into CANCELLED_LOADING.
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                return null;
            }

            long ageMillisecs = currentTimeMillis - loader.timestamp;
            // Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms old, the age exceeds
            // the limit and the result is STALE. A timestamp in the future gives a negative age,
            // which is also STALE. A maxAge of 0 skips both tests.
            if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            // FRESH is set only after getPlaylist returns; the playlist then goes to AudioService
            // before onHandleIntent broadcasts it.
            setStatus(PlaylistStatus.FRESH);

            // Hand the playlist to the service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Shared prefs helpers:
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key yields UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The prefix matches the broadcast, action and preference names. The extra keys use a shorter
     * prefix without Audio57246.
     */
    public static String getNamePrefix() {
        return "com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.";
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so every caller sets the status before it broadcasts.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // Save
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast result
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This line is reached on invalid input or after save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public Audio57246_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio57246_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. A max age of 0 disables the stale check, so
        // any saved file is accepted.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio57246_PlaylistManager.class);
        result.putExtra(Audio57246_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio57246_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * These helpers read the preferences rather than an instance, so they work when the service is
     * not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers and the branches of onHandleIntent depend on this being set, which
        // onCreate does before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a pending or running loader is not marked cancelled on
        // destroy.
        if ((status != PlaylistStatus.SAVING) &&
                ((loader != null) && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel flag wins even when a playlist came back, so a late cancel still
                    // produces CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored statically before the broadcast, so receivers
                            // that call getLoadedPlaylist see it.
                            Audio57246_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else { /* loadedPlaylist == null */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { /* filename == null */
                    // The status is set before broadcastError, which copies the current status
                    // into the intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last LOAD or EXPAND, not on anything in
                // the intent.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist result = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces shouldSave to false. A null filename keeps the
                    // flag, and savePlaylist then ends in ERROR_SAVING.
                    boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The expander takes the id and name from the loaded playlist, and the
                            // artist, artwork, album and genre are copied across before expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if it produced a result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist to the service
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later SAVE writes the expanded
                            // version.
                            Audio57246_PlaylistManager.loadedPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else { /* loadedPlaylist == null */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else { /* playlist == null  */
                    // The loaded playlist was null, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist when the input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio57246_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches work
        // the worker thread is still doing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
