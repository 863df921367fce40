/*
 * Shows a playlist of tracks and, from a long-press menu, an info sheet for one track. The list
 * comes from Audio57240_PlaylistManager, a service started with LOAD or EXPAND intents that
 * answers through local broadcasts to PlaylistManagerReceiver. When a broadcast carries a
 * playlist, the receiver hands it to refreshPlaylistView. Track info runs in two dialogs: progress
 * dialog 3 starts a background fetch in onPrepareDialog, and the fetch's callbacks fill the
 * trackInfo fields before sheet dialog 2 is shown and filled in its own onPrepareDialog. The
 * pending item, sheet fields, scroll offset and deferred spinner flag are saved in the Bundle so a
 * recreated activity can resume them.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both the row-click and the context-menu listener of the PlaylistAdapter it creates.
 */
public class Audio57240 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate, before onStart uses it to register the receiver.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only while registered, from onStart until onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated each time onCreateDialog(2) builds the sheet. onPrepareDialog and
     * onSaveInstanceState read it, and both check it for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the sheet in pixels. It is saved from the live ScrollView,
     * restored by the scrollTo that onPrepareDialog posts, and reset to 0 whenever a new sheet is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the sheet shows. A null or empty value hides that section in
     * onPrepareDialog, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog(3) reads it. When non-null at save time it is stored as "GettingTrackInfo",
     * and on restore it makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch. The progress dialog's cancel listener and onDestroy cancel it, and the
     * success paths null it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri. A match skips the network fetch. The
     * field is volatile, so a write from another thread is visible on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the sheet is shown until OK or cancel closes it. It is saved and
     * restored, and it gates the filling of the sheet in onPrepareDialog.
     */
    boolean showingTrackInfo;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast carries a non-null
     * playlist. Until then the context menu adds nothing and track info is not started.
     */
    private Playlist playlist;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Runs on the main thread for broadcasts from the playlist service. It is created in onStart
     * and unregistered in onStop, so broadcasts sent while the activity is stopped are not seen
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load that succeeds yields the manager's current playlist. If that is null, the
            // list already shown is left as is.
            if ("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = Audio57240_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    refreshPlaylistView();
                }
            }
            else if ("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but the refresh spinner is always stopped, even when
                // the manager has no playlist to give.
                Playlist loadedPlaylist = Audio57240_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    refreshPlaylistView();
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name.
                String value = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    // Only a failed expand stops the spinner. Any other error leaves the spinner
                    // and the current list untouched.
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
     * The manager reads Audio57240_playlist.json, the same file name used by expandPlaylist. A
     * saved copy older than maxAgeMillis can be refused, and refusal comes back as
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Explicit intent to the manager service, which reports back with one of the four
        // broadcasts this screen listens for.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.action.LOAD",
                null, this, Audio57240_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57240_playlist.json");
        // onCreate passes 0 when a sheet or a fetch is being restored, and otherwise one day,
        // 86,400,000 ms.
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false for a null uri and for a uri equal to lastBadHtml. For example, uri "s" with
     * lastBadHtml "s" gives false, so the sheet opens with ShoutcastInfo.empty() and no fetch is
     * made.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The task and pending item are cleared at once. The dialog work is posted to the handler so
     * that it runs on the main thread's queue, with progress dialog 3 removed before sheet 2 is
     * shown.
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
                }
            });
        }
    }

    /**
     * Fills the sheet fields for a live stream. A null info, or the exact ShoutcastInfo.empty()
     * instance (compared by reference), gives a title-only sheet.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");

            // A non-empty song title is put below the item title after a blank line. For example,
            // "Radio" and "Song" give "Radio", separator, separator, "Song".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;

            // Five lines: status, current and unique listeners, peak, max and bitrate. Any
            // non-zero status counts as online.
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
        // Streams have no artist, album or year, so those sections are always hidden for them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Steps of the track-info helpers (Audio57240_TrackInfo*) around the info sheet.
    static void showTrackInfo(Audio57240 owner, AudioItem item, ShoutcastInfo info) {
        // The private instance method cannot be called from another top-level class, so the
        // helpers in this package call this wrapper.
        owner.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Audio57240 owner) {
        // The fetch is over, so nothing is pending any more.
        owner.infoTask = null;
        owner.pendingItem = null;
    }

    static void updateTrackInfoViews(Audio57240 owner) {
        // The sheet's views are built anew by showDialog(2) and filled in onPrepareDialog.
        owner.removeDialog(2);
    }

    static void prepareTrackDialog(Audio57240 owner) {
        // A new sheet opens at its top.
        owner.trackInfoScrollY = 0;
    }

    /**
     * Set when a spinner was asked for before the options menu existed. onCreateOptionsMenu starts
     * it then, and it is saved as "StartProgressWhenActionReady" so it survives recreation.
     */
    private boolean progressPending;

    /**
     * The spinner is the refresh item's expanded action view. Without that item, the request is
     * recorded instead of lost.
     */
    private void startRefreshSpinner() {
        boolean needPending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needPending = false;
        }
        else {
            needPending = true;
        }

        progressPending = needPending;
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a stopped spinner is not
     * started again later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Builds an empty AUTOMATIC playlist with the key "Audio57240/playlist_1". The manager fills it
     * from the resource arrays, saves it, and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Uses the application context, so the intent does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio57240_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio57240/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.id = this.getClass().getName();

        // The empty playlist is handed to the manager before the service starts, because the
        // manager fills that playlist.
        Audio57240_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57240_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57240_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57240_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57240_track_types);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57240_playlist.json");
        // Saving the expanded list under the same file name lets the next loadPlaylist find it.
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Does nothing before onCreate has found the view. The first call creates the adapter around
     * the current playlist, and later calls only swap the playlist into the existing adapter.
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
                    R.layout.audio_list_row_audio57240);

            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper,
     * where dialogs may be touched.
     */
    private final Handler handler = new Handler();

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
        // Asks the shared checker about the "material" parent.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Nothing below the toolbar takes its colors: this screen has no music controls.
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Track menu items carry the list position as their item id and the action as their group
        // id. See onCreateContextMenu.
        int position = item.getItemId();

        // Menu items with no list position are left to the superclass.
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 is the only group onCreateContextMenu adds.
            case 6:
                // Track info; a position no longer in the list leaves no item to fetch, which
                // the progress dialog reports.
                if (playlist != null) {
                    // For example, position 4 in a list of 3 items yields null. onPrepareDialog(3)
                    // then posts the error runnable instead of fetching.
                    pendingItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                    showDialog(3);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int index) {
        // A tapped row plays nothing on this screen; its track info is on the long-press menu.
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An empty playlist or a position outside it leaves the menu empty, so no track-info item
        // can be chosen.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        menu.setHeaderTitle(item.title);

        // Group 6 selects the action, and the item id carries the list position back to
        // onContextItemSelected.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57240_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio57240_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when adapter content
        // changes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A missing key yields null, which means no fetch was in progress.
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

            // A spinner that was deferred before recreation is still owed once the menu is built.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        // If the service is already busy, no second request is sent. Its result arrives by
        // broadcast once onStart has registered the receiver.
        boolean loadingOrExpandingPlaylist = Audio57240_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpandingPlaylist) {
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
        }
        else {
            // Only an expand shows the spinner. A load in progress does not.
            if (Audio57240_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The sheet is built once per showDialog until removeDialog(2) discards it. Its text
            // is filled in onPrepareDialog, not here.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed sheet is not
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

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only closes the dialog and leaves
                        // pendingItem as it is.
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

        // Only the refresh action is handled here. A spinner deferred by startRefreshSpinner is
        // started now that the item exists.
        menu.removeItem(R.id.share);
        // Removes the player actions that the shared menu resource contains, since none of them
        // apply to this screen.
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.stop);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);

        refreshItem = menu.findItem(R.id.refresh);

        // Now that refreshItem exists, a deferred spinner can be expanded.
        if (progressPending) {
            startRefreshSpinner();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stops a fetch so that its callbacks do not run against a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh always rebuilds from the resource arrays, replacing the current playlist
                // with a new empty one until the service answers.
                expandPlaylist();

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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the sheet only while it is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // For artist, and in the same way below for album, year, shoutcast and
                    // description, a section's heading, line and text are shown only when the
                    // string is non-empty. Otherwise all three are GONE.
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

                            // The saved offset is restored only when there is a description. The
                            // scrollTo is posted so that it runs after layout has measured the new
                            // text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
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
                // Dialog 3 starts the fetch that fits the pending item's kind: a live stream, an
                // asset or a local file.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Fetches only when the uri does not match lastBadHtml. Otherwise the
                        // sheet shows the title alone.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataTask metadataTask = new MetadataTask(new Audio57240_TrackInfoItemCallback(this, item));

                            infoTask = metadataTask;
                            // The callback's onShoutcastInfo opens the sheet through
                            // showTrackInfo.
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Kept set so the fetch can be resumed if the activity is recreated before
                        // the callback arrives.
                        pendingItem = item;

                        MetadataCallback localListener = new Audio57240_TrackInfoMetadataCallback(this, item);

                        // Asset tracks are read from the app's assets through a file descriptor.
                        // Other tracks are read by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(localListener);

                            infoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                // A playlist folder is prefixed to the uri. For example, folder
                                // "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                                // folder leaves the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened this
                                // way.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure the fetch is over, so the sheet is shown with the
                                // title and description only.
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio57240_TrackInfoTitleOnlyRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-stream tracks are read from their uri.
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(localListener);

                            infoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed and the failure is
                    // shown.
                    if (handler != null) {
                        handler.post(new Audio57240_TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * The Bundle carries everything onCreate needs to reopen the sheet, resume a fetch or restart
     * the spinner.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live scroll view only while the sheet is shown. Otherwise no
        // offset is written, and restore falls back to 0.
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
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver lives only between onStart and onStop.
        if (playlistReceiver == null) {
            // The filter lists the four broadcasts that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopping also clears progressPending, so a spinner is not restarted the next time the
        // menu is created.
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        // Sets the shared audio layout, which holds the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
