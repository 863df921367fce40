/*
 * Runs a music-player screen that lists tracks built from resource arrays. It controls a bound
 * playback service and a bound cache service, and lets the user set a track as ringtone,
 * notification or alarm sound, share it, download it or read its metadata. onStart binds both
 * services and registers local broadcast receivers: AudioServiceReceiver carries playback state,
 * position, now-playing text and errors back to the views, while PlaylistManagerReceiver installs
 * playlists that a separate manager service loads or expands. The activity's playlist and the
 * service's playlist are compared with isSamePlaylist throughout, and most controls act on the
 * service only when the two match. Shuffle and repeat modes live in shared preferences and are
 * pushed to both playlists, and CacheSyncTask reconciles each track's cache record with files on
 * disk and with the player. onStop saves the playlist, cancels the sync task, unbinds and
 * unregisters everything, and onStart sets it all up again.
 */
package com.mivorio.dev378700.app447192;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the row-click and
 * context-menu listener that PlaylistAdapter calls back for each playlist row.
 */
public class Audio57244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from DefaultTitles; both share paths use it to build a
     * fallback text when no track text is available.
     */
    int defaultTitleId = -1;
    /**
     * Ringtone request waiting on a permission: 1 is ringtone, 2 notification, 3 alarm, and -1
     * means none. It has to outlive the round trip through the system permission dialog or the
     * settings screen, because those callbacks get only a request code.
     */
    private int pendingType = -1;
    /**
     * Playlist row for the pending ringtone request, or -1; set and cleared together with
     * pendingType.
     */
    private int pendingIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification; refreshPlaylistAdapter or
     * onServiceConnected uses it once to start track 0, then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; when set, it wins over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries.
     * onCreateContextMenu and onContextItemSelected both check them, so clearing one hides the
     * entry and also ignores a selection made from a menu built before.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the toolbar share item is forced to always show with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * Refresh toolbar item whose expanded action view serves as the busy indicator; null until the
     * options menu is built, and null whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for an expandable playlist; decides whether the refresh item stays in the menu, and is
     * kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Local broadcast manager that the three receivers below are registered with in onStart and
     * unregistered from in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while registered; onStart checks for null so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track-info dialog is open. The dialog's buttons clear it, and it is saved so
     * the dialog content is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * The trackInfo fields hold the texts that onPrepareDialog puts into the info dialog; a null
     * or empty field hides that section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved to the instance state so a lookup interrupted
     * by recreation counts as pending again, and showTrackInfo or clearTrackInfo clears it once
     * the lookup ends.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL for which onPrepareDialog skips the network fetch and shows the dialog with empty
     * stream info. It is volatile, so a value written on another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * Cache reconciliation task, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private CacheCallback mediaTask;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Color of active controls and of an active shuffle or repeat mode; this starting value stays
     * until applyToolbarTint runs at the end of onCreate.
     */
    private int themeColor = -536870913;
    /**
     * Color of the shuffle and repeat indicators when their mode is off; applyToolbarTint derives
     * it from the toolbar theme's secondary text color when a theme is set.
     */
    private int tintColor = -536870913;
    /**
     * serviceBinding means bindService has been called and not yet undone, and serviceBound means
     * the connection has arrived. onStart binds only when both are false; onStop unbinds whenever
     * serviceBinding is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Null until the playback service connects and cleared again in onDestroy; almost every
     * control checks it before use.
     */
    private AudioService audioService;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * The cache service and its bound flag are set on connection; cacheBound also stops onStart
     * from binding twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The activity's own playlist. On connection it may be replaced by the service's copy when the
     * two are the same playlist, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily on first use. onStop clears trackTitleView and seekBar so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState records it and onPrepareDialog
     * restores it.
     */
    int trackInfoScrollY;
    /**
     * Visibility flag that the blinker flips to flash the current time while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so anything posted here runs on the main
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track list can be expanded through the playlist manager; decides whether
     * onRestart and onStop involve the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing a second toast.
     */
    private Toast toast = null;

    private static String getEventName()
    {
        // Lower-casing "Audio" and adding the suffix always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getListeningText(final AudioItem item)
    {
        // Stays empty for a null item or one with neither title nor uri; listening_to is then
        // formatted with an empty name.
        String itemName = "";
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsValid = false;
                boolean albumIsValid = false;
                boolean yearIsValid = false;
                if((artist != null) && (artist.length() > 0))
                    artistIsValid = true;
                if((album != null) && (album.length() > 0))
                    albumIsValid = true;
                if((year != null) && (year.length() > 0))
                    yearIsValid = true;
                // Only the non-empty parts go in the brackets, joined by ", " in the order artist,
                // album, year. For example, title "Song" with artist "A", no album and year "1999"
                // gives "Song (A, 1999)".
                if(artistIsValid || albumIsValid || yearIsValid)
                {
                    String details = " (";
                    if(artistIsValid)
                    {
                        details += artist;
                        if(albumIsValid)
                        {
                            details += ", ";
                            details += album;
                        }
                        if(yearIsValid)
                        {
                            details += ", ";
                            details += year;
                        }
                    }
                    else if(albumIsValid)
                    {
                        details += album;
                        if(yearIsValid)
                        {
                            details += ", ";
                            details += year;
                        }
                    }
                    else if(yearIsValid)
                        details += year;
                    details += ")";
                    title += details;
                }
                // A shareable uri is appended after a space, so "Song (A, 1999)" becomes "Song (A,
                // 1999) " followed by the uri.
                if(item.hasShareableUri())
                {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemName = title;
            }
            else
            {
                // Without a title the raw uri becomes the name, and no bracketed details are
                // added.
                String trackUri = item.uri;
                if((trackUri != null) && (trackUri.length() > 0))
                    itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    private void requestWriteAndApply(final int type, final int position)
    {
        // Stored before anything else, because the permission result callback receives only the
        // request code, and the index must be read back from these fields.
        pendingType = type;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            // If we should give explanation of requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows an explanation first when the system asks for a rationale; only the
                // positive button goes on to the real request.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch(whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // kind.
                                ActivityCompat.requestPermissions(Audio57244.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                    // Declining or any other button drops the pending request, so
                                    // a later result cannot apply it.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            } else {

                // Request for permission.
                ActivityCompat.requestPermissions(Audio57244.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {

            // Permission is granted
            switch (type) {
                // With the permission already granted, types 1, 2 and 3 map to ringtone,
                // notification and alarm at once; any other type does nothing but still clears the
                // pending fields.
                case 1:
                    setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void loadPlaylist(final long maxAge)
    {
        // Asks the playlist manager service to load the saved JSON file, passing the age limit in
        // the MAX_AGE_MILLISECS extra. The reply comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.action.LOAD", null, Audio57244.this, Audio57244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57244_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup fields are cleared at once, so a state save before the posted block runs does
        // not restart the lookup.
        infoTask = null;
        pendingItem = null;
        if(handler == null)
            return;
        // The dialog work is posted to the main-thread handler, so it runs on the main looper
        // whatever thread calls this method.
        final Runnable run = new Runnable()
        {
            public void run()
            {
                // The progress dialog is removed, not just dismissed, so it is built again for the
                // next lookup.
                removeDialog(DIALOG_GET_TRACK_INFO);
                String tmpShoutcast = "";
                // Stream details are built only when info is non-null and is not the same object
                // that ShoutcastInfo.empty() returns; otherwise the item title alone is shown.
                if((info != null) && (info != ShoutcastInfo.empty()))
                {
                    String newline = System.getProperty("line.separator");
                    // A non-empty song title goes under the item title after a blank line.
                    if(info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;
                    // Five lines: offline when status is 0 and online for any other value, then
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    tmpShoutcast =
                            getString(
                                    info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                    newline +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    newline +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    newline +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                    trackInfoTitle = item.title;
                trackInfoShoutcast = tmpShoutcast;
                // Artist, album and year are emptied so their sections stay hidden for this item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The dialog opens scrolled to the top; showDialog then calls onPrepareDialog,
                // which fills the views from these fields.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
                differsFromLastBad(item.uri);
            }
        };

        handler.post(run);
    }

    /**
     * The lookup is over: as in showTrackInfo, saved state must not restart it.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog is built again, so its views show the new fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        // The local list is shuffled in place when shuffle is turned on; turning it off only
        // changes the mode.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            // The service's list gets the same mode, but it is reshuffled only when hasSameOrder
            // reports that it differs from the local one.
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean doShuffle = true;
                if(playlist != null)
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                if(doShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // commit writes the mode synchronously; getShuffleMode reads it back from here first on
        // every call.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu callers pass null, so only the toolbar indicator shows a toast.
        if((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            // The default case falls into SEQUENTIAL, so any other mode looks like shuffle off;
            // SHUFFLE only recolors the current drawable with the active color.
            switch(mode)
            {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            // OFF and ALL_TRACKS share one drawable and differ only in tint; ONE_TRACK has its own
            // drawable. Any other mode is drawn as OFF.
            switch(mode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // The service is updated before the local playlist, then the indicator and the stored
        // preference follow.
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the whichButton value it
        // receives.
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause is shown only when the service plays this screen's playlist; if the service plays
        // another playlist, play stays visible even while audio runs. Exactly one of the two
        // buttons is visible.
        final boolean playVisible = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            if(playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(final String fileName)
    {
        // False without a connected cache service or with an empty name; otherwise the cache
        // service's path for the name is checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastBad(final String url)
    {
        // A null url counts as not differing.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsAndApply(final int type, final int position)
    {
        pendingType = type;
        pendingIndex = position;
        // Starts the same pending record as requestWriteAndApply, then sends the user to the
        // system screen for this package's write-settings grant. Request code 50 brings the result
        // to onActivityResult, which continues from there.
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch(whichButton) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    private void showToast(final String msg)
    {
        // Null or empty messages are dropped.
        if((msg != null) && (msg.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarTint(final int defaultColor)
    {
        // -1 means: take the control color from the toolbar theme, if there is one.
        if(defaultColor == -1)
        {
            // With no toolbar theme and -1 given, themeColor keeps whatever value it already had.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeResId));
            }
        }
        else
            themeColor = defaultColor;
        // tintColor starts equal to themeColor and is replaced below only when a toolbar theme
        // exists.
        tintColor = themeColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        // Inactive shuffle & repeat indicators get a color derived from the toolbar theme.
        if(toolbarThemeResId != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeResId), themeColor);
        }

        // Transport buttons, title and current time take the active color; shuffle and repeat take
        // tintColor, and updateShuffleIndicator and updateRepeatIndicator recolor them later when
        // a mode is on.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(themeColor);
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(themeColor);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(themeColor);
    }

    private void setRingtoneOf(final int position, final int type)
    {
        // Checks run in this order, and each failure shows a toast and returns: storage mounted, a
        // playlist, a valid row, not a live stream, and a phone radio when a ringtone is asked
        // for.
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null)
        {
            AudioItem playItem = null;
            if(playlist.isValidIndex(position))
                playItem = playlist.getItem(position);
            if(playItem != null)
            {
                if(playItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist's asset folder and the RingtoneManager type go to
                // SetRingtoneService, which reports back through the SetRingtone broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", playItem);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String value)
    {
        // The view is looked up only once and kept; nothing happens while the layout lacks it.
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void playTrack(final int position)
    {
        // The local index moves first, so the list shows the new selection even when no service is
        // connected.
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter; a missing adapter or item, or an unconnected service,
        // makes this do nothing beyond moving the index.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioTrack = null;
        if(adapter != null)
            audioTrack = adapter.getItem(position);
        if(audioTrack != null)
        {
            if(audioService != null)
            {
                // The service gets this playlist from position 0 with autoplay off, and the play
                // intent names the row in TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio57244.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is forgotten so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // When not bound yet, the same intent is used to bind, and onServiceConnected then
                // refreshes the display; otherwise the seek bar is refreshed now.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String value)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(value);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands over the local playlist and asks for its current row, or row 0
                    // without a playlist; player type 0 goes with it.
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio57244.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio57244.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio57244.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next are sent to it;
                    // otherwise only the local selection moves and the list is redrawn.
                    if(isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio57244.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio57244.this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes and shows a toast for the new state.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // at each step.
                    switch(getRepeatMode())
                    {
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
                    break;
            }
        }
    }

    private String getRingtoneTypeLabel(final int type)
    {
        int resId = 0;
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        switch(type)
        {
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

    private void setTrackTitle(final String value)
    {
        // statusText is recorded even when the view is missing, so a saved state and later
        // comparisons still see the latest title.
        statusText = value;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(value);
    }

    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the playlist from the four resource arrays and save
        // it when done; the reply is PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57244_PlaylistManager.class);
        // An empty playlist carrying the current modes and this class's name as id is placed in
        // the manager before the request, so the manager expands into it.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio57244/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio57244_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57244_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57244_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57244_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57244_track_types);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57244_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner started here is stopped by PLAYLIST_EXPANDED or by an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
            return;
        // The adapter is created on the first call and reused afterwards with the new playlist;
        // the scroll position saved by saveListPosition is then restored.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57244));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        boolean samePlaylist;
        // Without a playlist or a connected service the auto-play flags are left untouched, so
        // onServiceConnected can still use them.
        if(playlist == null || audioService == null)
            return;

        // A requested row wins over start-up auto-play. Either one starts only when the service is
        // stopped or is paused on another playlist, and both flags end cleared. For example, with
        // AutoPlayTrack 3 and a stopped service, row 3 plays and autoPlayTrack returns to -1.
        if(autoPlayTrack >= 0)
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if(!autoPlayOnStart)
            return;
        else
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        }
        autoPlayOnStart = false;
    }

    private SharedPreferences getPrefs()
    {
        // Private preference file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored value defaults to OFF when absent, so the fallback chain below runs only when
        // no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatModePref();

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, the stored value defaults to SEQUENTIAL, so the playlist and service are
        // consulted only when there are no preferences at all.
        Playlist.ShuffleMode mode = loadShuffleModePref();

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that no enum constant has.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences, not the shared mode file; row 0 is used when
        // nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null) {
            // The first fully visible row is saved, or row 0 when none is fully visible.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // Player state and current row are written alongside the scroll position
                        // when a playlist exists.
                        edit.putString("playerState", String.valueOf(playlist.state));
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False without a service or a playlist; otherwise isSamePlaylist decides whether the
        // service is playing this screen's list.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate grant, so writing settings counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(Audio57244.this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                // STATE must name an AudioService.State constant, since valueOf throws for any
                // other value.
                switch(AudioService.State.valueOf(stateName))
                {
                    case Stopped:
                        // Stopped resets the bar, the time and the buttons, stops blinking, and
                        // empties the title unless it already shows no_track.
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through updateSeekBar, which also starts the one-second
                    // position poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;
                    // Paused starts the blinker that flashes the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before any position is known.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until the seek bar has been looked up.
                if(seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackText = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");
                // While stopped, clear the title unless it already shows the "no track" text.
                if((trackText == null) || (trackText.length() == 0))
                    trackText = getString(R.string.no_track);
                else
                {
                    // A non-empty text is replaced by an empty one when the service is stopped and
                    // the title shows something other than no_track.
                    if((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        trackText = "";
                }
                setTrackTitle(trackText);
            }
            else if(!"com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED matches no branch and is ignored; ERROR shows its message as the
                // title when one is given.
                final String errorMsg = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
                if(errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference that may already be cleared, so audioService can be
            // null here and is checked below.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            Playlist servicePlaylist = null;
            // The seek bar is refreshed first, before any playlist handover.
            updateSeekBar();
            if(audioService != null) {
                // Blinking resumes when the service is paused on this playlist.
                if (
                        isPlayingCurrentPlaylist() &&
                         (audioService.getState() == AudioService.State.Paused)) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The playlist handover needs both sides; if the local playlist is not loaded yet,
            // auto-play waits for refreshPlaylistAdapter.
            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // If service has not been initialized, initialize it:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Service already has this playlist; use its copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The local field then points at the service's object, so later changes on
                        // either side apply to both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshPlaylistAdapter, a track is started only when the service is stopped,
                // or paused on another playlist. autoPlayTrack wins over autoPlayOnStart, and both
                // flags are cleared so the play happens only once.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both flags are cleared here even when the service is busy, so a later connection
                // does not start playback.
                if(autoPlayTrack >= 0)
                {
                    if(mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators are redrawn from the stored modes whether or not a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService still points at the old service.
            serviceBound = false;
        }
    };

    /**
     * Runs off the main thread and reads the activity's playlist, audioService and cacheService
     * through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio57244 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Does nothing, and reports no change, without both a playlist and a cache service.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // A cached flag survives only while isWifiConnected reports true and the file
                // exists; queued downloads start whenever isConnected reports any connection.
                boolean cacheAvailable = NetworkState.isWifiConnected();
                boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When another playlist is playing, isSameAs is tested against an empty item,
                    // and the block after the cache checks is skipped because isCurrent is false.
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playingTrack;
                    if (isCurrent)
                        playingTrack = activity.audioService.getCurrentItem();
                    else
                        playingTrack = AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // Each row is checked in order, and the loop stops early once the task is
                    // cancelled.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String filename = item.uri;
                        final boolean itemIsPlaying = item.isSameAs(playingTrack);

                        if (activity.cacheService.hasItem(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            // A cached record loses its flag when the file is gone or caching is
                            // unavailable; a DOWNLOADED record without the flag gains it if the
                            // file exists, and otherwise drops to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(filename, true);
                                } else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // A QUEUED record is downloaded only for downloadable, non-live items
                            // when connected; a record left as PLAYING or STREAMING on a row that
                            // is not playing is marked STOPPED.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadItem(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrent || !itemIsPlaying) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The item being played gets its cache state from the player.
                        if (!isCurrent || !itemIsPlaying)
                            continue;

                        // The playing row gets STREAMING or PLAYING from the service, or PAUSED;
                        // any other service state leaves its record unchanged.
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                newState = CacheItem.CacheState.STREAMING;
                            else
                                newState = CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused())
                            newState = CacheItem.CacheState.PAUSED;
                        else
                            continue;

                        activity.cacheService.setItemState(filename, newState);
                        changed = true;
                    }
                }
                else {
                    // Without a playback service only the cached-flag and DOWNLOADED checks run;
                    // no downloads start and no play states change.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String filename = item.uri;

                        if (activity.cacheService.hasItem(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(filename, true);
                                } else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result reports whether any record changed, which decides whether onPostExecute
            // redraws the list.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean changed = ((Boolean)result).booleanValue();
            // The list is redrawn only for an uncancelled run that changed something and while the
            // list view exists.
            if(!isCancelled() && changed && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own file is merged into it,
            // and only then does the sync task start, since it reads cacheService records.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio57244_cache.dat");
            // A new task is created on every connection, because an AsyncTask can run only once.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio57244.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            mediaTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            boolean switchService;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist loadedPlaylist;
            if ("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the new list goes to the service
                // only if the service has no list or is on this screen's previous one.
                switchService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and put on the loaded list, so the
                // stored preferences win over what the file holds.
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio57244_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes when the service is paused on this playlist.
                    if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused))
                    {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded makes the screen expand a new one from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                switchService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio57244_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; other statuses and a
                // missing status are ignored.
                statusName = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; a service with no list of its own
        // simply receives the new one.
        if((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.reset();
                // Compared with the activity's playlist field, which both callers have already set
                // to newPlaylist. When the contents match, the service's state is copied and the
                // list is handed over without moving the selection.
                if(!servicePlaylist.contentEquals(playlist))
                {
                    // With different contents, only a list that isSamePlaylist accepts as the
                    // service's own is handed over; any other list leaves the service alone.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an object and
                    // then by uri; for example, a current item now at row 5 of the new list gives
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own selection.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state before the service receives it,
                // starting from position 0.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startRefreshAnimation()
    {
        // If the menu item exists, it is expanded now and the flag cleared; if not, the flag stays
        // set so onCreateOptionsMenu starts it later.
        refreshAnimating = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even without a menu item, so a later menu build does not restart the
        // animation.
        refreshAnimating = false;
    }

    /**
     * Ids passed to showDialog and removeDialog: 3 is the progress dialog shown while fetching, 2
     * the dialog showing the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a saved state no longer
                        // reopens the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate progress shown while a lookup runs; cancelling it cancels the task
                // and removes the dialog so it is built again next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps its old content.
                if((showingTrackInfo) && (trackInfoView != null))
                {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text instead.
                    if(titleText != null)
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));

                    // Each of the five sections below has a heading, a divider and a text; all
                    // three are shown for a non-empty value and all are hidden otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(divider != null)
                            divider.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(divider != null)
                            divider.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(divider != null)
                            divider.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(divider != null)
                            divider.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through a post on the scroll
                            // view, so it runs after this prepare step returns.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(divider != null)
                            divider.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_GET_TRACK_INFO:
            {
                // Preparing the progress dialog starts the lookup; which task runs depends on the
                // item kind.
                final AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // A live stream fetches stream metadata over the network, unless its uri
                        // equals lastBadHtml, in which case the dialog opens with empty stream
                        // info.
                        if(differsFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.ItemCallback listener = new TrackInfoItemCallback(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        MetadataCallback listener = new TrackInfoMetadataCallback(this, item);

                        // Asset tracks are opened through the asset manager, with the playlist
                        // folder prepended when set; for example, folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3".
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String filename = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if((folder != null) && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch(IOException err)
                            {
                                // A missing asset clears the lookup and posts a reset runnable to
                                // the handler instead of starting a task.
                                err.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null)
                                {
                                    handler.post(new TrackInfoResetRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Every other item is read from its uri by LocalTrackInfoTask.
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed and the failure shown
                    // in a posted call, so that it runs after showDialog has finished preparing it.
                    if(handler != null)
                    {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public final void onItemClick(final int itemIndex)
    {
        // Negative row positions are ignored.
        if(itemIndex < 0)
            return;

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids are 6 for info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share,
     * for a remote file 11, 12, 13 and 19 for download and play, download, cancel and delete, and
     * 14, 16, 17 and 18 for play, pause, stop and rewind; onContextItemSelected switches on them. The item id is the row index. The ringtone entry is
     * offered only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int itemIndex) {
        // Nothing is added without a playlist or for a row outside it.
        if((playlist != null) && (playlist.isValidIndex(itemIndex)))
        {
            final AudioItem item = playlist.getItem(itemIndex);
            if(item != null)
            {
                // The info entry appears only for a row with an item; a missing item still gets
                // the generic header and the other entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(ringtoneAllowed && hasTelephony())
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            // Download entries appear only for downloadable items that are not live streams.
            if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * The item id carries the playlist row index set in onCreateContextMenu, and -1 means the
     * item is not tied to a row. Groups 1 to 3 need the write-settings grant first on API 23 and
     * later, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // A -1 item id is not one of this menu's rows, so it goes to the superclass.
        final int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            case 6:
                // Setting pendingItem before showDialog lets onPrepareDialog of the progress
                // dialog pick the item and start the lookup.
                if(playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if(ringtoneAllowed)
                {
                    // When the settings grant is present the flow goes straight to the storage
                    // permission; otherwise it first sends the user to the system settings screen.
                    if(canWriteSettings())
                        requestWriteAndApply(1, index);
                    else
                        requestWriteSettingsAndApply(1, index);
                }
                break;
            case 2:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                        requestWriteAndApply(2, index);
                    else
                        requestWriteSettingsAndApply(2, index);
                }
                break;
            case 3:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                        requestWriteAndApply(3, index);
                    else
                        requestWriteSettingsAndApply(3, index);
                }
                break;
            case 4:
                if(shareAllowed)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(index);
                        if(playItem != null)
                        {
                            // The row's own text is shared as plain text; the default title serves
                            // as a fallback text.
                            String shareText = getListeningText(playItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                switch(item.getGroupId()) {
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        if((audioService != null) && (playlist != null))
                        {
                            // Pause, and likewise stop and rewind, act on the player only when the
                            // chosen row is the current one of the playlist the service is
                            // playing.
                            boolean shouldPause = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                shouldPause = true;
                            if(shouldPause)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, Audio57244.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if((audioService != null) && (playlist != null))
                        {
                            boolean shouldStop = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                                shouldStop = true;
                            if(shouldStop)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, Audio57244.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 11:
                        if(playlist != null)
                        {
                            final AudioItem playItem = playlist.getItem(index);
                            if((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code from IdGenerator;
                                // intents that differ only in extras would otherwise match and be
                                // reused instead of created.
                                int id = IdGenerator.next();
                                final String title = playItem.title;
                                Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, Audio57244.this, AudioService.class);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                                if(playlist != null)
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX", Audio57244_PlaylistManager.getPreferencesName());
                                if((title != null) && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", title);
                                // The play intent carries a second PendingIntent that reloads the
                                // saved playlist, and goes with the download so playback can start
                                // once it finishes.
                                Intent loadIntent = Audio57244_PlaylistManager.createLoadIntent(this, "Audio57244_playlist.json");
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
                                if(playIntent != null)
                                {
                                    // With a connected cache service the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY set
                                    // starts the cache service.
                                    if(cacheService != null)
                                        cacheService.download(playItem.uri, false, true, playIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", playItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if(playlist != null)
                        {
                            final AudioItem playItem = playlist.getItem(index);
                            if((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream())
                            {
                                // Without a connected cache service a DOWNLOAD intent with
                                // autoplay off is sent; otherwise the service queues the item
                                // itself.
                                if(cacheService == null)
                                {
                                    Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                    cacheService.downloadItem(playItem.uri);
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a connected cache service; without one nothing happens.
                        if((playlist != null) && (cacheService != null))
                        {
                            final AudioItem playItem = playlist.getItem(index);
                            if(playItem != null)
                                cacheService.cancelDownload(playItem.uri);
                        }
                        break;
                    case 18:
                        if((audioService != null) && (playlist != null))
                        {
                            boolean changed = false;
                            // For the playing row the player seeks to 0 and the stored progress is
                            // reset; for any other row only the stored progress is reset, which
                            // needs the cache service.
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(cacheService != null)
                                    cacheService.setItemProgress(playlist.getItemKey(index), 0);
                                changed = true;
                            }
                            else if(cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getItemKey(index), 0);
                                changed = true;
                            }
                            if(changed)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if(playlist != null)
                        {
                            final AudioItem playItem = playlist.getItem(index);
                            if(playItem != null)
                            {
                                // Deletion follows the same pattern as download: a DELETE intent
                                // without a connected cache service, a direct call otherwise.
                                if(cacheService == null)
                                {
                                    Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", playItem.uri);
                                    startService(intent);
                                }
                                else
                                    cacheService.deleteItem(playItem.uri);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        // Every group handled above counts as consumed; only unknown groups reach the superclass.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to always show, with its icon set here.
        if(shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keeping the refresh item also replays an animation that was requested before the menu
        // existed.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem item = null;
                // The radio item for the stored shuffle mode is checked, with anything other than
                // SHUFFLE shown as off.
                switch(getShuffleMode())
                {
                    default:
                    case SEQUENTIAL:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if(item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem item = null;
                // The stored repeat mode is checked in its submenu the same way, with unknown
                // modes shown as off.
                switch(getRepeatMode())
                {
                    default:
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        boolean handled = true;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // Shares the service's now-playing text when it has a track, ignoring the no_track
                // text, plus any shareable uri; otherwise the current row of the local list, and
                // finally the default title.
                if((audioService != null) && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if((track != null) && (track.length() > 0))
                    {
                        if(!track.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if((audioTrack != null) && audioTrack.hasShareableUri())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += audioTrack.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = getListeningText(playlist.getCurrentItem());
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so after the mode changes the item is
                // still passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items are consumed only when a playlist exists; without one they go
                // to the superclass unchanged.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio57244.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }

        // The superclass sees only items that were not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the settings screen, the grant is checked again: when present the pending
            // request goes on to the storage permission, and when absent it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if((pendingType != -1) && (pendingIndex != -1))
                        requestWriteAndApply(pendingType, pendingIndex);
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        // The superclass receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending type. An empty grantResults array counts as a refusal,
        // and only a grant applies the stored row.
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOf(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case: granted, refused or an unknown code.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate treats its presence as
        // an interrupted lookup.
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; otherwise the key is absent
        // and onCreate reads 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * 1000 times 60 times 60 times 24 gives 86,400,000 milliseconds, one day.
     */
    private static final long REFRESH_INTERVAL = 1000L * 60 * 60 * 24;

    private Runnable seekRunnable = new Runnable() {
        public void run() {
            // Polls the player once a second; it posts itself again only while playing, so a pause
            // or stop ends the loop.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(Audio57244.this.seekRunnable, 1000L);
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // When the service is absent or playing another list, the bar is disabled and the
            // display shows no_track with zero times.
            if((audioService == null) || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // The bar's range is the track duration, and the title is replaced only when it is
                // missing or still shows no_track.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int currentTrackPosition = audioService.getCurrentPosition();
                    if (currentTrackPosition != -1) {
                        seekBar.setProgress(currentTrackPosition);
                        setCurrentTimeText(TimeFormatter.format(currentTrackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    final int totalTrackDuration = audioService.getDuration();
                    if (totalTrackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTrackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second poll while playing; a paused track just shows its
                    // position.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(seekRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A user drag moves the player only while it plays this playlist, and the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Only seek the player when it is playing this playlist; the display is updated either way
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            // Each time the Blinker runs this, the current-time view flips between visible and
            // invisible; nothing happens before the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the list to save is placed in the manager
        // first.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.action.SAVE", null, Audio57244.this, Audio57244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57244_playlist.json");
        Audio57244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetCurrentTimeBlink() {
        // Stops the flashing and forces the time visible, so it cannot stay hidden mid-blink;
        // nothing happens before the time view has been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio57244_activity_title);
        // The music controls are inflated from a stub into the content layout and hidden if
        // inflation returns nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Each transport and mode button that exists sends its clicks to onClick.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        final View stopButton = findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list must exist in the layout; later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultTitleId == -1)
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);

        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            // An open info dialog or an interrupted lookup makes the track info count as pending,
            // which affects the load request below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before any service connects.
            if(statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        final Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // A requested row is honoured only on a fresh launch, not on recreation; launches from
            // a notification skip start-up auto-play.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded from the saved file, or expanded
        // if that fails; any other list is built right here from the resource arrays.
        if(!Audio57244_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57244_track_types, R.array.Audio57244_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The one-day age limit applies normally; with track info pending, the limit
                // passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? REFRESH_INTERVAL : 0L);
            }
            else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio57244/playlist_5";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio57244_track_files,
                        R.array.Audio57244_track_titles, R.array.Audio57244_track_descriptions,
                        R.array.Audio57244_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // When the manager is busy its broadcasts deliver the list instead; a fresh launch
            // only recomputes the flags, and a running expansion shows the spinner.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio57244_track_types, R.array.Audio57244_track_files);
            if(Audio57244_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // Tinting runs last, once the control views have been inflated; -1 means the theme color
        // is used.
        applyToolbarTint(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a restart an expandable list is refreshed according to the manager's stored
        // status: EXPANDED expands again and SAVED loads with the one-day limit.
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio57244_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(REFRESH_INTERVAL);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action creates the playback service if needed; serviceBinding
        // prevents a second bind before onStop.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.START", null, Audio57244.this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, and its connection starts the sync task.
        if(!cacheBound)
            bindService(new Intent("com.mivorio.dev378700.app447192.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(serviceReceiver == null)
        {
            // Receives the player's state, text, position, track and error broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if(playlistReceiver == null)
        {
            // Receives the manager's load, expand, save and error results.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev378700.app447192.Audio57244.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Until the service connects, this shows the no-track state.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(final int smartColor, final int swatchColor)
    {
        // A smart color of -1 leaves the controls' background unchanged; the swatch color goes to
        // applyToolbarTint either way.
        if(smartColor != -1)
        {
            toolbarColor = smartColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(swatchColor);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if(playlistExpandable)
        {
            if(!Audio57244_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The sync task is cancelled so it stops between rows and its result is discarded.
        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding depends on serviceBinding, so a bind still waiting for its connection is
        // undone too.
        if(serviceBinding)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if(serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // collapsed with its flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled, and the pending item and service reference are dropped.
        if(infoTask != null)
        {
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout again once the base class signals a delayed
        // load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio57244_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a shared string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout as this screen's content.
        setContentView(R.layout.audio_main);
    }
}
