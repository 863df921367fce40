/*
 * Shows a playlist that comes either from a background playlist service or straight from resource
 * arrays, and offers each track's info from its long-press menu. At start, an expandable list is
 * requested from the service as a saved file up to a day old; otherwise the list is built at once,
 * and service broadcasts later replace the playlist and refresh the adapter. Choosing track info
 * stores the item and shows progress dialog 3, and preparing that dialog starts a fetch. When the
 * fetch ends, the track fields are filled and info dialog 2 is shown, and preparing dialog 2
 * copies those fields into its views. The track fields, the pending item and the dialog flag are
 * saved and restored across recreation.
 */
package com.mivorio.dev378700.app447192;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks of its playlist manager and shows a track's info (stream status for a live
 * stream, tags for a file); where the other screens show the year this one shows the genre.
 */
public class Audio57247 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Content view of dialog 2, inflated in onCreateDialog; it stays null until that dialog is
     * first built, which onPrepareDialog and onSaveInstanceState check for.
     */
    private View trackInfoView;
    /**
     * Vertical offset of dialog 2's ScrollView. It is read from the view on save, applied by a
     * posted scrollTo after each prepare, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The track fields below hold the text of dialog 2; they are saved in the instance state so a
     * recreated dialog shows the same values.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    /**
     * Shown under the year heading. fillTrackInfo sets it to an empty string, so in the shown code
     * it only has a value when restored from saved state.
     */
    String trackGenre;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched. The context menu sets it before dialog 3 is shown,
     * onPrepareDialog reads it, and it is nulled when the fetch ends, fails, is cancelled or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewMetadata; when the two match, the stream's info is
     * shown without a server query.
     */
    volatile String statusMessage;

    /**
     * Whether the resource track list has to be expanded by the playlist service; decided in
     * onCreate and saved across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private MenuItem refreshMenuItem;

    /**
     * refreshPending records a refresh animation that was asked for before the refresh menu item
     * existed; needRefreshAction decides whether the options menu keeps the refresh item.
     */
    private boolean refreshPending, needRefreshAction;
    /**
     * While true, dialog 2 is filled on prepare. It is saved, so a dialog that is restored after
     * recreation is filled again.
     */
    boolean trackInfoDialogShown;

    // Use a handler for dispatching UI updates
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57247_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restoring happens before the playlist branch below, which reads these values and, on a
        // normal start, overwrites playlistExpandable.
        if (savedInstanceState != null) {
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoGenre");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // If the service is idle, the playlist is set up here; otherwise a broadcast from the
        // running load or expansion delivers it to the receiver.
        if (! Audio57247_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist assets (normal startup case)
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57247_track_types, R.array.Audio57247_track_files);
            // An expandable list is read from the saved file. If no file is young enough, the
            // PLAYLIST_NOT_LOADED broadcast makes the receiver start an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86400000 ms, so a saved playlist up to one day old is
                // requested.
                refreshPlaylist(86400000L);
            }
            else {
                // A list that is not expandable is built at once from the resource arrays and
                // shown without the service.
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);

                // Give it a name that is as unique as possible so it doesn't accidentally match another activity
                // with the same playlist name.
                creator.name = "Audio57247/playlist_8";

                Playlist.PlaylistExpander loaded = creator.fromResources(this,
                        R.array.Audio57247_track_files,
                        R.array.Audio57247_track_titles,
                        R.array.Audio57247_track_descriptions,
                        R.array.Audio57247_track_types);

                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The class name is used as the playlist id, which expandPlaylist sets the same
                // way.
                loaded.id = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        }
        else {
            // still loading or expanding remote playlist
            if (savedInstanceState == null) {
                // Only a fresh start decides expandability here; after recreation the restored
                // values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio57247_track_types, R.array.Audio57247_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, the refresh action is shown. Before the menu
            // exists, this only sets refreshPending, which onCreateOptionsMenu acts on.
            if (Audio57247_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
    }

    /**
     * This screen has no music controls to color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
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
        return getString(R.string.Audio57247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only refresh is handled here; the playback and share items are removed.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.stop);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);

        // The refresh item is kept only when the list is expandable. A refresh that started before
        // the menu was built is animated now that its item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            // With the field nulled, later show and hide calls leave the menu alone and only
            // update refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.refresh:
                // Refresh always expands again from the resource arrays and saves the result,
                // instead of rereading the saved file.
                expandPlaylist();

                result = true;  // handled
                break;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * True only for a non-null url that differs from statusMessage. For example, with
     * statusMessage null, the url "x" is new; a null url is never new, so that stream is shown
     * without a query.
     */
    private boolean isNewMetadata(String url) {
        return url != null && ! url.equals(statusMessage);
    }

    /**
     * Builds the dialog fields for a live stream. For example, item title "Radio" and song "Song"
     * give "Radio", two line separators, then "Song"; an empty song title leaves "Radio" alone.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference, as the marker for "no server data".
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;

            // Any non-zero status is shown as online.
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Each line is added after a platform line separator, so the status block has five
            // lines: the online state, current and unique listeners, peak, max, and bitrate.
            shoutcastInfo += newline + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            shoutcastInfo += newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            shoutcastInfo += newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        // Artist, album and genre are emptied, so their sections are hidden; the description comes
        // from the playlist item.
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackDescription = item.description;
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
        // Removing dialog 2 discards its views, so the next showDialog(2) runs onCreateDialog
        // again before onPrepareDialog.
        removeDialog(2);
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog work is posted to handler, which belongs to the thread that built the activity,
     * so a caller on another thread does not touch the views directly.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // pending fields are cleared first so a later cancel of the progress dialog does not
        // cancel a fetch that has finished.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, unlike dismiss, also drops dialog 3 from the managed dialogs
                    // that are saved, so a recreated activity does not show it again and fetch
                    // again.
                    removeDialog(3);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills dialog 2 only while
                    // this flag is true; an existing dialog 2 is reused and refilled.
                    trackInfoDialogShown = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 marks the track-info action, and the item id carries the track index,
                // which onContextItemSelected reads back.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A valid index with no item gets a plain header and no actions.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // Every context menu entry uses the track index as its item id and the action as its group
        // id. An id of NO_POSITION is no track and goes to super.
        if (itemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // TRACK INFO
                if (playlist != null) {
                    // A track no longer in the list leaves no item, and the fetch then fails with
                    // a toast.
                    pendingItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                    // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                    // pendingItem.
                    showDialog(3);
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A tapped row plays nothing on this screen; its track info is on the long-press menu.
    }

    /**
     * Ask the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void refreshPlaylist(long maxAgeInMs) {
        // Asks the service for the saved file; the receiver below handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.action.LOAD", null, this,
                Audio57247_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57247_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    /**
     * Expand playlist (load everything) for saving.
     */
    private void expandPlaylist() {
        // This builds an empty AUTOMATIC playlist with the same name. The manager fills it from
        // the resource arrays and saves it when done.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio57247_PlaylistManager.class);

        // Create a Playlist to expand
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Audio57247/playlist_8";
        creator.expandMode = Playlist.ExpandMode.AUTOMATIC;

        creator.id = getClass().getName();
        // The empty playlist is stored in the manager before the intent is sent; the receiver
        // later reads the result back with getCurrentPlaylist.
        Audio57247_PlaylistManager.setCurrentPlaylist(creator.build());

        // The same four resource arrays that onCreate uses are passed by id, so an expanded list
        // matches the one built directly.
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57247_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57247_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio57247_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio57247_track_types);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57247_playlist.json");

        // Save the expanded playlist when complete
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh animation, or marks it as pending if the menu is not built yet.
        showRefreshAction();
    }

    /**
     * An inner class, so it can replace this activity's playlist and drive its refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = Audio57247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A null playlist leaves the current list as it is.
                    playlist = loadedPlaylist;

                    refreshList();
                }
            }

            else if ("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding remote playlist.
                expandPlaylist();
            }

            else if ("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist expanded = Audio57247_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    refreshList();
                }

                // The refresh action stops even when no playlist came back.
                hideRefreshAction();
            }

            else if ("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING is acted on, by stopping the refresh action; every
                    // other status is ignored.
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

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled and the pending item dropped before the framework
        // teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps registrations paired.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The refresh animation is stopped whenever the screen is hidden, and refreshPending is
        // cleared with it.
        hideRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Closing it by button or by cancel clears
            // trackInfoDialogShown.
            case 2:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The year's place holds the genre on this screen.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoDialogShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoDialogShown = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops that fetch and removes the dialog; with no
                // fetch pending, only the default dismiss happens.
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

    /**
     * A section's heading, divider and text are hidden together when its value is empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // For example, a null or empty value hides the heading, the divider and the text, while
        // "Rock" shows all three. The text is set even when it is hidden.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while the flag is set and its view exists.
        if (id == 2 && trackInfoDialogShown && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title falls back to the no-title string.
            tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // scrollTo is posted so it runs after the new text has been laid out; it restores the
            // saved offset, or the top for a new track.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }

        else if (id == 3) {
            // Each time dialog 3 is prepared, a new fetch starts for pendingItem. Without an item
            // the fetch fails with a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream gets server status through MetadataTask instead of having its tags
                // read.
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals statusMessage is not queried again and is
                    // shown without server metadata.
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Audio57247_TrackInfoItemCallback(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes fillTrackInfo show only the title and
                    // description, with no status block.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback listener = new Audio57247_TrackInfoMetadataCallback(this, item);

                // Assets are opened through the AssetManager; any other item is read by its uri
                // below.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String path = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String assetPath = dir != null && ! "".equals(dir) ? dir + "/" + path : path;
                        // openFd throws IOException for an asset it cannot open as a file
                        // descriptor, and that case is handled below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The fetch never started, so the pending fields are cleared and a
                        // title-only dialog is posted instead.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio57247_TrackInfoTitleOnlyRunnable(this, item));
                        }
                        return;
                    }
                }

                // A non-asset file item has its tags read from its uri.
                LocalTrackInfoTask uriTask = new LocalTrackInfoTask(listener);
                pendingTask = uriTask;
                uriTask.execute(new String[]{item.uri});
            }
            else {
                // With no item there is nothing to fetch, so the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio57247_TrackInfoErrorRunnable(this));
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These flags let onCreate and onCreateOptionsMenu rebuild the refresh state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The track info is kept too: the restored dialog 2 shows it again, and the restored
        // dialog 3 fetches the pending item again.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", trackInfoDialogShown);
        // The live scroll offset is read only while dialog 2 is showing; otherwise the stored
        // value is saved unchanged.
        if (trackInfoDialogShown && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoGenre", trackGenre);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
    }

    /**
     * The adapter is created on the first call and is given the new playlist on later calls, so
     * the RecyclerView keeps a single adapter.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // Not showing UI
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio57247;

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
    }

    /**
     * With no menu item yet, refreshPending is left true so onCreateOptionsMenu starts the
     * animation once the item exists; with an item, its action view is expanded at once.
     */
    private void showRefreshAction() {
        MenuItem item = refreshMenuItem;
        refreshPending = item == null;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }
    }

    /**
     * Collapses the action view if the item exists and always clears refreshPending, so a later
     * menu build does not restart the animation.
     */
    private void hideRefreshAction() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        refreshPending = false;
    }


}
