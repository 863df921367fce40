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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * stream, tags for a file), where the other screens show the year this one shows the genre.
 */
public class Audio57248 extends MivorioActivity
    implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // region Media members

    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;

    // endregion

    // region Track info

    private View trackInfoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoShoutcast;
    String infoUrl;
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    volatile String metadataErrorMessage;
    boolean infoReady;

    /**
     * Returns true only for a non-null value that differs from the last stored one. A null
     * argument always gives false.
     */
    private boolean hasNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(metadataErrorMessage);
    }

    // endregion

    // region Action bar

    private MenuItem refreshMenuItem;
    /**
     * progressPending records a refresh-progress request made before the menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu. Both survive recreation
     * through the saved state.
     */
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * Without the menu item, progressPending makes onCreateOptionsMenu repeat this call once the
     * menu exists.
     */
    private void showRefreshAction() {

        if(refreshMenuItem != null) {

            // Can do this immediately

            MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressPending = false;
        } else {

            // Need to wait until the menu's ready

            this.progressPending = true;
        }
    }

    /**
     * progressPending is always cleared, so a menu created later doesn't bring the progress back.
     */
    private void hideRefreshAction() {

        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressPending = false;
    }

    // endregion

    // region Playlist receiver & playlist

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist newPlaylist = Audio57248_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }

            } else if("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so the list is rebuilt from the track resources.
                // The result then arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist newPlaylist = Audio57248_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }

                hideRefreshAction();
            } else if("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws for any other string. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    // endregion

    // region Playlist

    /**
     * Loading is asynchronous. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. The file name must match the one used by expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.LOAD", null, Audio57248.this, Audio57248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57248_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // endregion

    // region Playlist adapter handlers

    @Override
    public void onItemClick(int position) {
        // A row offers its track info through the context menu (long press). A tap does nothing.
    }

    // endregion

    // region Audio media context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if(playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem submenuItem) {

        // The item id is the playlist position, and NO_POSITION goes straight to super.
        int position = submenuItem.getItemId();
        if(position != RecyclerView.NO_POSITION) {
            // The group id selects the action and the item id carries the playlist position.
            // Group 6 opens track info.
            switch(submenuItem.getGroupId()) {
                case 6:
                    if(playlist != null) {
                        // A position that is no longer in the list leaves no track, and the fetch
                        // then fails with a toast.
                        pendingTrack = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the info
                        // fetch for pendingTrack.
                        showDialog(3);
                    }
                    break;

                default:
                    return super.onContextItemSelected(submenuItem);
            }
            return true;
        }
        return super.onContextItemSelected(submenuItem);
    }

    // endregion

    // region Analytics

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio57248_activity_title);
    }

    // endregion

    // region Event handlers

    /**
     * This screen has no playback controls to color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is handled here; the playback items are removed.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.stop);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);

        // The refresh item is kept only for expandable lists. Progress requested before the menu
        // existed is applied now.
        if(needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                expandPlaylist();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * This creates the adapter once and afterwards only swaps its playlist.
     */
    private void refreshList() {

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57248));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * The expander is placed in the manager's static slot before the service starts. Its name must
     * match the name used in onCreate. Because SAVE_AFTER_EXPANDING is true, the manager saves the
     * expanded list. The refresh progress shown here is hidden on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio57248/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.id = getClass().getName();
        Audio57248_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57248_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57248_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57248_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57248_track_types);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57248_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    // endregion

    // region Dialogs & toasts

    /**
     * The fetch that the track info came from is over.
     */
    void clearTrackInfo() {

        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * The info dialog is built again, so its views show the new fields.
     */
    void updateTrackInfoViews() {

        removeDialog(2);
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackDialog() {

        infoScrollY = 0;
    }

    /**
     * The pending fields are cleared first so that a later cancel of the progress dialog doesn't
     * cancel a finished task. The UI work is posted to the main-thread handler so it runs there.
     * Artist, album and genre are left empty and only the title, stream details and description are
     * filled in.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        pendingTask = null;
        pendingTrack = null;

        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Replace the progress dialog with the track info dialog

                    removeDialog(3);

                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // means there are no stream details.
                    if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        infoTitle = audioItem.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }

                        // A non-zero status is shown as online. The listener counts and bitrate
                        // are formatted into the string resources, one line each.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    infoShoutcast = shoutcastText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoUrl = audioItem.uri;
                    infoScrollY = 0;

                    infoReady = true;

                    showDialog(2);
                }
            });
        }

    }

    /**
     * Id 2 is the track info dialog and id 3 is the progress dialog shown while info is fetched.
     * trackInfoView is kept so onPrepareDialog can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id) {

            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The year's place holds the genre on this screen.
                ((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                infoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                infoReady = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * A section's heading, divider line and text are hidden together when its value is null or
     * empty.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {

        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * The title falls back to track_has_no_title. Dialog 3 starts the fetch: stream status for a
     * live stream (Audio57248_TrackInfoItemCallback), tags for an asset or another file
     * (Audio57248_TrackInfoMetadataCallback); an asset that cannot be opened shows the title only
     * (Audio57248_TrackInfoTitleOnlyRunnable), and without a track the fetch fails
     * (Audio57248_TrackInfoErrorRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(infoReady && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
                showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);

                // The scroll is posted so it runs after layout. Before layout the text has no
                // height and the scroll would have no effect.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, infoScrollY);
                    }
                });
            }
        } else if(id == 3) {
            final AudioItem currentTrack = pendingTrack;
            if(currentTrack != null) {
                if(currentTrack.type.isLiveStream()) {

                    if(hasNewTrackInfoHtml(currentTrack.uri)) {

                        pendingTrack = currentTrack;

                        MetadataTask task = new MetadataTask(new Audio57248_TrackInfoItemCallback(this, currentTrack));
                        pendingTask = task;
                        task.execute(new String[] { currentTrack.uri });
                    } else {
                        uiHandler.post(new Audio57248_TrackInfoTitleOnlyRunnable(this, currentTrack));
                    }
                } else {

                    pendingTrack = currentTrack;

                    MetadataCallback callback = new Audio57248_TrackInfoMetadataCallback(this, currentTrack);

                    if(currentTrack.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path;
                            String trackPath = currentTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the track uri.
                            // Folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and an empty
                            // folder uses the uri alone.
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + trackPath;
                            } else {
                                path = trackPath;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Audio57248_TrackInfoTitleOnlyRunnable(this, currentTrack));
                            }
                        }
                    } else {

                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { currentTrack.uri });
                    }
                }
            } else {

                if(uiHandler != null) {
                    uiHandler.post(new Audio57248_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57248_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(savedInstanceState != null) {
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoUrl = savedInstanceState.getString("TrackInfoDescription");
        }

        // If the playlist manager isn't busy, Playlist.isExpandable decides whether there is a
        // saved, expandable list. A saved list is loaded in the background and arrives by
        // broadcast. Otherwise the list is built straight from the track arrays.
        if(!Audio57248_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57248_track_types, R.array.Audio57248_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 h (24 × 60 × 60 × 1000).
                loadPlaylist(86400000L);
            } else {

                // Nothing to expand, so build the playlist directly from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio57248/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio57248_track_files,
                        R.array.Audio57248_track_titles,
                        R.array.Audio57248_track_descriptions,
                        R.array.Audio57248_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // While the manager is busy its result will arrive by broadcast. Only a first creation
            // recomputes the expandable flag; a recreated activity keeps the value restored from
            // the bundle.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio57248_track_types, R.array.Audio57248_track_files);
            }

            if(Audio57248_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These keys must match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The track info is kept too: the restored dialog 2 shows it again, and the restored
        // dialog 3 fetches the pending track again.
        outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putBoolean("ShowingTrackInfo", infoReady);
        if(infoReady && trackInfoView != null) {
            infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoUrl);
    }

    @Override
    public void onStart() {

        super.onStart();

        if(playlistManagerReceiver == null) {

            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57248.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if(playlistManagerReceiver != null) {

            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        hideRefreshAction();
    }

    /**
     * The info fetch is cancelled so no result is handled after destruction.
     */
    @Override
    public void onDestroy() {

        // Cancel track info task

        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        super.onDestroy();
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // endregion

    // region UI setup & initialization

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // endregion
}
