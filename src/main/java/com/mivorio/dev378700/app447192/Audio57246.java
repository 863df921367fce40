/*
 * Lists a playlist in a RecyclerView and shows one track's info in dialogs. onCreate either asks
 * Audio57246_PlaylistManager to load a saved JSON playlist, when the track resources are
 * expandable, or builds the playlist straight from resource arrays; PlaylistManagerReceiver turns
 * the manager's broadcasts into a new adapter playlist. A context menu choice sets trackInfoItem
 * and shows progress dialog 3, whose onPrepareDialog starts a stream, asset or local-file task. A
 * stream result reaches showTrackInfo, which fills the track fields and opens dialog 2 for
 * onPrepareDialog to fill. Track fields, pending item and menu flags survive recreation through
 * the saved state.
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
 * Lists the tracks of its playlist manager and shows a track's info: stream status for a live
 * stream, tags for a file.
 */
public class Audio57246 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable asks it with the key material.
	 */
	static private ParentChecker parentChecker = new ParentChecker();
	/**
	 * Non-null only while registered, between onStart and onStop, which keeps onStart from
	 * registering twice and onStop from unregistering a receiver that is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate, which runs before onStart uses it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Inflated when dialog 2 is created and replaced each time it is created again; null before
	 * that, so onPrepareDialog and onSaveInstanceState check it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of dialog 2's ScrollView, saved with the state and reapplied in
	 * onPrepareDialog; set to 0 for a newly shown track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts that dialog 2 shows; trackPath fills the description section, and for a stream it
	 * holds the item's URI. Empty or null values hide their section.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackPath;
	/**
	 * The item whose info is being fetched: set before showDialog(3), read when dialog 3 is
	 * prepared, and cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so cancelling dialog 3 or destroying the activity can cancel it;
	 * cleared once a stream result is handled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml; a live stream with this URI is not queried.
	 */
	volatile String metadataError;
	/**
	 * Whether the track resources are expanded through the manager, which loads and saves a JSON
	 * playlist; when false the playlist is built locally.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 holds track data; onPrepareDialog fills the views and
	 * onSaveInstanceState reads the scroll only when it is set.
	 */
	boolean trackInfoLoaded;
	/**
	 * Null until built in onCreate or delivered by the manager; the context menu and context item
	 * checks test it before indexing.
	 */
	private Playlist playlist;
	/**
	 * Bound to the thread that constructs the activity, the main thread, so posted runnables can
	 * change dialogs.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio57246_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int sampleColor, int textColor) {
		// This screen has no playback controls to color.
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// track info
		case 2: {
			// Dialog 2 shows the fetched info. Closing it either way clears trackInfoLoaded.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					trackInfoLoaded = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					trackInfoLoaded = false;
				}
			}).create();
			break; }
		// getting track info
		case 3: {
			// Indeterminate spinner while a fetch runs; the fetch itself starts in
			// onPrepareDialog(3).
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel only acts while a task runs: it stops the task, forgets the item, and
					// removeDialog drops the managed dialog so it is not restored later. With no
					// task, for example while a title-only runnable is pending, the dialog just
					// closes.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break; }
		default:
			// Any other id is left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Heading, line and text of one section are shown only when the value is non-empty.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
		// Null and empty both hide: for value "" all three views become GONE, for "1999" they
		// become VISIBLE with that text.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}
	/**
	 * Runs on every showDialog, including dialogs restored after recreation, so the track fields
	 * and trackInfoItem must be set before showDialog is called.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (trackInfoLoaded && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or null title shows a placeholder string instead of a blank line.
				titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : this.getString(R.string.track_has_no_title));
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
				showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackPath);
				final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				// Posted so the text is laid out before scrollTo tries to reach trackInfoScrollY.
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		} else if (id == 3) {
			// A null item means the chosen row was gone or nothing was chosen; no task is started
			// then.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its URI differs from metadataError.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						// The task fetches the stream URI; its results arrive through
						// Audio57246_TrackInfoItemCallback.
						MetadataTask task = new MetadataTask(new Audio57246_TrackInfoItemCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// For the URI held in metadataError only the title and description are
						// shown.
						handler.post(new Audio57246_TrackInfoTitleOnlyRunnable(this, item));
					}
				} else {
					// Both file tasks share one MetadataCallback for their result.
					trackInfoItem = item;
					MetadataCallback callback = new Audio57246_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String trackName = item.uri;

							// Asset paths are relative to the playlist folder when it is set:
							// folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
							// folder keeps "a.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								trackName = folderName + "/" + trackName;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackName);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							// An asset that cannot be opened shows its title only. The dialogs
							// are changed from a posted runnable, because this code runs while
							// dialog 3 is being prepared.
							infoTask = null;
							trackInfoItem = null;
							handler.post(new Audio57246_TrackInfoTitleOnlyRunnable(this, item));
						}
					} else {
						// Any other file is read from its URI by a local task.
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item nothing is fetched; the error runnable is posted instead.
				handler.post(new Audio57246_TrackInfoErrorRunnable(this));
			}
		}
	}
	/**
	 * A recreated menu loses its item references, so refreshItem is looked up again each time.
	 */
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now.
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh re-expands from the resource arrays rather than reloading the saved file.
			case R.id.refresh:
				this.expandPlaylist();
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled ids fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		// The track info is kept too: the restored dialog 2 shows it again, and the restored
		// dialog 3 fetches the pending trackInfoItem again.
		outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoLoaded);
		// The scroll is read from the live view only while dialog 2 shows data; otherwise the last
		// stored value is saved.
		if (this.trackInfoLoaded && this.trackInfoView != null) {
			this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackPath);
	}
	@Override
	public void onDestroy() {
		// A still running fetch is cancelled with interruption allowed, and the pending item is
		// dropped.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		super.onDestroy();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Registers for the manager's four broadcasts; the null check keeps a second onStart
		// without onStop from registering twice.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			this.broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		// Also clears a pending progress request.
		this.hideRefreshItem();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receiver.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio57246_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// A recreated activity takes back its menu flags, pending item and dialog 2 texts; the
		// restored dialogs are prepared from them.
		if (savedInstanceState != null) {
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.trackInfoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackPath = savedInstanceState.getString("TrackInfoDescription");
		}
		// While the manager is already busy, for example after a recreation, no second load is
		// started. The result then arrives through PlaylistManagerReceiver.
		if (!Audio57246_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57246_track_types, R.array.Audio57246_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, passed to the manager as MAX_AGE_MILLISECS; a
				// PLAYLIST_NOT_LOADED reply starts an expansion.
				this.loadPlaylist(86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the file, title,
				// description and type arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio57246/playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio57246_track_files, R.array.Audio57246_track_titles, R.array.Audio57246_track_descriptions, R.array.Audio57246_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshList();
			}
		} else {
			// On a fresh start while the manager is busy the flags are recomputed; after
			// recreation the saved ones are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57246_track_types, R.array.Audio57246_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion still running shows the refresh progress again.
			if (Audio57246_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
	}
	@Override
	public void onItemClick(int position) {
		// A row offers its track info through the context menu (long press). A tap does nothing.
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist add nothing to the menu.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 marks the track info entry and the item id carries the row position,
				// which onContextItemSelected reads back as the index.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Item id NO_POSITION carries no row and goes to the superclass.
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// track info
		case 6:
			// With no playlist yet nothing is shown, but the selection still counts as handled.
			if (this.playlist != null) {
				// A row no longer in the list leaves no item, and dialog 3 then reports the
				// failure.
				trackInfoItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				this.showDialog(3);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * LocalBroadcastManager delivers on the main thread, so the receiver writes the activity's
	 * playlist and menu state directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded or expanded result is taken only when the manager holds a playlist; a null
			// leaves the current list.
			if ("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist = Audio57246_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					refreshList();
				}
			} else if ("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no playlist saved yet, start expanding the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist loadedPlaylist = Audio57246_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					refreshList();
				}
				// The refresh progress ends with the expansion even when no playlist came back.
				hideRefreshItem();
			} else if ("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name not in PlaylistStatus; of
					// the known statuses only ERROR_EXPANDING ends the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Starts an asynchronous expansion in Audio57246_PlaylistManager from the track resource
	 * arrays. The result arrives as PLAYLIST_EXPANDED or ERROR. The manager saves it to
	 * Audio57246_playlist.json, the same file that loadPlaylist reads.
	 */
	private void expandPlaylist() {
		// Names the manager class with the application context, so the service is started
		// explicitly.
		Intent expandIntent = new Intent("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio57246_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio57246/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.id = this.getClass().getName();
		// The manager is handed a playlist built from the name, mode and id alone, before the
		// service starts.
		Audio57246_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57246_track_files);
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57246_track_titles);
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57246_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57246_track_types);
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57246_playlist.json");
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService( expandIntent );
		// Progress shows at once, or waits in startProgressWhenReady until the menu exists.
		this.showRefreshItem();
	}
	/**
	 * Asks the manager to read the saved JSON playlist, passing maxAgeMillis; the receiver handles
	 * the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev378700.app447192.Audio57246.PlaylistManager.action.LOAD", null, this, Audio57246_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57246_playlist.json");
		loadIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService( loadIntent );
	}
	/**
	 * Creates the adapter on the first call, with this activity as its click and context menu
	 * listener, and later only swaps its playlist; before onCreate finds the RecyclerView it does
	 * nothing.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio57246));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
	}
	/**
	 * Expanding the refresh item's action view shows progress; without a menu the request waits in
	 * startProgressWhenReady.
	 */
	private void showRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			// the menu isn't ready yet, show it once it is created
			this.startProgressWhenReady = true;
		}
	}
	/**
	 * Collapses the action view if the menu exists and always drops a waiting request.
	 */
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	/**
	 * Returns false for a null URI and for the URI stored in metadataError.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.metadataError);
	}
	/**
	 * Called from the stream task's callback, and all view work is posted to handler. infoTask
	 * and trackInfoItem are cleared first, so a later cancel does not cancel a finished task.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio57246.this.removeDialog(3);
					String shoutcast = "";
					// A null or the ShoutcastInfo.empty() instance, compared by reference, shows
					// the item title alone with no status text.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = item.title;
						// A song title is appended after a blank line: title "Radio" and song
						// "Hit" give "Radio", two separators, then "Hit".
						if (info.getSongTitle().length() > 0) {
							trackTitle += lineSeparator + lineSeparator + info.getSongTitle();
						}
						// A non-zero status shows as online and zero as offline. The five parts
						// are joined with the platform line separator.
						shoutcast = Audio57246.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator + Audio57246.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								Audio57246.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								Audio57246.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								Audio57246.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// For a stream the description section shows the stream URI; artist, album and
					// year stay empty and hidden.
					trackPath = item.uri;
					// A newly shown track starts at the top.
					trackInfoScrollY = 0;
					trackInfoLoaded = true;
					Audio57246.this.showDialog(2);
				}
			});
		}
	}
	/**
	 * Steps of the track info helpers around showDialog(2): clearTrackInfo ends the fetch, as
	 * showTrackInfo does; updateTrackInfoViews drops an earlier dialog 2, so it is built anew with
	 * the new fields; prepareTrackDialog starts the shown track at the top.
	 */
	void clearTrackInfo() {
		this.infoTask = null;
		this.trackInfoItem = null;
	}
	void updateTrackInfoViews() {
		this.removeDialog(2);
	}
	void prepareTrackDialog() {
		this.trackInfoScrollY = 0;
	}
}
