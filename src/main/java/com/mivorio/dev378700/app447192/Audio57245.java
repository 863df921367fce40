/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them, so service and
 * receiver fields are live only between those calls. The playlist is built directly from resource
 * arrays or, when the resources mark it expandable, loaded or expanded by
 * Audio57245_PlaylistManager, which reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes persist in shared preferences and are copied onto both the activity's playlist and
 * the service's. The context menu sets a track as ringtone, notification or alarm sound through
 * SetRingtoneService after two permission checks, shares it, shows a track-info dialog, or manages
 * cached downloads.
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
 * Acts as click listener for the control buttons and as row-click and context-menu listener for
 * PlaylistAdapter, which refreshList creates with this activity passed for all three listener
 * roles.
 */
public class Audio57245 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    // Audio player service
    private AudioService audioService;

    // Cache management service
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so a second onStart never
     * registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one run is
     * tracked by this field.
     */
    private CacheSyncTask backgroundTask;

    /**
     * Text and icon tint for the controls; applyThemeColors replaces this start value with the
     * toolbar theme's text color or the swatch title color.
     */
    private int primaryColor = -536870913;
    /**
     * -1 means not yet looked up; onCreate fills it from DefaultTitles and the share paths use it
     * for the fallback text when there is no track to share.
     */
    int defaultTitleId = -1;
    /**
     * Dimmer tint for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor; // The color of the toolbar.
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with this activity
     * and the theme name.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved and restored with the instance state and
     * reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections of the track-info dialog; fillTrackInfo sets them,
     * onPrepareDialog shows or hides a section by whether its string is empty, and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched for the progress dialog (id 3); onSaveInstanceState stores
     * it under "GettingTrackInfo" and onCreate reads it back, and it is cleared once the info
     * dialog is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread; isNewMetadata
     * compares URLs against it and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager; it
     * decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or the
     * service connection consumes it once and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until built from resources or delivered by the playlist manager; onServiceConnected may
     * replace it with the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several paths compare it with the no_track string.
     */
    private String statusText;
    private CacheCallback pendingCacheTask;

    /**
     * The refresh menu item, non-null only after onCreateOptionsMenu kept it; while it is null,
     * showRefreshAction records the request in refreshPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Permission flow state: request code 1, 2 or 3 for ringtone, notification or alarm and the
     * row index it applies to; -1 in both means no flow is pending, and every ending of the flow
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the one on screen through setText instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * refreshPending asks for the refresh action view to be expanded once the menu exists;
     * needRefreshAction keeps the refresh item in the menu at all.
     */
    private boolean refreshPending, needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it, and it
     * is saved so the dialog's contents are filled again after recreation.
     */
    boolean showingTrackInfo;

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true when the playback connection completes; bindRequested is true from
     * the bindService call until onStop unbinds, so neither onStart nor playTrack binds a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context menu entries; each also is checked again when the entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shareActionShown = true;

    // Blinking feature
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time text and flips blinkVisible, so successive ticks
     * alternate; a tick does nothing while the view is not yet looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Use a handler for dispatching UI updates
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    // Auto Play a Track
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the views looked up below exist after this
        // call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57245_activity_title);

        // The control bar is inflated from a stub; NO_ID leaves the inflated root with the id from
        // its own layout instead of the stub's inflated-id setting.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other controls only need a click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // layout pass when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the field keeps it for both share paths.
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean showingInfo;

        // Every key read here is written by onSaveInstanceState, so a missing key gives false,
        // null or 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, which makes the playlist load below use
            // an age limit of 0.
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation; otherwise updatePlaybackUi would set it
            // from the service or to no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }


        // Check for AutoPlay to load a track
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is ignored on recreation so a rotation does not start the same track
            // again; example: launched with AutoPlayTrack 2 gives autoPlayTrack 2, recreated gives
            // -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to whatever is playing, so it does not start
        // track 0.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Three startup paths: manager idle and playlist expandable loads the saved copy through
        // the manager; manager idle and not expandable builds the list here from resources;
        // manager still busy waits for its broadcast.
        if (! Audio57245_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist assets (normal startup case)
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57245_track_types, R.array.Audio57245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; when the info dialog is open or pending, 0 is passed
                // instead, the tightest age limit for the saved copy.
                long maxAge = (!showingTrackInfo && ! showingInfo ? 86400000L : 0L);
                refreshPlaylist(maxAge);
            }
            else {
                // The name and id must match those used in expandPlaylist so both builds describe
                // the same playlist.
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);

                // Give it a name that is as unique as possible so it doesn't accidentally match another activity
                // with the same playlist name.
                creator.name = "Audio57245/playlist_6";

                Playlist.PlaylistExpander loaded = creator.fromResources(this,
                        R.array.Audio57245_track_files,
                        R.array.Audio57245_track_titles,
                        R.array.Audio57245_track_descriptions,
                        R.array.Audio57245_track_types);

                // Modes come from saved preferences so the built list follows the user's last
                // choice.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();

                // Creates the adapter and, if the service is already bound, may start auto-play.
                refreshList();
            }
        }
        else {
            // still loading or expanding remote playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio57245_track_types, R.array.Audio57245_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager expands, the refresh action is shown; if the menu does not exist
            // yet, refreshPending defers it.
            if (Audio57245_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume control change the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places an ad into the contentAdLayout container.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are those setRingtoneOrSound passed to requestPermissions; the row
        // index comes from pendingItemIndex saved before the request, and a denied or empty result
        // does nothing.
        switch (requestCode) {
            case 1: // RINGTONE
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // NOTIFICATION
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // ALARM
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by the base class, which ends the
        // pending flow.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second permission step, for writing external storage; callers reach it after the
     * write-settings check. With permission it sets the sound at once; without it, it asks (after
     * a rationale dialog if Android suggests one) and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneOrSound(int requestCode, int itemIndex) {
        // Save arguments
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if we have permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User has clicked OK, prompt user for permission
                                        ActivityCompat.requestPermissions(Audio57245.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User declined, clear arguments and exit
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // Prompt user for permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The result comes back through onRequestPermissionsResult with this request code.
            return;
        }

        // We have permission - call set ringtone or sound
        switch (requestCode) {
            case 1: // RINGTONE
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // NOTIFICATION
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // ALARM
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // -1 means the toolbar produced no swatch; the control bar then keeps its layout
        // background.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controlsHost = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHost != null) {
                controlsHost.setBackgroundColor(toolbarColor);
            }
        }

        // Re-tints the controls so they stay readable on the new background.
        applyThemeColors(titleTextColor);
    }

    /**
     * Tints play, pause, previous, next, title and both times with primaryColor and the shuffle
     * and repeat indicators with secondaryColor. With newColor -1 the primary color comes from the
     * toolbar theme's text color, if that theme attribute is set; otherwise the passed color is
     * used.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        }
        else {
            primaryColor = newColor;
        }

        // Without a toolbar theme the secondary color equals the primary one.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView thumb = (ImageView) findViewById(R.id.prev);
        if (thumb != null) {
            thumb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        thumb = (ImageView) findViewById(R.id.next);
        if (thumb != null) {
            thumb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        thumb = (ImageView) findViewById(R.id.indicator_shuffle);
        if (thumb != null) {
            thumb.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        thumb = (ImageView) findViewById(R.id.indicator_repeat);
        if (thumb != null) {
            thumb.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the "material" theme name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventCategory() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Deal with Share Action based on theme settings
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; keeping the reference
        // lets showRefreshAction and hideRefreshAction work on it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is applied now.
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = shuffleSubmenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                // OFF and any unlisted mode check the "off" entry.
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item left with result false goes on to the base class.
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle cases leave result false, so the base class also receives these items
            // after the mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, repeat items are passed to the base class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is requested as a service command built from the service's own stop
                    // action and class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;  // handled
                break;
            case R.id.refresh:
                // Save the list location and player state so we can restore them later.
                saveListState();
                expandPlaylist();

                getEventCategory();
                getActivityTitleForAnalytics();

                result = true;  // handled
                break;

            case R.id.share:
                // Share text is built from what is playing: the now-playing title wrapped in
                // listening_to, then a space and the track URI if shareable; if nothing is
                // playing, the playlist's current item through buildShareText; if that still gives
                // nothing, the app title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated like an
                    // empty title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // If we're not listening right now, just promote the app.
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(Audio57245.this, defaultTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;  // handled
                break;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and any other value
     * reset the icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks icon and tint per mode: OFF is the plain icon dimmed, ONE_TRACK the repeat-one icon
     * and ALL_TRACKS the plain icon, both in primaryColor; the final setColorFilter after the
     * switch decides the tint for all three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after the playlist or service changes so both indicators show the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up again on each call because onStop clears the field. When the service is bound and
     * on this playlist the controls are filled from it; otherwise they are reset and disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration is the seek bar maximum, so progress values are playback positions in
                // the same units as getCurrentPosition.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so an
                    // error message or custom text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 is shown as 0:00 with the bar at the start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    timeText = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                    setTotalTimeText(timeText);

                    // If playing, schedule the progress updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Set up the seek bar objects so the seek bar may be moved.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action needed when tracking begins.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action needed when tracking ends.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // When progress is changed by the user, move playback to the new
                        // location and update the time field.
                        if (fromTouch && audioService != null) {
                            // The time label follows the drag even when this playlist is not the
                            // one playing, but only a playing playlist is seeked.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                // Service is not bound or this playlist is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none keeps a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated before the view check so the title is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play state from another playlist never shows the pause button here; exactly one of play
        // and pause is visible afterwards.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int pbVisibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(pbVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pbVisibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pbVisibility);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true for any other URL.
     */
    private boolean isNewMetadata(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty file name; the file is then looked for at the
     * path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from a playlist item and optional info object; with real info the
     * title gains the song title after a blank line (title "Station" and song "Tune" give
     * "Station", an empty line, "Tune") and status, listener and bitrate lines are built. Artist,
     * album and year are emptied so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference, as the marker for "no server data".
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;

            // Any non-zero status is shown as online.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Each status line starts with the platform line separator, so they stack as separate
            // lines.
            shoutcastInfo += newline + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo += newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch that the track info came from is over.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog is built again, so its views show the new fields.
     */
    void updateTrackInfoViews() {
        // removeDialog discards the cached dialog, so the next showDialog(2) runs onCreateDialog
        // and onPrepareDialog again.
        removeDialog(2);
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to the main thread. The
     * pending fields are cleared at once so onSaveInstanceState no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and discards it, so the next request builds a
                    // fresh one with its own cancel handling.
                    removeDialog(3);

                    fillTrackInfo(item, info);
                    // A new track's info starts at the top rather than at the previous track's
                    // scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen;
        // the result code is not checked, the permission itself is tested again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We have permission to write settings, to go ahead and set the item as the ringtone
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Continues with the storage permission step for the saved request.
                    setRingtoneOrSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // User declined to allow write settings permission, clear arguments and exit
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a null item gets a generic
                // header.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone; hasTelephony treats a missing TelephonyManager as a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Download entries (11, 12, 13 and 19) appear only for downloadable items that are not
            // live streams.
            if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
            }
            // Play, pause, stop and rewind are offered on every row; the handlers act only when
            // the row fits the service's state.
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateContextMenu; -1 marks an entry this menu did
        // not add.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // RINGTONE
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; setRingtoneOrSound then checks
                    // storage permission, and only after both does setItemAsSound run.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, itemIndex);
                    }
                    else {
                        // Don't have permission to write settings
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2: // NOTI SOUND
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, itemIndex);
                    }
                    else {
                        // Don't have permission to write settings
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3: // ALARM SOUND
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, itemIndex);
                    }
                    else {
                        // Don't have permission to write settings
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4: // SHARE AUDIO
                if (shareEnabled) {
                    Intent intent = null;
                    int errorStringId = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Uses buildShareText for the selected row rather than the playing
                            // track.
                            String shareText = buildShareText(selectedItem);
                            if (shareText.length() == 0) {
                                // If we're not listening right now, just promote the app.
                                shareText = getString(R.string.listening_to, DefaultTitles.getTitle(Audio57245.this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }

                    // Either a share intent or an error string was produced; errorStringId is set
                    // on every branch that leaves intent null.
                    if (intent != null) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: // TRACK INFO
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // The progress dialog's onPrepareDialog reads pendingItem and starts the
                        // fetch for it.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // DOWNLOAD AND PLAY
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so two
                        // download-and-play requests do not resolve to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio57245_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", title);
                        }

                        // Intent to load the updated playlist when it is ready.
                        Intent loadIntent = Audio57245_PlaylistManager.createLoadIntent(this, "Audio57245_playlist.json");

                        autoPlayIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Intent that will be called when the downloaded item needs to be played.
                        int flags = 0;
                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, flags);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started as a service command carrying the same URI, auto-play flag
                            // and PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pi);
                            }
                            else {
                                // Start background download
                                Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }

                            getEventCategory();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // DOWNLOAD
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Plain download without playback, by direct call when bound or by a
                        // command with AUTOPLAY false otherwise.
                        if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri);
                        }
                        else {
                            // Start background download
                            Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // CANCEL
                // Cancelling needs the bound service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // PLAY
            // 15 is handled as play as well.
            case 15:
                playTrack(itemIndex);

                getEventCategory();
                getActivityTitleForAnalytics();
                break;
            case 16: // PAUSE
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is using; for any other row nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    // Start position 0 and auto-play off are set on the service before the command
                    // is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // STOP
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // REWIND
                // On the current track, rewind seeks playback to 0 and clears the stored progress;
                // on another row it only clears stored progress, which needs the cache service.
                // Progress is keyed by playlist.getItemKey.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        updated = true;
                    }
                    // Rows show progress, so the list is redrawn only after something was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // DELETE
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // Deletes the cached copy directly or through a DELETE command when the
                        // cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            // Start background delete
                            Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Every handled group reports the item as consumed.
        return true;
    }

    // Set Ringtone / Notification Sound functions

    private void setItemAsSound(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for ringtones a phone; the first failure shows its message and stops. The work
        // itself is done by SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index is turned into null so it gets the same message as a missing item.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                //Check if Wi-Fi only (e.g. tablet) AND ringtone type RINGTONE, exit
                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private boolean canWriteSettings() {
        // On API 23 and later writing system settings is a special grant checked here; on older
        // versions the manifest permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; no TelephonyManager
        // counts as having it.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings grant; the
     * outcome returns to onActivityResult with code 50, which resumes from the pending fields
     * saved here.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User has clicked OK, prompt user for app permission to App Settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User declined, clear arguments and exit
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted() {
        // True only for the fully mounted read-write state; read-only or removed storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "title (details)" plus a space and the URI when shareable, then wraps it in
     * listening_to. Details: artist, album, year joined by ", "; examples: artist "A", year "Y"
     * gives "T (A, Y)"; album "B" only gives "T (B)"; year only gives "T (Y)". With no title the
     * URI alone is used; a null item gives listening_to with an empty string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = text + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!haveAlbum) {
                        if (haveYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    // text is non-empty here since it starts from a non-empty title, so the space
                    // is added.
                    shareText = (text.length() > 0 ? text + " " : text) + item.uri;
                }
                else {
                    shareText = text;
                }
            }
            else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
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

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then, if the adapter has that item and the service is
     * known, hands the playlist to the service and sends a play command with the index. The
     * adapter must already exist, so this works only after refreshList has run.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Hand the playlist to the service and start the selected track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next setTrackTitle finds the view again.
            titleView = null;
            // The same play intent is used to bind when no connection exists; the connection
            // callback then updates the UI.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Playback control methods

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play starts the playlist's current index, or 0 without a playlist; nothing
                // happens before the service is known.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null service, so audioService is
                // safe to use here. When the service plays another playlist or none, only the
                // local selection moves.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Moves the local selection only; the list redraw shows the new current
                        // row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle state
                Playlist.ShuffleMode changedShuffleMode;
                String text;
                // Toggles between SEQUENTIAL and SHUFFLE and tells the user the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    changedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    changedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(changedShuffleMode, text);
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a message for each step.
                switch (repeatMode) {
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

    /**
     * Reschedules itself every 1000 ms while the service reports playing; the chain ends when the
     * service is gone, the seek bar field was cleared by onStop, or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return; // Nothing else to do
            }

            if (seekBar != null) {
                int newPosition = audioService.getCurrentPosition();
                String timeText;
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    timeText = TimeFormatter.format(newPosition);
                } else {
                    // -1 is passed to the bar as is; ProgressBar clamps it to 0, and the label
                    // shows 0:00.
                    seekBar.setProgress(newPosition);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Called when playback on this playlist is paused, so the blinking time marks the pause.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Remove blinker callbacks so text doesn't start blinking again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both the bar and the current time back to the start, for the Stopped state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * Ask the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void refreshPlaylist(long maxAgeInMs) {
        // PlaylistManagerReceiver handles the results: PLAYLIST_LOADED installs the saved list,
        // and PLAYLIST_NOT_LOADED calls expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.action.LOAD", null, this,
                Audio57245_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57245_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    /**
     * Expand playlist (load everything) for saving.
     */
    private void expandPlaylist() {
        // Hands the manager a playlist with the same name, id and modes as the one built in
        // onCreate, plus the resource arrays to fill it; once expanded it saves to the same JSON
        // file that refreshPlaylist loads.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio57245_PlaylistManager.class);

        // Create a Playlist to expand
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Audio57245/playlist_6";
        creator.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Start with user's shuffle and repeat mode
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();

        creator.id = getClass().getName();
        // The manager takes the playlist from this static slot, so it is set before the service
        // command is started.
        Audio57245_PlaylistManager.setCurrentPlaylist(creator.build());

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57245_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57245_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio57245_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio57245_track_types);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57245_playlist.json");

        // Save the expanded playlist when complete
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.action.SAVE", null, this,
                Audio57245_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57245_playlist.json");

        // Set before startService so the manager finds the current list in its static slot when
        // the command runs.
        Audio57245_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Bring the given playlist's state and track index into sync with the service's playlist,
     * then hand it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Only when the service has a playlist and it differs in content from the activity's
        // playlist field is the track index carried over, and only if the service's list is the
        // same playlist as newPlaylist; otherwise nothing is handed over. The index is the service
        // list's current index while it still points at the service's current item, else the new
        // list's position of that item, by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (! serviceList.contentEquals(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist)) {
                        // A different playlist on the service is left untouched.
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || ! AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Indexes are out-of-sync, try finding the current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied whenever the service has a playlist, even when the
                // contents matched.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service has no playlist or a matching one, so the service ends up
            // on newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded install the manager's
     * playlist, not-loaded starts an expansion, and an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service on this playlist if it was using it before
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio57245_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Modes come from preferences, replacing whatever the loaded copy carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // After a reload the paused state is shown again by blinking the time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // Blink current time to indicate paused playback.
                        startBlinking();
                    }
                }
            }

            else if ("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding remote playlist.
                expandPlaylist();
            }

            else if ("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a load, again taken before the playlist is replaced.
                boolean reStartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio57245_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Unlike a load, no save follows here: expandPlaylist already asked the
                    // manager to save after expanding.
                    if (reStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }

            else if ("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }

            else if ("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Writes to this activity's private preferences, read back by restoreListIndex; playerState
     * and currentTrack are written as well, but only listIndex is read back in this class. commit
     * writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the position of the list so we can restore it later.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list or one taller than
            // the screen, so position 0 is stored.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save position in Preferences
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Save the current state and track index in Preferences
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first fully visible row, or to row 0 if none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /* Check if current playlist is playing */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing; otherwise
        // Playlist.isSamePlaylist decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A named preferences file, separate from the per-activity preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing was saved; a stored name that is not a RepeatMode makes valueOf
     * throw. null comes only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * The playlist, service and OFF fallbacks apply only when getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then saves it; a
     * non-empty message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * As with repeat mode, the saved value wins and the fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL when nothing is saved under "PLAYLIST_MODE"; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * Shuffles the local playlist, then the service's list unless it already has the local list's
     * order, so a list in that order is not reshuffled; turning shuffle off only records the mode
     * on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Shuffle the service's list unless it already has this playlist's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? ! serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Connection to AudioService; onStart or playTrack binds it and onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls reflect the service's
            // current state right away.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                // If player is paused when resuming activity, start blinking time indicator.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds the same playlist, the activity adopts that
                // instance so both share one object; if the service has none or an empty one, the
                // activity's list is handed over; a different non-empty list on the service is
                // left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the service's list if it is the same playlist.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playback if an auto-play has been assigned: as in refreshList, only when the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    // Both flags are cleared even when playback was not allowed, so refreshList
                    // will not try again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The shared cache file is selected first and this activity's own cache file merged
            // into it, before the sync task reads any item.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio57245_cache.dat");

            // Each connection starts a new sync pass over the current playlist.
            backgroundTask = new CacheSyncTask();
            backgroundTask.activity = Audio57245.this;
            backgroundTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so the next onStart binds again.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };


    /**
     * A worker thread that can update items in the cache asynchronously without blocking the main thread
     */
    final class CacheSyncTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Must be set before execute; the worker reads this activity's playlist, services and
         * cache state through it.
         */
        Audio57245 activity;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Playlist playlist = activity.playlist;
            boolean update = false;

            if (playlist != null && activity.cacheService != null) {
                // Wi-Fi and network state are sampled once per run and used for every item.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with AudioItem.empty()
                    // instead of a real track.
                    AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Verify that cached files still exist.
                                if (cacheItem.cached) {
                                    // An item flagged available whose file has gone, or any
                                    // flagged item while Wi-Fi is not connected, loses the flag.
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading whenever any network is up, if
                                // they are downloadable and not live.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    // This item isn't playing anymore.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its cache state
                            // is left unchanged.
                            if (playingThisPlaylist && currentTrack) {
                                // Reflect the playback state of the current track
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playState);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // No playback service: only the cached flag is reconciled, using the same
                    // rules as above.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Verify that cached files still exist.
                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A flagged item whose file is present on Wi-Fi needs no
                                        // change, so update stays as it was.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged items not in DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected void onPostExecute(Boolean update) {
            if (! isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /* Broadcast receiver intercepting broadcast messages from service passed to activities */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from the service while it plays another playlist are ignored entirely.
            if (! isPlayingThisPlaylist()) {
                return; // Not playing this playlist
            }

            if ("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action)) {
                // New playback state
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);

                // The state name must match an AudioService.State value.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is shown and the time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Ready to listen, update UI
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action)) {
                // Update playback time position while playing
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; when the service is stopped and a title is shown,
                // the title is blanked instead of replaced.
                String text = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        (statusText != null && ! statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }

            // Detect if we encountered a playback error
            else if ("com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action)) {
                // A message shows in place of the title until another text replaces it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receive ringtone assignment completed
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receive cache service state changes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position is saved each time the activity leaves the foreground.
        saveListState();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base class decides when a delayed ad load is due; the ad goes into the same
        // container as in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it cannot show a dialog on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Dropping the service reference makes later callbacks take their null branches.
        audioService = null;
        // The blinker's repeating tick would outlive the activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. If the manager last left it EXPANDED, the
        // expansion is run again; if SAVED, the saved copy is loaded with a 24-hour limit; any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio57245_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Determine current type of player from settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Launch the service connection
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is checked separately; cacheBound turns true only once the connection
        // is made.
        if (! cacheBound) {
            bindService(new Intent("com.mivorio.dev378700.app447192.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");
            // Each filter also needs the default category.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the disabled, reset controls; the connection
        // callback refreshes them again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is neither saving nor expanding, so a running job is not
        // overlapped.
        if (playlistExpandable && ! Audio57245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop between items and suppresses the redraw in onPostExecute.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbind from the audio playback service
        if (bindRequested) {
            // Unbinding happens once a bind was asked for, whether or not it has connected.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // Unbound only after a completed connection.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are removed so no broadcast updates the UI while it is not visible.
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

        // Reset the control references since the UI will be recreated next time it's visible
        titleView = null;
        seekBar = null;

        // A pending refresh indication is dropped, so it is not restored when the menu is next
        // created.
        hideRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog as closed so it is not
                                // restored after recreation.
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
                break;

            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // fresh one; with no fetch running the cancel only closes it.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title is replaced by track_has_no_title rather than hidden.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View lineView, headingView;
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text share one visibility: all visible with
            // a non-empty string, all GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the text is laid out; scrolling earlier
                        // would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream the metadata is fetched only when isNewMetadata accepts the
                // URL; otherwise the info dialog opens with the empty info object and just the
                // item's fields.
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio57245_TrackInfoItemCallback(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback listener = new Audio57245_TrackInfoMetadataCallback(this, item);

                // Asset tracks are read from an AssetFileDescriptor; other items are passed by URI
                // to LocalTrackInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String path = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3"; a null or empty folder gives "a.mp3".
                        String assetPath = dir != null && ! "".equals(dir) ? dir + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and a title-only
                        // dialog is posted instead.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio57245_TrackInfoTitleOnlyRunnable(this, item));
                        }
                        return;
                    }
                }

                LocalTrackInfoTask uriTask = new LocalTrackInfoTask(listener);
                pendingTask = uriTask;
                uriTask.execute(new String[]{item.uri});
            }
            else {
                // No pending item means nothing to fetch, so an error is posted.
                if (handler != null) {
                    handler.post(new Audio57245_TrackInfoErrorRunnable(this));
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any pending operations that aren't being preserved.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is captured only while the info dialog is showing; otherwise no
        // scroll value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // refreshPending is stored so a refresh requested before the menu existed survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist; then restores
     * the saved list position and may start auto-play. Auto-play runs only when the service is
     * stopped, or paused on another playlist; example: autoPlayOnStart true and service paused on
     * a different list gives playTrack(0).
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // Not showing UI
        }
        // The adapter gets this activity as row-click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio57245;

            // Specify an adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            boolean startPlaying;
            if (autoPlayTrack >= 0) {
                // True when the service already uses this playlist; a paused service on the same
                // playlist is then left paused.
                startPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! startPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is used once, whether or not it started.
                autoPlayTrack = -1;
            }

            else if (autoPlayOnStart) {
                startPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! startPlaying)) {
                    playTrack(0);
                }
            }

            else {
                // No auto-play is requested, so autoPlayOnStart stays as it is.
                return;
            }

            // Reached only after one of the two auto-play branches ran, which consumes the start
            // request.
            autoPlayOnStart = false;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onYesListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesListener)
                .setNegativeButton(android.R.string.cancel, onYesListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * With the menu item available its action view is expanded now; before the menu exists
     * refreshPending is set and onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        MenuItem item = refreshMenuItem;
        refreshPending = item == null;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }
    }

    /**
     * Collapses the action view if the item exists and always clears any deferred request.
     */
    private void hideRefreshAction() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        refreshPending = false;
    }


}
