/*
 * Shows a list of audio tracks with player controls, and keeps that list in step with a bound
 * AudioService that plays it and a bound AudioCacheService that downloads and caches tracks.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio57241_PlaylistManager to load or expand it, and the manager answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction. The
 * playlist, audioService and cacheService fields are shared by the service connections, the
 * receivers and the UI handlers, and isPlayingPlaylist decides whether service events may touch
 * this screen. Shuffle and repeat modes are persisted in SharedPreferences, and setting a ringtone
 * goes through the write-settings check, then the storage permission, then SetRingtoneService.
 */
package com.mivorio.dev378700.app447192;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the player buttons and, through refreshPlaylistView, as both the
 * item click listener and the context menu listener of its PlaylistAdapter.
 */
public class Audio57241 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing; several
     * handlers compare it with the no_track string to decide whether a new title may replace it,
     * and it survives recreation under "StatusText".
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created anew each time cacheConnection connects and cancelled in onStop, so at most one sync
     * pass belongs to the current start.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info sheet: saved only while the sheet is showing, reset to 0
     * for each new sheet, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo always sets artist, album and year to empty strings, so onPrepareDialog hides
     * those rows for any sheet it fills; all six strings are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is in progress, so
     * onSaveInstanceState parcels it and onCreate loads the playlist with a zero age limit and
     * lets onPrepareDialog(3) start the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the metadata fetch
     * and gets an empty ShoutcastInfo; volatile so a write from a worker thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track resources need expanding; only then does
     * the activity load, save and re-expand the playlist through the manager in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; consumed once, by
     * playerConnection or refreshPlaylistView, to start track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the info sheet (dialog 2) is open; its OK button and cancel listener clear it,
     * and a restored true value makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate fills it from DefaultTitles, and the share actions use
     * the title it names when no track text is available.
     */
    int appNameResId = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request code of the ringtone flow in progress (1 ringtone, 2 notification, 3 alarm) and its
     * track position, kept while the write-settings screen or a permission dialog is up; -1 means
     * none, and every ending path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;

    private CacheCallback pendingCache;
    /**
     * Set by cacheConnection; onStart binds the cache only while it is false and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;

    /**
     * Views looked up lazily on first use; onStop resets titleView and seekBar to null so the next
     * lookup finds the views that are then current.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so a new message updates the toast on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors from onCreate and again from onToolbarSwatchReady; activeColor
     * tints the controls and titles, inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private static boolean enabled = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindRequested is set before bindService so onStart and playTrack do not bind twice before
     * the connection arrives; serviceBound is set only once it has connected, and onStop unbinds
     * when bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share action in the toolbar; all start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private int toolbarColor;

    /**
     * Whether the options menu keeps its refresh item; set for an expandable playlist and saved
     * with the instance state.
     */
    private boolean refreshNeeded;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Handles player broadcasts, but returns at once unless this activity's playlist is the one
     * the service plays, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a State constant; valueOf
                // throws on any other string and on a missing extra.
                switch (AudioService.State.valueOf(value)) {
                    // Stopped resets progress and time to zero and shows the play button; the
                    // title is blanked only when it is not already the no_track text, so that text
                    // stays in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button, with the service's now-playing
                    // text as title, before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi reads duration and position again and restarts the
                    // one-second progress tick.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking of the current time; every other state calls
                    // stopBlinking, which makes the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The whole list is rebound after each state change so rows can show the new
                // player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which
                // updatePlaybackUi sets from getDuration.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text while the service is stopped is
                // blanked unless no_track is shown. Example: stopped with title "Song", text
                // "Next" arrives, the title becomes ""; stopped with title no_track, "Next" is
                // shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the outcome of load, expand and error requests sent to Audio57241_PlaylistManager,
     * whose result playlist is read from its static getCurrentPlaylist rather than from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSamePlaylist must compare the
                // service's list with the old playlist; true when the service has no list or plays
                // the old one.
                boolean playing = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap; getShuffleMode and getRepeatMode consult the
                // preferences first, so the loaded list takes the user's saved modes over whatever
                // the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio57241_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so the loaded list already carries the
                    // service's current index and state when its rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the load path saves, writing the list back with the merged modes; the
                    // expand path asks the manager to save through SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused service gets its blinking time back, since updatePlaybackUi only
                    // stops blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so the list is rebuilt from the track resources
                // through the manager, which answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded list, without the save; the refresh spinner started
                // by expandPlaylist is stopped even when no playlist came back.
                boolean playing = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio57241_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the exact name of a PlaylistStatus constant, or valueOf
                // throws; only ERROR_EXPANDING acts, by stopping the spinner.
                String value = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");

                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist items and the
     * player's state, returning whether any entry changed; owner must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio57241 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A task cancelled by onStop skips the redraw; otherwise the list is rebound only when
            // the pass changed something.
            if (!isCancelled() && changed) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a playlist and a bound cache the pass does nothing and reports no
            // change.
            if (owner.playlist != null && owner.cacheService != null) {
                // Network state is read once per pass, so every item is judged against the same
                // snapshot.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean online = NetworkState.isConnected();

                if (owner.audioService != null) {
                    AudioItem serviceItem;
                    // When this list is not the one playing, a placeholder from AudioItem.empty()
                    // takes the place of the player's item, and the per-item state updates below
                    // are skipped because playing is false.
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    if (playing) {
                        serviceItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }

                    int n = owner.playlist.size();

                    // Checking isCancelled on each item lets onStop end a long pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean equalToPlayerItem = item.isSameAs(serviceItem);

                        if (owner.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromUri);

                            // A flagged item keeps its cache flag only while on Wi-Fi and while
                            // its file exists at the cache path; otherwise the flag is cleared.
                            // Example: flagged item, Wi-Fi off, the flag becomes false and changed
                            // is set.
                            if (cacheItem.cached) {
                                boolean keep = wifiConnected && owner.isCached(cacheItem.fileName);

                                if (!keep) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // The item is not marked for offline caching, but it is cached: should we keep it?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same keep rule: a kept download is flagged as cached, any
                                    // other downloaded entry goes back to NONE.
                                    boolean keep = wifiConnected && owner.isCached(cacheItem.fileName);

                                    if (keep) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            // A queued item starts downloading only while online and only if it is
                            // downloadable and not a live stream; an entry marked PLAYING or
                            // STREAMING that is not the player's current item of this list becomes
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !equalToPlayerItem) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current item takes STREAMING or PLAYING while the service
                        // plays and PAUSED while it is paused; a stopped service leaves the entry
                        // as it is.
                        if (playing && equalToPlayerItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the caching-flag rules apply; no playback states
                    // are written.
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (owner.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromUri);

                            if (cacheItem.cached) {
                                boolean keep = wifiConnected && owner.isCached(cacheItem.fileName);

                                if (!keep) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = wifiConnected && owner.isCached(cacheItem.fileName);

                                    if (keep) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Builds the text for sharing a track, always wrapped in the listening_to format. The title
     * gets a parenthesised list of its non-empty artist, album and year, then the uri when the
     * item has a shareable one. Example: title "Song", artist "", album "Live", year "1999" gives
     * "Song (Live, 1999)".
     */
    private String describeItem(AudioItem item) {
        String text;

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtist = (artist != null && artist.length() > 0);
                boolean isAlbum = (album != null && album.length() > 0);
                boolean isYear = (year != null && year.length() > 0);

                if (isArtist || isAlbum || isYear) {
                    String temp = title + " (";

                    if (isArtist) {
                        temp += artist;

                        if (isAlbum) {
                            temp += ", " + album;
                        }

                        if (isYear) {
                            temp += ", " + year;
                        }
                    }
                    else if (isAlbum) {
                        temp += album;

                        if (isYear) {
                            temp += ", " + year;
                        }
                    }
                    else if (isYear) {
                        temp += year;
                    }

                    temp += ")";
                    title = temp;
                }

                text = title;

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, with no shareable check; without either
                // the text is empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, reached once writing settings is allowed. The code and
     * index are stored so the asynchronous permission result can finish the job; with the
     * permission already granted, setRingtone runs at once and the pending values are cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains the request; its OK button asks
            // for the permission with the stored code, and onRequestPermissionsResult completes
            // the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user. After the user
                // sees the explanation, try again to request the
                // permission.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio57241.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            // showConfirmDialog passes the same listener to both buttons, so
                            // Cancel arrives here and ends the flow.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener
                );
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already exists: skip to the final step
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code only clears the pending values.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to LOAD the saved playlist file with the given age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.action.LOAD",
                null, this, Audio57241_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57241_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause; playing is forced to false unless this activity's
     * playlist is the one the service plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Player buttons
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow where canWriteSettings is false: after confirmation the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues with handleStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Permission will not be given
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                positiveListener,
                cancelListener
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With color -1 the active color comes from the text color of the toolbar_theme attribute,
     * keeping the previous value if the theme has none; any other value is used as is. The
     * inactive color is the theme's secondary text color derived from it, or equal to it without a
     * theme, and both then tint the player views.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, themeResId), activeColor);
        }

        // Main
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);

        if (current != null) {
            current.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);

        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with the active color; SEQUENTIAL and any other value reset the icon
     * and tint it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * persists the mode under PLAYLIST_MODE and shows an optional toast; a null or empty message
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // After playerConnection has adopted the service's list, playlist and servicePlaylist may
        // be one object; with no activity playlist the service list is shuffled unconditionally.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Avoid shuffling the same object twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // getShuffleMode reads this key before any playlist field, so the saved mode is what later
        // code sees; commit writes synchronously.
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the plain icon with the active tint; the SRC_IN filter after the
     * switch is the one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, updates the indicator and persists it
     * under REPEAT_MODE; onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Final step of the ringtone flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for the ringtone
     * type only, that the device has a phone radio; each failure shows a long toast. Example: a
     * device without telephony can set a notification sound but gets
     * unable_to_set_ringtone_on_wifi for a ringtone.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Start the service
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getRingtoneTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, then takes the item from the adapter; when the adapter, the item
     * or the service is missing, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // The whole playlist goes to the service, and the play action carries the index,
                // so the service plays from this list rather than from one it already held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                titleView = null;

                // Binding with the same intent covers the case where onStart's bind has not been
                // made or was released.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Connects the activity to AudioService, reconciles the two playlists and runs any pending
     * autoplay once the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service through serviceReference, and get() can return null; the code
            // below checks for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled so they show the
            // service's state as soon as it is known.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds a non-empty list that is not this one, it is left alone
                // and keeps playing its own list; an empty or missing list is replaced by the
                // activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist in the service is equal (even if not the same object) to
                        // the current one, so let that one be the active playlist
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the AutoPlayTrack extra wins over the default autoplay of track 0.
                // Both are cleared after use so they fire once. As in refreshPlaylistView, a track is
                // started only when the service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: the service is paused on this same list, so mayPlay is false and
                // resuming is left to the user, but autoPlayTrack is still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, selects the shared cache file, merges in the activity's own
     * cache file and only then starts a sync pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio57241_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio57241.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A device with no TelephonyManager counts as having a phone; one whose phone type is
     * PHONE_TYPE_NONE does not.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types used here to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Display rotation captured in onCreate. autoPlayTrack comes from the AutoPlayTrack extra only
     * on a fresh create; -1 means no track is requested.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Ends a fetch and opens the info sheet. The work is posted to the handler, created with the
     * activity on the main thread, so a task callback can call it and the dialogs are still
     * changed on that thread; the progress dialog is removed before the sheet is filled and shown
     * at its top. item must be non-null, since its uri is read.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info (anything but the ShoutcastInfo.empty() instance, compared by
     * reference) the song title follows the item title after a blank line, and a status block
     * lists online state, current and unique listeners, peak, maximum and bitrate. Example: item
     * title "Radio", song title "X" gives "Radio", a blank line, then "X".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Steps of the track-info helpers (Audio57241_TrackInfo*) around the info sheet.
    static void showTrackInfo(Audio57241 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Audio57241 owner) {
        // The fetch is over, so nothing is pending any more.
        owner.infoTask = null;
        owner.pendingItem = null;
    }

    static void updateTrackInfoViews(Audio57241 owner) {
        // The sheet's views are built anew by showDialog(2) and filled in onPrepareDialog.
        owner.removeDialog(2);
    }

    static void prepareTrackDialog(Audio57241 owner) {
        // A new sheet opens at its top.
        owner.trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache, a non-empty file name and an existing file at the path the
     * cache service gives for it.
     */
    private boolean isCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Synchronize the loaded playlist with the one the service is using for playing
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // At both call sites playlist has just been set to loadedPlaylist, so this
                // compares the service's list with the loaded one; equal content keeps the loaded
                // index as it is.
                Playlist.reset();

                if (!servicePlaylist.contentEquals(playlist)) {
                    // A different list on the service makes the method return before setPlaylist,
                    // so the service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when it points at the item the service is
                    // playing; otherwise the item is searched in the loaded list, first as an item
                    // and then by uri. Example: the service plays the item at index 3 of its old
                    // list, the loaded list holds it at 5, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);

                            // Lookup by URI if the item gives no results
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's state so rows show it before any state
                // broadcast arrives.
                loadedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The check used throughout to decide whether service state belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * per-activity getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the playlist, the service and SEQUENTIAL are used only if
     * getPrefs returns null. loadShuffleMode falls back to SEQUENTIAL when nothing is saved, and
     * valueOf throws if the stored name is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the final fallback and as the default stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();

        String modePref;

        Playlist.ShuffleMode mode;

        if (settings != null) {
            modePref = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modePref);
        }
        else {
            mode = null;
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();

        String modePref;

        Playlist.RepeatMode mode;

        if (settings != null) {
            modePref = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modePref);
        }
        else {
            mode = null;
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and with a playlist
     * also its state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Records a spinner request made before the options menu created refreshItem;
     * onCreateOptionsMenu replays it and the instance state keeps it.
     */
    private boolean progressPending;

    private void startRefreshSpinner() {
        boolean needPending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needPending = false;
        }
        else {
            needPending = true;
        }

        progressPending = needPending;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up on every call, and
     * with this list playing it gets the track's duration and position, the time labels and, while
     * playing, the one-second progress tick; without it the controls are reset to a disabled
     * no_track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is none or it is no_track, so an error
                    // text set by the receiver stays on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;

                    // A position of -1 from the service is shown as 0 and "0:00"; the total time
                    // follows the same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    pos = audioService.getDuration();
                    time = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; a user drag seeks the service only while
                // this list is playing, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.action.SAVE",
                null, this, Audio57241_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57241_playlist.json");
        Audio57241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private MenuItem refreshItem;



    /**
     * Asks the manager to build the list from the four track resource arrays. The expander
     * playlist set first carries the name, expand mode, current modes and the class name as id,
     * and SAVE_AFTER_EXPANDING asks for the result to be written to the playlist file; the spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio57241_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio57241/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio57241_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57241_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57241_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57241_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57241_track_types);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57241_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, passing this activity as both listeners, and afterwards only swaps
     * its playlist; then restores the scroll position and, once a service is bound, runs a pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio57241);

            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playServiceUpToDate = playlist.isSamePlaylist(audioService.getPlaylist());

                // The && binds tighter than ||. Autoplay fires when the service is stopped,
                // or when it is paused on some other list, so a track already playing is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playServiceUpToDate) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when it could not be played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playServiceUpToDate = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playServiceUpToDate) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear, so autoPlayPending stays as it
                // was.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Works only once currentTimeView has been looked up, and leaves the time visible whichever
     * phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time label and re-posts itself every 1000 ms while the service is
     * playing, so the tick ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    String time;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A white toolbar color does not recolor the control bar's background, but the controls are
     * always re-tinted with the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            // Music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen reports no usable grant, so canWriteSettings is checked again;
        // if granted and a flow is pending, it continues with the storage step, otherwise it is
        // abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // We can now start the first step of permission asking...
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // ...otherwise, cancel the permission request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Track menu items carry the list position as their item id and the action as their group
        // id. See onCreateContextMenu.
        int position = item.getItemId();

        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 start the ringtone, notification and alarm flows: the write-settings
            // step first when needed, then the storage permission.
            case 1:
                if (!showRingtoneOption) {
                    break;
                }

                if (canWriteSettings()) {
                    handleStoragePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (!showNotificationOption) {
                    break;
                }

                if (canWriteSettings()) {
                    handleStoragePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (!showAlarmOption) {
                    break;
                }

                if (canWriteSettings()) {
                    handleStoragePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            // Shares the row's text from describeItem as plain text through the system chooser.
            case 4: {
                if (!showShareOption) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String text = describeItem(audioItem);

                        if (text.length() == 0) {
                            String appName = DefaultTitles.getTitle(this, appNameResId);

                            text = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            // Only stores the item and opens the progress dialog; onPrepareDialog(3) starts the
            // fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: builds a pending PLAY intent for AudioService with the track
            // index, playlist id, manager prefix, title and a pending LOAD intent, and hands it to
            // the cache download so playback starts when the file arrives. IdGenerator.next gives
            // each PendingIntent its own request code so they are not collapsed into one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String trackTitle = audioItem.title;

                        // Play
                        Intent playIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio57241_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio57241_PlaylistManager.newLoadIntent(this, "Audio57241_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        final PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                        String fromUri = audioItem.uri;

                        // With the cache unbound the same request is sent as a DOWNLOAD intent to
                        // AudioCacheService.
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(fromUri, false, true, playPending);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", playPending);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio57241.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off; an unbound cache receives it as a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String fromUri = audioItem.uri;

                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
                            intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadItem(fromUri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache; without one the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String fromUri = audioItem.uri;

                        cacheService.cancelDownload(fromUri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this list is the service's and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                    canPlay = canPlay && playlist.isCurrentIndex(position);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio57241.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                    canPlay = canPlay && playlist.isCurrentIndex(position);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio57241.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Rewind seeks the current track to 0 and resets its saved progress in the cache; for
            // another row only the saved progress is reset. The list is rebound when anything
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean refresh = false;

                    canPlay = canPlay && playlist.isCurrentIndex(position);

                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }

                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's download, through the bound cache or with a DELETE intent when it
            // is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String fromUri = audioItem.uri;

                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(fromUri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }

        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service and plays its current index, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise only
                // the playlist's current index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);

                    return;
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);

                    return;
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the saved track-info and menu state, then
        // either asks the manager for the playlist or builds it from the resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio57241_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated root keeps the id from its own layout.
            musicControlsViewStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsViewStub.inflate();

            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        View stopButton = findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean gettingTrackInfo = false;

        // The restored fields mirror the keys written in onSaveInstanceState, including the
        // GettingTrackInfo item that restarts an interrupted info fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Autoplay runs only on a fresh start: a recreation such as a rotation has saved
            // state, so neither the requested track nor track 0 plays again, and a launch from the
            // notification never autoplays track 0.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !fromNotification);

        boolean loadingOrExpandingPlaylist = Audio57241_PlaylistManager.isLoadingOrExpanding(this);

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list.
        if (!loadingOrExpandingPlaylist) {
            int typesResId = R.array.Audio57241_track_types;
            int tracksResId = R.array.Audio57241_track_files;

            playlistExpandable = Playlist.isExpandable(this, typesResId, tracksResId);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 0 when track info is being shown or fetched and one day
                // (86,400,000 ms) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            }
            else {
                // A list that needs no expanding is built straight from the four resource arrays
                // with the saved modes and the class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio57241/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio57241_track_files, R.array.Audio57241_track_titles, R.array.Audio57241_track_descriptions, R.array.Audio57241_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();

                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes the flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio57241_track_types, R.array.Audio57241_track_files);
            }

            if (Audio57241_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info sheet, whose OK and cancel both clear showingTrackInfo; dialog 3 is
        // the indeterminate progress shown while the info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next showDialog(3) builds a new one; with no task running it does
                        // nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded; a spinner request recorded before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference; both connections were
        // already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blinker's repeating tick would outlive the activity.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled stays false for the shuffle items so they also go on to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text is the service's now-playing text plus the current uri when a track
            // is loaded, otherwise describeItem of the list's current item, and finally the app
            // name in the listening_to format.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = DefaultTitles.getTitle(this, appNameResId);

                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional row of the sheet (artist, album, year, stream status, description) is
            // shown with its text when non-empty and hidden otherwise; the title falls back to
            // track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams fetch stream metadata unless the uri equals lastBadHtml, in
                    // which case the sheet opens with empty stream info; other tracks read local
                    // metadata, from an asset file descriptor for assets or from the uri
                    // otherwise.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataTask metadataTask = new MetadataTask(new Audio57241_TrackInfoItemCallback(this, item));

                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        MetadataCallback localListener = new Audio57241_TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(localListener);

                            infoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder when it is set
                                // and non-empty, joined with "/".
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and a posted
                                // runnable shows a sheet built from the item alone.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio57241_TrackInfoTitleOnlyRunnable(this, item));
                                }
                            }
                        }
                        else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(localListener);

                            infoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, for example after the task was cancelled, the
                    // recreated progress dialog is removed and the failure is shown.
                    if (handler != null) {
                        handler.post(new Audio57241_TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode selects the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu sub = (shuffleItem != null) ? shuffleItem.getSubMenu() : null;

        if (sub != null) {
            int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem modeItem = sub.findItem(modeId);

            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        sub = (repeatItem != null) ? repeatItem.getSubMenu() : null;

        if (sub != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int modeId;

            switch (repeatMode) {
                default:
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
            }

            MenuItem modeItem = sub.findItem(modeId);

            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We can now safely set the ringtone
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We can now safely set the notification sound
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We can now safely set the alarm sound
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, a status of EXPANDED expands again and SAVED reloads with a
        // one-day age limit; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio57241_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back, taking the info sheet's current scroll offset only
        // while the sheet is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds AudioService with the START action and the cache service if not yet bound,
        // registers the three receivers once each, and draws the controls in their unbound state
        // until playerConnection refreshes them.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to AudioService
            Intent startIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass, releases both services and the receivers, and forgets cached views so
        // onStart finds them again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio57241_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
