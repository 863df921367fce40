/*
 * Activity screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. onCreate
 * builds the playlist either at once from resource arrays or, when the playlist is expandable, by
 * sending LOAD and EXPAND requests to Audio57242_PlaylistManager, whose local broadcasts hand back
 * the finished Playlist. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so the receivers and connections only act between those
 * two calls. Player broadcasts update the seek bar, time labels, title and play/pause buttons,
 * while shuffle and repeat modes are stored in shared preferences and pushed to both the local and
 * the service's playlist. A per-row context menu offers a track info dialog, ringtone,
 * notification and alarm assignment behind storage and write-settings permission flows, sharing,
 * downloads and per-track transport commands.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the row click and context menu callbacks of PlaylistAdapter; refreshList creates that
 * adapter with this activity passed both as context and as each listener.
 */
public class Audio57242 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	static private boolean isEnabled = true;
	static private ParentChecker parentChecker = new ParentChecker();
    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view only while the dialog is showing, onCreate restores it with a default of
     * 0, and onPrepareDialog re-applies it through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. showTrackInfo and the metadata callbacks fill these fields,
     * onPrepareDialog hides each section whose value is null or empty, and all six are saved and
     * restored across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog(3). It stays non-null while a fetch is pending, which onSaveInstanceState
     * records and onCreate uses to reload the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog and onDestroy can
     * stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals this value skips MetadataTask
     * and goes to the title-only runnable. Declared volatile, so a write from another thread is
     * seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * In that case loading, saving in onStop and reloading in onRestart all go through
     * Audio57242_PlaylistManager instead of the in-place resource build.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. refreshList or the
     * player connection clears it after first use, so track 0 autoplays at most once per launch.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Holds a request to show refresh progress that was made before the options menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so
     * showRefreshItem can only record the request.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it, and onPrepareDialog(2) fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks DefaultTitles. Share text uses this title when no track can be
     * described.
     */
    int defaultTitleId = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row position, held across the
     * permission dialogs, the system settings screen and the permission callback. -1 in both means
     * nothing is pending, and each way out of those flows resets them.
     */
    private int pendingType = -1, pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the transport bar: applyToolbarColor sets mainColor for active icons and text, and
     * dimColor for the shuffle and repeat indicators while those modes are off.
     */
    private int mainColor = 0xdfffffff, dimColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested records that bindService
     * was called, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read when building the context and options menus, and checked again when
     * one of those items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink; each Blinker tick shows or hides the time and flips
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it
     * (dialog changes after a fetch) run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none requested.
     */
    private int autoPlayTrack = -1;
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio57242_activity_title);
	}
	/**
	 * Lowercases the type name and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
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
	/**
	 * A sampleColor of -1 means no swatch was sampled, so the controls strip keeps its background
	 * and only the text tint is applied. applyToolbarColor in turn treats a textColor of -1 as a
	 * request for the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int sampleColor, int textColor) {
		if (sampleColor != -1) {
			swatchColor = sampleColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		this.applyToolbarColor(textColor);
	}
	/**
	 * Builds the two managed dialogs: 2 holds the inflated track info layout, and 3 is an
	 * indeterminate spinner shown while metadata is fetched. Any other id goes to the superclass.
	 * A managed dialog is created once and reused, so its content for each showing is set in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// track info
		case 2: {
			// Kept in a field because onPrepareDialog and onSaveInstanceState look up its child
			// views later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dlg, int which) {
	            	showingTrackInfo = false;
	            }
	        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dlg) {
	            	showingTrackInfo = false;
	            }
	        }).create();
			break; }
		// getting track info
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Backing out of the spinner cancels the fetch task with interruption and forgets the
			// item, so no result appears. It also removes dialog 3 rather than only dismissing it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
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
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Runs on every showDialog. For 2 it copies the trackInfo fields into the views. For 3 this is
	 * where the fetch starts, with the task chosen by item kind, so trackInfoItem must be set
	 * before showDialog(3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string instead of a blank
					// header.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each follow the same rule:
				// heading, divider line and text are shown together when the value is non-empty,
				// and all set to GONE otherwise, so an empty section takes no space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog's layout pass. A
							// scrollTo before measurement would be clamped against content that
							// has no height yet.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch metadata with MetadataTask over the item uri. If the uri
				// matches lastBadHtml, no task is started and a title-only runnable is posted to
				// the handler instead.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask task = new MetadataTask(new Audio57242_TrackInfoItemCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						handler.post(new Audio57242_TrackInfoTitleOnlyRunnable(this, item));
					}
				} else {
					trackInfoItem = item;
					MetadataCallback callback = new Audio57242_TrackInfoMetadataCallback(this, item);
					// Assets are opened as AssetFileDescriptors. When the playlist has a non-empty
					// folder, the asset path becomes folder/uri; for example, folder "tracks" and
					// uri "a.mp3" give "tracks/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String trackName = item.uri;

							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								trackName = folderName + "/" + trackName;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackName);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
					            handler.post(new Audio57242_TrackInfoErrorRunnable(this));
							}
						}
					} else {
						// Any other item, neither live stream nor asset, is read by
						// LocalTrackInfoTask from its uri.
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to describe, only the error runnable is posted and no task starts.
				if (handler != null) {
		            handler.post(new Audio57242_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	/**
	 * Checks the submenu entry that matches the current modes each time the menu opens. Any
	 * shuffle mode other than SEQUENTIAL maps to the "on" entry, and any repeat mode other than
	 * ALL_TRACKS or ONE_TRACK maps to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
		    SubMenu modeMenu = menuItem.getSubMenu();
		    if (modeMenu != null) {
		    	int id;
		    	Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
		    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		    		id = R.id.shuffle_mode_off;
		    	} else {
		    		id = R.id.shuffle_mode_on;
		    	}
                MenuItem curItem = modeMenu.findItem(id);
                if (curItem != null) {
	                curItem.setChecked(true);
		        }
		    }
	    }
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
		    SubMenu modeMenu = menuItem.getSubMenu();
		    if (modeMenu != null) {
		    	int id = R.id.repeat_mode_off;
		    	Playlist.RepeatMode repeatMode = this.currentRepeatMode();
		    	switch (repeatMode) {
			    	case ALL_TRACKS:
			    		id = R.id.repeat_mode_all;
			    		break;
			    	case ONE_TRACK:
			    		id = R.id.repeat_mode_single;
			    		break;
			    	default:
			    		break;
		    	}
                MenuItem curItem = modeMenu.findItem(id);
                if (curItem != null) {
	                curItem.setChecked(true);
		        }
		    }
	    }
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * When sharing is enabled, the share item is forced into the toolbar with its icon. The
	 * refresh item is kept only if needRefreshAction is set, and a progress request made before
	 * the menu existed is honoured here. The method ends in the superclass's three-argument
	 * overload with this inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
		// refreshItem is captured here because showRefreshItem and hideRefreshItem act on this
		// menu instance later.
		if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
			    showRefreshItem();
		    }
		} else {
			refreshItem = null;
		    menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Returns true only for items it handles fully. The shuffle entries leave handled false, and
	 * the repeat entries do too when there is no playlist, so the superclass also receives those
	 * items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.stop:
        		if (this.audioService != null) {
    				// Stop is sent with startService using the service's own stop action and
    				// class, not as a direct method call.
    				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            	}
    			handled = true;
	            break;
	        case R.id.refresh:
	        	// Saves the scroll position first, so the re-expanded list returns to it when
	        	// refreshList calls restoreListPosition.
	        	this.saveListPosition();
	        	this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	        	handled = true;
	            break;
	        case R.id.shuffle_mode_on:
	        	this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	handled = false;
	            break;
	        case R.id.shuffle_mode_off:
	        	this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	handled = false;
	            break;
	        case R.id.repeat_mode_off:
	        	if (this.playlist != null) {
	        		this.setRepeatMode(Playlist.RepeatMode.OFF, null);
		        	handled = true;
	        	} else {
	        		handled = false;
	        	}
	            break;
	        case R.id.repeat_mode_all:
	        	if (this.playlist != null) {
	        		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	handled = true;
	        	} else {
	        		handled = false;
	        	}
	            break;
	        case R.id.repeat_mode_single:
	        	if (this.playlist != null) {
	        		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	handled = true;
	        	} else {
	        		handled = false;
	        	}
	            break;
	        case R.id.share:
	        	// send now playing to other apps
	    		String shareText = "";
	    		// Share text priority: first the service's now-playing text (skipped when it
	    		// equals the no_track string), plus the current item's shareable uri; then the
	    		// playlist's current item via describeTrack; then the default title. For example,
	    		// now-playing "Song" with a shareable uri gives listening_to("Song") followed by a
	    		// space and the uri.
	    		if (this.audioService != null && this.audioService.hasTrack()) {
	    			String trackTitle = this.audioService.getNowPlayingText();
	    			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
	    				shareText = this.getString(R.string.listening_to, trackTitle);
	    			}
	    			AudioItem audioItem = this.audioService.getCurrentItem();
	    			if (audioItem != null && audioItem.hasShareableUri()) {
	    				if (shareText.length() > 0) {
	    					shareText += " ";
	    				}
	    				shareText += audioItem.uri;
	    			}
	    		} else if (this.playlist != null) {
	    			int playingTrack = this.playlist.getCurrentIndex();
	    			if (playingTrack != -1) {
	    				shareText = this.describeTrack(this.playlist.getCurrentItem());
	    			}
	    		}
	    		if (shareText.length() == 0) {
	    			shareText = this.getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
	    		}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
	            break;
	        case R.id.goto_current_track:
        		// This entry always shows the no_current_track message and moves nothing.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	        default:
	            break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves the track info state and the menu flags under keys that onCreate reads back one for
	 * one. The scroll offset is read from the live view only while the dialog shows; otherwise it
	 * isn't written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            // The item is stored as a Parcelable, so a fetch that was in progress can be detected
            // again after recreation.
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
		        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Cancels any metadata fetch and drops the service reference. The bindings and receivers were
	 * already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		// The blinker's repeating tick would outlive the activity.
		this.blinker.stop();
		super.onDestroy();
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Only expandable playlists are refreshed on return. For status EXPANDED the playlist is
	 * expanded again; for SAVED it is loaded with a max age of 86,400,000 ms (24 × 60 × 60 ×
	 * 1000). Any other status leaves the current list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio57242_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Binds the player service once (guarded by bindRequested) and the cache service, registers
	 * the three local receivers if they aren't registered, then redraws the controls.
	 * broadcastManager must already have been set by onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start with no guard, and onStop unbinds it with no
		// guard.
		bindService(new Intent("com.mivorio.dev378700.app447192.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    	if (this.audioReceiver == null) {
            // Player broadcasts go to AudioServiceReceiver, which ignores them unless the service
            // holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.audioReceiver = new AudioServiceReceiver();
        	if (this.audioReceiver != null) {
        		this.broadcastManager.registerReceiver(audioReceiver, filter);
        	}
        }
    	if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.ringtoneReceiver = new SetRingtoneReceiver();
        	if (this.ringtoneReceiver != null) {
        		this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }
    	// Playlist manager results (loaded, not loaded, saved, expanded, error) go to
    	// PlaylistManagerReceiver.
    	if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.playlistReceiver = new PlaylistManagerReceiver();
        	if (this.playlistReceiver != null) {
        		this.broadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }
    	this.updatePlayerUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * and releases both bindings and all three receivers. Nulling titleView and seekBar makes the
	 * next updatePlayerUi look the views up again and rewrite the title.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio57242_PlaylistManager.isSaving(this)) {
			this.saveLoadedPlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
    	if (this.audioReceiver != null) {
    		this.broadcastManager.unregisterReceiver(audioReceiver);
    		this.audioReceiver = null;
        }
    	if (this.ringtoneReceiver != null) {
    		this.broadcastManager.unregisterReceiver(ringtoneReceiver);
    		this.ringtoneReceiver = null;
        }
    	if (this.playlistReceiver != null) {
    		this.broadcastManager.unregisterReceiver(playlistReceiver);
    		this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
		this.hideRefreshItem();
	}

	/**
	 * Saves the scroll position and the playlist's state and index each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		retainingInstance = false;
	}
	/**
	 * Request 50 comes from requestSettingsPermission. If write-settings access is now granted,
	 * the action held in pendingType and pendingIndex is retried through setAudioAs; otherwise it
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// returning from the write settings screen
		case 50:
			if (this.canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setAudioAs(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Order matters here. broadcastManager is set before onStart registers receivers, the controls
	 * stub is inflated before the buttons are looked up, and the RecyclerView gets its layout
	 * manager before refreshList attaches the adapter. The playlist then either arrives later from
	 * the playlist manager or is built here and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio57242_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// setInflatedId(View.NO_ID) makes the inflated layout keep its own root id rather than
			// take the stub's id.
			controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
    		if (controlsView == null) {
        		controlsStub.setVisibility(View.GONE);
        	}
		}
		if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
		}
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
		if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }
        // Restores the state written by onSaveInstanceState. A restored status text is put back
        // into the title view right away.
        if (savedInstanceState != null) {
        	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
            	this.setTrackTitle(this.statusText);
            }
        	this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
        	// AutoPlayTrack is read only on a first launch, so recreating the screen does not
        	// replay the requested track.
        	this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplays track 0 only on a fresh, user-started launch. Returning through the
        // notification (fromNotification extra) or recreating the screen leaves current playback
        // alone.
        this.playFirstTrack = savedInstanceState == null && !fromNotification;
		// If the manager is already loading, this instance only restores the flags on a fresh
		// start, and shows progress while the manager is expanding. The playlist then arrives
		// through PlaylistManagerReceiver.
		if (!Audio57242_PlaylistManager.isLoading(this)) {
	        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57242_track_types, R.array.Audio57242_track_files);
			if (this.playlistExpandable) {
		        this.needRefreshAction = true;
		        // reload right away while track info is pending or shown
		        long timeoutMilliSecs = this.showingTrackInfo || this.trackInfoItem != null ? 0L : 86400000L;
		        this.loadPlaylist(timeoutMilliSecs);
			} else {
		        // Non-expandable playlists are built at once from the files, titles, descriptions
		        // and types arrays, with the stored shuffle and repeat modes and the class name as
		        // id.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.name = "Audio57242/playlist_3";
		        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio57242_track_files, R.array.Audio57242_track_titles, R.array.Audio57242_track_descriptions, R.array.Audio57242_track_types);
		        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        resourceExpander.shuffleMode = this.currentShuffleMode();
		        resourceExpander.repeatMode = this.currentRepeatMode();
		        resourceExpander.id = this.getClass().getName();
		        this.playlist = resourceExpander.build();
		        this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
		        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57242_track_types, R.array.Audio57242_track_files);
		        this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio57242_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    View adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, (LinearLayout) adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		this.applyToolbarColor(-1);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    View adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, (LinearLayout) adLayout);
	}
	/**
	 * Negative positions are ignored; any other row starts playing that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry is added with the action code as group id and the row position as item id, and
	 * onContextItemSelected reads them back that way. The track info entry needs a non-null item,
	 * the ringtone entry also needs a phone, and the download entries need a downloadable item
	 * that isn't a live stream.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	if (this.ringtoneEnabled && this.hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (this.shareMenuEnabled) {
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
	}
	/**
	 * Dispatches on group id, using the item id as the playlist position. The three sound actions
	 * first need write-settings access: with it they go straight to setAudioAs, and without it
	 * requestSettingsPermission stores the request and resumes it from onActivityResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean handled = true;
	    int index = item.getItemId();
	    // Item id -1 can't be a row position, so such items go to the superclass.
	    if (index == -1) {
	    	return super.onContextItemSelected(item);
	    }
	    switch (item.getGroupId()) {
	    // set as ringtone
	    case 1:
	    	if (this.ringtoneEnabled) {
	    		if (this.canWriteSettings()) {
	    			setAudioAs(1, index);
	    		} else {
	    			requestSettingsPermission(1, index);
	    		}
	    	}
			break;
	    // set as notification sound
	    case 2:
	    	if (this.notificationEnabled) {
	    		if (this.canWriteSettings()) {
	    			setAudioAs(2, index);
	    		} else {
	    			requestSettingsPermission(2, index);
	    		}
	    	}
			break;
	    // set as alarm sound
	    case 3:
	    	if (this.alarmEnabled) {
	    		if (this.canWriteSettings()) {
	    			setAudioAs(3, index);
	    		} else {
	    			requestSettingsPermission(3, index);
	    		}
	    	}
			break;
	    // share
	    case 4:
	    	if (this.shareMenuEnabled) {
	    		Intent intent = null;
	    		if (this.playlist != null) {
	    			AudioItem audioItem = this.playlist.getItem(index);
	    			if (audioItem != null) {
	    				String text = this.describeTrack(audioItem);
	    				if (text.length() == 0) {
	    					// Falls back to the default title when describeTrack gives an empty
	    					// text.
	    					text = this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.defaultTitleId));
	    				}
	    				intent = new Intent(Intent.ACTION_SEND);
	    				intent.setType("text/plain");
	    				intent.putExtra(Intent.EXTRA_TEXT, text);
	    			} else {
	    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		if (intent != null) {
	    			this.startActivity(intent);
	    		}
	    	}
			break;
	    // track info
	    case 6:
	    	if (this.playlist != null) {
	    		AudioItem audioItem = this.playlist.getItem(index);
	    		if (audioItem != null) {
	    			// trackInfoItem must be set before showDialog(3), because onPrepareDialog(3)
	    			// reads it to choose and start the fetch.
	    			trackInfoItem = audioItem;
	    	        this.showDialog(3);
	    		}
	    	}
			break;
    	// download and play when finished
    	case 11:
        	if (this.playlist != null) {
        		AudioItem audioItem = this.playlist.getItem(index);
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        			// The play command is wrapped in a PendingIntent so the cache service can fire
        			// it when the download finishes. A fresh request code from IdGenerator keeps
        			// it from matching an earlier PendingIntent for the same service, which would
        			// otherwise be returned with its old extras.
        			int requestCode = IdGenerator.next();
        			Playlist callbackPlaylist = this.playlist;
        			String callbackTitle = audioItem.title;
    				Intent playIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, this, AudioService.class);
    				playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
    				playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
    				if (callbackPlaylist != null) {
    		        	playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", callbackPlaylist.id);
    		        }
    		        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX", Audio57242_PlaylistManager.getActionPrefix());
    		        if (callbackTitle != null && !callbackTitle.isEmpty()) {
    		        	playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", callbackTitle);
    		        }
    		        // A PendingIntent that loads Audio57242_playlist.json through the playlist
    		        // manager travels with the play intent, along with the manager's action prefix
    		        // and the playlist id.
    		        Intent loadPlaylistIntent = Audio57242_PlaylistManager.createLoadIntent(this, "Audio57242_playlist.json");
    		        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
    		        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
    				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    				if (pendingIntent != null) {
    					// A bound cache service is called directly. Otherwise the download is
    					// started by intent, with AUTOPLAY set and the play PendingIntent as an
    					// extra.
    					if (this.audioCacheService != null) {
	            			this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
    					} else {
	                    	Intent downloadIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                    	downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
	                    	downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
	            			downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", pendingIntent);
	                        this.startService(downloadIntent);
    					}
    					getEventName();
    					getActivityTitleForAnalytics();
    				} else {
    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    				}
        		}
        	}
    		break;
    	// download
    	case 12:
        	if (this.playlist != null) {
        		AudioItem audioItem = this.playlist.getItem(index);
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            		if (this.audioCacheService != null) {
            			// Plain download: same bound-or-intent choice as above, with AUTOPLAY
            			// false and no play intent attached.
            			this.audioCacheService.downloadItem(audioItem.uri);
                    } else {
                    	Intent downloadIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    	downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                    	downloadIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
        		}
        	}
    		break;
    	// cancel download
    	case 13:
        	// Cancelling needs a bound cache service; there is no intent fallback for it.
        	if (this.playlist != null && this.audioCacheService != null) {
        		AudioItem audioItem = this.playlist.getItem(index);
        		if (audioItem != null) {
        			this.audioCacheService.cancelDownload(audioItem.uri);
        		}
    		}
    		break;
    	// play
    	case 14:
    	case 15:
        	this.playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
    		break;
    	// pause
    	case 16:
        	// Pause and stop apply only when the service holds this playlist and the chosen row is
        	// its current track. startPosition is set to 0 and autoplay turned off before the
        	// command is sent.
        	if (this.audioService != null && this.playlist != null
        			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        	}
        	break;
    	// stop
    	case 17:
        	if (this.audioService != null && this.playlist != null
        			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        	}
        	break;
    	// rewind to the start
    	case 18:
        	// Rewinding the current track also seeks the player to 0. For any other row only its
        	// stored progress in the cache is zeroed. In both cases the list is repainted to show
        	// the reset progress.
        	if (this.audioService != null && this.playlist != null) {
        		boolean needRepaint = false;
        		if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
    				this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                    	this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                    }
                    needRepaint = true;
	    		} else if (this.audioCacheService != null) {
                	this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                	needRepaint = true;
	    		}
                if (needRepaint) {
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
                }
        	}
    		break;
    	// remove download
    	case 19:
        	if (this.playlist != null) {
        		AudioItem audioItem = this.playlist.getItem(index);
        		if (audioItem != null) {
	        		if (audioCacheService != null) {
	        			this.audioCacheService.deleteItem(audioItem.uri);
	        		} else {
		                Intent deleteIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		                deleteIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
		                this.startService(deleteIntent);
	        		}
        		}
        	}
    		break;
    	default:
            handled = super.onContextItemSelected(item);
    		break;
	    }
	    return handled;
	}
	/**
	 * Handles the transport bar. Play hands the current playlist to the service and starts the
	 * playlist's current index, or 0 without a playlist. Prev and next go to the service only
	 * while it holds this playlist; otherwise they just move the local current index and repaint
	 * the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
    	int id = view.getId();
    	if (id == R.id.play) {
        	if (this.audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
    			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		        playIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            	this.startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
        	}
    	} else if (id == R.id.pause) {
        	if (this.audioService != null) {
			    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
        	}
    	} else if (id == R.id.stop) {
        	if (this.audioService != null) {
			    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
        	}
    	} else if (id == R.id.prev) {
        	if (this.isPlayingThisPlaylist()) {
    			Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            	this.startService(prevIntent);
        	} else {
            	if (playlist != null) {
            		this.playlist.previous();
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
    	} else if (id == R.id.next) {
        	if (this.isPlayingThisPlaylist()) {
    			Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            	this.startService(nextIntent);
        	} else {
            	if (playlist != null) {
            		this.playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
    	} else if (id == R.id.indicator_shuffle) {
    		// Toggles between SEQUENTIAL and SHUFFLE, and shows a toast with the new state.
    		if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and shows a toast naming the new mode.
    		Playlist.RepeatMode repeatMode = this.currentRepeatMode();
    		switch (repeatMode) {
	    		case OFF:
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
		    		break;
	    		case ALL_TRACKS:
		            setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
		    		break;
	    		case ONE_TRACK:
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
		    		break;
	    		default:
	    			break;
    		}
    	}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receives playlist manager results while started. LOADED and EXPANDED both adopt the
	 * manager's loaded playlist, keep the current shuffle and repeat modes, sync it into the
	 * service and redraw. LOADED also saves it, refreshes the player UI and resumes the pause
	 * blink; EXPANDED also ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only hand the playlist to the service when it isn't playing a different one
				boolean needSetService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
            	// needSetService was evaluated against the previous local playlist, before this
            	// assignment replaces it.
            	Playlist loadedPlaylist = Audio57242_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = currentRepeatMode;
            		playlist.shuffleMode = currentShuffleMode;
            		syncServicePlaylist(playlist);
                	refreshList();
                	updateModeIndicators();
                	// Writes the adopted playlist, now carrying the current modes, back through
                	// the manager.
                	saveLoadedPlaylist();
		            if (needSetService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		            }
			        updatePlayerUi();
					// The blink resumes only if the service holds the newly adopted playlist and
					// is paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
            	}
			} else if ("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no playlist saved yet, start expanding the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for LOADED, minus the save and the player UI refresh.
				boolean needSetService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
            	Playlist loadedPlaylist = Audio57242_PlaylistManager.getLoadedPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = currentRepeatMode;
            		playlist.shuffleMode = currentShuffleMode;
            		syncServicePlaylist(playlist);
                	refreshList();
                	updateModeIndicators();
		            if (needSetService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		            }
            	}
		        hideRefreshItem();
			} else if ("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.broadcast.ERROR".equals(action)) {
		        // The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING has
		        // an effect, which is to end the refresh progress.
		        String statusString = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
		        if (statusString != null) {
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Player broadcasts are dropped unless the service holds this playlist, so playback of another
	 * playlist doesn't drive these controls. STATE_CHANGED switches play/pause and the blink and
	 * repaints the list; POSITION_CHANGED moves the seek bar and current time;
	 * NOW_PLAYING_TEXT_CHANGED updates the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action)) {
		        String stateString = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
		        intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
		        AudioService.State state = AudioService.State.valueOf(stateString);
		        switch (state) {
		        // Preparing shows the new title and a zeroed position, with the pause button
		        // visible.
		        case Preparing:
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
		        	break;
		        case Stopped:
		        	resetProgress();
					updatePlayButtons(false);
					resetBlink();
					// After a stop the title is blanked, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
		        	break;
		        case Playing:
			        updatePlayerUi();
					updatePlayButtons(true);
					resetBlink();
		        	break;
		        case Paused:
					// Paused shows the play button and starts blinking the current time.
					updatePlayButtons(false);
					startBlink();
		        	break;
		        default:
		        	break;
		        }
	        	// Every state change repaints the rows, which reflect the playing item's state.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			} else if ("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		// The seek position is in the same units as the seek bar's max, which
	        		// updatePlayerUi sets from getDuration.
	        		int seekPosition = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
			} else if ("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");
	        	// Empty text becomes no_track. Non-empty text becomes an empty title while the
	        	// service is stopped and the title isn't already no_track, which matches the
	        	// Stopped handling above.
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
	        		nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action)) {
			    String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
			    if (errorMessage != null) {
				    setTrackTitle(errorMessage);
			    }
		    }
		}
	}
	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the player's state. It returns true when any entry changed, so onPostExecute repaints
	 * the list. activity must be assigned before execute(), and each loop checks isCancelled() per
	 * item, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio57242 activity;

		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiConnected = NetworkState.isWifiConnected(),
					networkConnected = NetworkState.isConnected();
				// With the player bound, entries also take PLAYING, STREAMING, PAUSED or STOPPED
				// from the service. The current item is matched only if the service holds this
				// playlist; otherwise nowPlaying is AudioItem.empty().
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i, count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean nowPlayingItem = item.isSameAs(nowPlaying);
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
				            // A cached entry keeps its flag only while Wi‑Fi is connected and its
				            // file exists. A DOWNLOADED entry without the flag gains it under the
				            // same test, and otherwise drops back to NONE.
				            if (cacheItem.cached) {
				            	// verify the file still exists on the filesystem
								if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
		                        	activity.audioCacheService.setItemFlag(fromUri, false);
		                            result = true;
								}
				            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				            	// verify the file still exists on the filesystem
								if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
		                        	activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
	                        		activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
			            		result = true;
				            }
				            CacheItem.CacheState cacheState = cacheItem.state;
				            if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
				            	// item was queued earlier, start downloading it now
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadItem(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									 cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !nowPlayingItem)) {
								// track is no longer playing, make sure its state is set to stopped
								activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
			            		result = true;
							}
						}
						// For the current item the service decides: playing becomes STREAMING or
						// PLAYING according to isStreaming, and paused becomes PAUSED. A stopped
						// service leaves the entry unchanged.
						if (playingThisPlaylist && nowPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
				            		activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
								} else {
				            		activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
								}
			            		result = true;
							} else if (activity.audioService.isPaused()) {
			            		activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
			            		result = true;
							}
						}
					}
			    } else {
					// Without the player only file presence is checked, as in the first branch.
					// Items with no cache entry are skipped.
					int i, count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						CacheItem cacheItem;
						if (activity.audioCacheService.hasItem(fromUri)) {
							cacheItem = activity.audioCacheService.getItem(fromUri);
						} else {
							continue;
						}
			            if (cacheItem.cached) {
			            	// verify the file still exists on the filesystem
							if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
	                        	activity.audioCacheService.setItemFlag(fromUri, false);
			            		result = true;
							}
			            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			            	// verify the file still exists on the filesystem
							if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
	                        	activity.audioCacheService.setItemFlag(fromUri, true);
							} else {
                        		activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
							}
		            		result = true;
			            }
					}
			    }
			}
			return result;
		}
		@Override
		protected final void onPostExecute(Object result) {
			// The Object result is the Boolean from doInBackground. The repaint is skipped after
			// cancellation or when nothing changed.
			boolean needRepaint = (Boolean) result;
			if (!isCancelled() && needRepaint && activity.recyclerView != null) {
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null) {
           			adapter.notifyDataSetChanged();
            	}
			}
		}
	}
	/**
	 * Takes the AudioService from the local binder, marks it bound and redraws the controls. It
	 * then reconciles playlists: an absent or empty service playlist receives ours without
	 * autoplay, and a service already holding this playlist has its copy adopted by the activity
	 * and the adapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        serviceBound = true;
	        updatePlayerUi();
			// Resumes the blink when reconnecting to a player that is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
		        Playlist svcPlaylist = audioService.getPlaylist();
		        if (svcPlaylist == null || svcPlaylist.size() == 0) {
		        	audioService.setPlaylist(playlist);
	        		audioService.startPosition = 0;
		        	audioService.setAutoPlay(false);
		        } else if (playlist.isSamePlaylist(svcPlaylist)) {
		        	// use the service's copy of this playlist
		        	playlist = svcPlaylist;
	        		audioService.startPosition = 0;
	        		audioService.setAutoPlay(false);
		    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		    		if (adapter != null) {
		        		adapter.setPlaylist(svcPlaylist);
		    		}
		        }
				// autoPlayTrack takes precedence over playFirstTrack, and both are cleared after
				// one use so a reconnect does not replay. As in refreshList, a track is started only
				// when the service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay)
		        		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		playFirstTrack = false;
				} else if (playFirstTrack) {
					if (mayPlay)
		        		playTrack(0);
		    		playFirstTrack = false;
				}
			}
	        // The indicators are updated after the playlist may have been swapped for the
	        // service's copy.
	        updateModeIndicators();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};
	/**
	 * On connect it selects the shared cache file, merges this screen's own cache into it and
	 * starts a CacheSyncTask. The task is kept in a field so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheBound = true;
	        audioCacheService.selectCache("audio_cache.dat");
			// move the items of this playlist's own cache into the shared cache
			audioCacheService.mergeCache("Audio57242_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio57242.this;
			cacheSyncTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        cacheCallback = null;
	    }
	};
	// toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Ticks do nothing until setCurrentTime has looked up the time view.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
	 * save it to Audio57242_playlist.json when done. A playlist built without those arrays,
	 * carrying the name, current modes and class-name id, is placed first as the manager's loaded
	 * playlist. Refresh progress shows until an EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio57242_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio57242/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.currentShuffleMode();
		expander.repeatMode = this.currentRepeatMode();
		expander.id = this.getClass().getName();
        Audio57242_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57242_track_files);
        expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57242_track_titles);
        expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57242_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57242_track_types);
        expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57242_playlist.json");
		expandIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService( expandIntent );
		this.showRefreshItem();
	}
    /**
     * Asks the manager to read Audio57242_playlist.json, passing the given value as the max age.
     * The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long timeoutMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.action.LOAD", null, this, Audio57242_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57242_playlist.json");
		loadIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs);
		this.startService( loadIntent );
    }
    /**
     * Sets the current playlist as the manager's loaded playlist, then sends SAVE with the file
     * name.
     */
    private void saveLoadedPlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev378700.app447192.Audio57242.PlaylistManager.action.SAVE", null, this, Audio57242_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57242_playlist.json");
        Audio57242_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }
    /**
     * Stores the first fully visible row in this activity's private preferences, writing 0 for
     * NO_POSITION (such as an empty list). It also stores the playlist's state name and current
     * index when a playlist exists. commit() writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void saveListPosition() {
    	if (this.layoutManager == null) {
    		return;
    	}
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
        	firstVisible = 0;
        }
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
    			editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
		        	editor.putString("playerState", playlist.state.name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
                editor.commit();
        	}
        }
    }
    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
	        int firstVisible = prefs.getInt("listIndex", 0);
	    	if (this.layoutManager != null) {
		        this.layoutManager.scrollToPosition(firstVisible);
	    	}
        }
    }
	/**
	 * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, then
	 * restores the scroll position. With both playlist and service present it runs the one-time
	 * autoplay: autoPlayTrack if set, otherwise track 0 when playFirstTrack is set. Either plays
	 * only when the service is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio57242));
		} else {
    		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    		if (playlistAdapter != null) {
        		playlistAdapter.setPlaylist(playlist);
    		}
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
		        	this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (!this.playFirstTrack) {
				// playFirstTrack is already false on this path, so returning early skips nothing.
				return;
			} else {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
		        	this.playTrack(0);
				}
			}
			this.playFirstTrack = false;
		}
	}
	// matches the service's playlist state to a newly loaded copy of this playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
            	Playlist.reset();
            	// When the service's playlist differs in content from the local one but is the
            	// same playlist, the service's current track is carried into newPlaylist. Its
            	// index is kept if it still points at the playing item; otherwise the playing item
            	// is looked up by value, then by uri. For example, index -1 with the playing item
            	// found at 2 in newPlaylist sets current index 2.
            	if (!audioPlaylist.contentEquals(this.playlist)) {
            		if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
            			// A service that holds a different playlist is left untouched; newPlaylist
            			// is not handed to it.
            			return;
            		}
            		int track = audioPlaylist.getCurrentIndex();
            		if (track == -1 || !AudioItem.areSame(audioPlaylist.getItem(track), this.audioService.getCurrentItem())) {
            			AudioItem item = this.audioService.getCurrentItem();
            			if (item != null) {
            				track = newPlaylist.indexOf(item);
            				if (track == -1) {
            					track = newPlaylist.indexOfUri(item.uri);
            				}
            			} else {
            				track = -1;
            			}
            		}
        			if (newPlaylist.isValidIndex(track)) {
        				newPlaylist.setCurrentIndex(track);
        			}
            	}
            	// Whenever the service has a playlist, newPlaylist takes the player's state before
            	// being handed to the service.
            	newPlaylist.state = this.audioService.getState();
            }
        	this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored text isn't a ShuffleMode constant. Returns null only when the preferences object
     * is null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	        return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }
    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL apply
     * only when savedShuffleMode returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
    	Playlist.ShuffleMode mode = this.savedShuffleMode();
    	if (mode == null) {
        	if (this.playlist != null) {
        		mode = this.playlist.shuffleMode;
        	} else if (this.audioService != null) {
        		mode = this.audioService.getShuffleMode();
        	} else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
    }
    /**
     * Defaults to OFF when nothing is stored, with the same valueOf and null rules as
     * savedShuffleMode.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	        return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }
    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF apply only
     * when savedRepeatMode returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
    	Playlist.RepeatMode mode = this.savedRepeatMode();
    	if (mode == null) {
        	if (this.playlist != null) {
        		mode = this.playlist.repeatMode;
        	} else if (this.audioService != null) {
        		mode = this.audioService.getRepeatMode();
        	} else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
        return mode;
    }
    /**
     * True when the service holds this playlist, whether or not audio is playing. Many UI updates
     * are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
    	return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    /**
     * Moves the local playlist to track. If the adapter has an item there and the service exists,
     * the playlist goes to the service and a play intent for that index is sent. Nulling titleView
     * makes updatePlayerUi rewrite the title. If the service isn't bound yet, the same intent is
     * used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
    	    this.playlist.setCurrentIndex(track);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && this.audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
        	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	playIntent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", track);
		    startService(playIntent);
		    this.titleView = null;
            if (!serviceBound) {
            	bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
            }
       		updatePlayerUi();
		}
	}
    /**
     * SHUFFLE only re-tints the button with mainColor and keeps its current drawable. SEQUENTIAL
     * and any other mode reset the shuffle icon in dimColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
	    	switch (shuffleMode) {
		    	case SEQUENTIAL:
	        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		    		break;
		    	case SHUFFLE:
		    		shuffleIndicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    		default: {
	        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		    		break; }
	    	}
    	}
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows message if non-empty. Switching to SHUFFLE reshuffles the local
     * list; the service list is reshuffled only if it doesn't already share the local order, so a
     * matching list isn't shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	if (this.playlist != null) {
	    	this.playlist.shuffleMode = shuffleMode;
	    	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    	}
    	}
    	Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
	    	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	    		if (!(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))) {
		    		servicePlaylist.shuffle();
	    		}
	    	}
    	}
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
        	}
        }
        if (message != null && message.length() > 0) {
        	this.showToast(message);
        }
    }
    /**
     * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with mainColor; OFF
     * and anything else use the plain repeat icon in dimColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
	    	switch (repeatMode) {
	    	case OFF:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		    	break;
	    	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		repeatIndicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		    	break;
	    	case ALL_TRACKS:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		repeatIndicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		    	break;
    		default:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}
    	}
    }
    /**
     * Unlike shuffle, the service receives the mode through its setRepeatMode method rather than
     * through its playlist. The local playlist, the indicator, the REPEAT_MODE preference and the
     * toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
	    }
    	if (this.playlist != null) {
	    	this.playlist.repeatMode = repeatMode;
	    }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
        	}
        }
        if (message != null && message.length() > 0) {
        	this.showToast(message);
        }
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }
    /**
     * Redraws the transport bar from the service. While the service holds this playlist and has a
     * track, it sets max and progress from duration and position (-1 shows 0:00), sets the title
     * when it is missing or the placeholder, and schedules progressRunnable after 1000 ms if
     * playing. Otherwise the bar is disabled and reset to 0:00 and no_track, the blink stops and
     * the list repaints.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
        	if (this.audioService != null && this.isPlayingThisPlaylist()) {
    	        this.seekBar.setEnabled(true);
    	        if (this.audioService.hasTrack()) {
    	            this.seekBar.setMax(this.audioService.getDuration());
            		if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
		        		this.setTrackTitle(this.audioService.getNowPlayingText());
	    			}
            		int currentPosition = this.audioService.getCurrentPosition();
	            	if (currentPosition != -1) {
	            		this.seekBar.setProgress(currentPosition);
	            		this.setCurrentTime(TimeFormatter.format(currentPosition));
	            	} else {
	            		this.seekBar.setProgress(0);
	            		this.setCurrentTime("0:00");
	            	}
            		int maxTime = this.audioService.getDuration();
            		this.setTotalTime(maxTime != -1 ? TimeFormatter.format(maxTime) : "0:00");
            		if (this.audioService.isPlaying()) {
            			this.seekBar.postDelayed(this.progressRunnable, 1000L);
            		}
    	        } else {
    	            this.seekBar.setProgress(0);
    	        }
    	        // Only user drags seek, since fromUser is false for the setProgress calls driven
    	        // by the service. Seeking also needs the service to hold this playlist, while the
    	        // time label follows the drag either way.
    	        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    	        	@Override
    	        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	        		if (fromUser && audioService != null) {
    	        			if (isPlayingThisPlaylist()) {
        	        			audioService.seekTo(progress);
    	        			}
    						setCurrentTime(TimeFormatter.format(progress));
    	        		}
	        		}
		            @Override
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }
		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            }
		        });
    	        this.updatePlayButtons(this.audioService.isPlaying());
        	} else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
	    		this.setTrackTitle(this.getString(R.string.no_track));
	    		this.resetBlink();
	    		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	}
		}
    }
    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time label.
     */
    private void resetProgress() {
    	if (this.seekBar == null) {
        	this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }
    private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
    }
    /**
     * The blink stops only if the time view exists, and the view is then forced visible, so it
     * never stays hidden after stopping.
     */
    private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }
    private void updatePlayButtons(boolean isPlaying) {
    	// only show the pause button while this playlist is the one playing
    	if (isPlaying && this.isPlayingThisPlaylist()) {
    		isPlaying = true;
		} else {
    		isPlaying = false;
		}
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
	        if (isPlaying) {
	            this.playButton.setVisibility(View.GONE);
	        } else {
	            this.playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
	        if (isPlaying) {
	            this.pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            this.pauseButton.setVisibility(View.GONE);
	        }
        }
    }
    /**
     * Stores the text in statusText even when the view isn't found, because the saved state and
     * the no_track comparisons read statusText rather than the view.
     */
    private void setTrackTitle(String statusText) {
    	this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    /**
     * The view is looked up lazily and cached; the Blinker and resetBlink depend on this cache
     * being filled.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }
	/**
	 * Ticks once a second while the service reports playing, copying the position into the seek
	 * bar and the time label. It stops rescheduling once playback stops or the seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
            	if (currentPosition != -1) {
            		seekBar.setProgress(currentPosition);
            		setCurrentTime(TimeFormatter.format(currentPosition));
            	} else {
            		seekBar.setProgress(currentPosition);
            		setCurrentTime("0:00");
            	}
            	if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressRunnable, 1000L);
            	}
			}
		}
	};
	/**
	 * A single Toast instance is reused, and only its text changes between messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Expanding the refresh item's action view shows the progress, and startProgressWhenReady is
	 * cleared once that is done.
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
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no phone,
	 * which hides the ringtone entry and makes setRingtone refuse ringtones.
	 */
	private boolean hasPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// only Android 6.0 (M) and above check this at runtime
			return true;
		}
	}
	/**
	 * Stores the request, then explains it in a confirm dialog. OK opens the system write-settings
	 * screen for this package with request code 50; Cancel or dismissal clears the pending values.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
    	this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
    					case DialogInterface.BUTTON_POSITIVE: {
			    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    			intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
			    			startActivityForResult(intent, 50);
    						break;
    					}
    					case DialogInterface.BUTTON_NEGATIVE: {
    						pendingType = -1;
    						pendingIndex = -1;
    						break;
    					}
    					default: {
    						pendingType = -1;
    						pendingIndex = -1;
    						break;
    					}
    				}
    			}
    		},
    		new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				pendingType = -1;
    				pendingIndex = -1;
    			}
    		});
	}
	/**
	 * Request codes 1, 2 and 3 are the action types setAudioAs passed to requestPermissions, so
	 * each maps back to ringtone, notification or alarm, and a grant applies that type to
	 * pendingIndex. The pending values are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setRingtone can run. Without it, a rationale dialog may
	 * come first; the permission is then requested with the action type as request code, and the
	 * work resumes in onRequestPermissionsResult. With it, type 1, 2 or 3 maps to its
	 * RingtoneManager type at once and the pending values are cleared.
	 */
	private void setAudioAs(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
			   					ActivityCompat.requestPermissions(Audio57242.this,
			   						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			// Returning here leaves pendingType and pendingIndex set for
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		switch (type) {
		case 1:
			this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	private static boolean isStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
    /**
     * Each precondition has its own failure toast: mounted storage, a playlist, a valid index with
     * an item, an item that isn't a live stream, and a phone when setting a ringtone. Only the
     * success path returns before the toast, after handing the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
		String errorMessage = null;
		if (isStorageMounted()) {
    		if (this.playlist != null) {
    			AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
    			if (audioItem != null) {
    				if (!audioItem.type.isLiveStream()) {
    					if (this.hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	    	    			Intent srsIntent = new Intent(this, SetRingtoneService.class);
	    	    			srsIntent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", audioItem);
	    	    			srsIntent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	    	    			srsIntent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    	    			this.startService(srsIntent);
	    	    			return;
    					} else {
    						errorMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
    					}
    				} else {
    					errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType));
    				}
    			} else {
    				errorMessage = this.getString(R.string.error_could_not_get_selected_item);
    			}
    		} else {
    			errorMessage = this.getString(R.string.error_no_playlist);
    		}
		} else {
			errorMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
		}
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
    /**
     * Throws for any type other than the three RingtoneManager constants setRingtone receives.
     */
    private String getTypeLabel(int type) {
    	int stringId;
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE: {
    			stringId = R.string.ringtone;
    			break; }
    		case RingtoneManager.TYPE_NOTIFICATION: {
    			stringId = R.string.notification_sound;
    			break; }
    		case RingtoneManager.TYPE_ALARM: {
    			stringId = R.string.alarm_sound;
    			break; }
    		default: {
    			throw new IllegalArgumentException("Invalid type: "+ type);
    		}
    	}
    	return getString(stringId);
    }
    /**
     * -1 asks for the toolbar theme's text colour; if that theme attribute resolves to 0,
     * mainColor keeps its previous value. dimColor starts equal to mainColor and becomes the
     * theme's secondary text colour when a toolbar theme exists. Both are applied to the transport
     * icons and text, with the mode indicators in dimColor until updateModeIndicators re-tints
     * them.
     */
    private void applyToolbarColor(int sampleColor) {
        if (sampleColor == -1) {
            // no explicit color, use the toolbar theme's color
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                sampleColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId));
            	this.mainColor = sampleColor;
            }
        } else {
        	this.mainColor = sampleColor;
        }
        this.dimColor = this.mainColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId), this.mainColor);
        }
    	ImageView playButton = (ImageView) findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
    	ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
    	TextView titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null) {
    		titleView.setTextColor(this.mainColor);
        }
    	TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) {
    		currentTimeView.setTextColor(this.mainColor);
        }
    	ImageView prevButton = (ImageView) findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
    	ImageView nextButton = (ImageView) findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
    	ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
    	TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null) {
    		totalTimeView.setTextColor(this.mainColor);
        }
    }
    /**
     * OK and Cancel share clickHandler, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * False when the cache service is missing or the file name is empty; otherwise checks the path
     * the cache service builds for fileName.
     */
    private boolean isCachedFilePresent(String fileName) {
    	return this.audioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
    }
	/**
	 * Ends the fetch and, on the handler, replaces the spinner with dialog 2. With non-empty
	 * metadata, the song title is appended to the item title after a blank line and a five-line
	 * server summary is built; otherwise only the item title shows. Artist, album and year are
	 * cleared, so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
					Audio57242.this.removeDialog(3);
					String shoutcast = "";
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						// A status of 0 selects the offline string and any other value the online
						// string. The next lines fill the listener-count and bitrate format
						// strings, joined by the platform line separator.
						shoutcast = Audio57242.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator + Audio57242.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								Audio57242.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								Audio57242.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								Audio57242.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll resets to the top so the new track's description starts at its
					// beginning.
					trackInfoScrollY = 0;
		        	showingTrackInfo = true;
    		        Audio57242.this.showDialog(2);
					isNewBadHtml(item.uri);
                }
            });
		}
	}
	/**
	 * Steps of the track info helpers around showDialog(2): clearTrackInfo ends the fetch, as
	 * showTrackInfo does; prepareTrackDialog starts the shown track at the top;
	 * updateTrackInfoViews drops an earlier dialog 2, so it is built anew.
	 */
	void clearTrackInfo() {
		this.infoTask = null;
		this.trackInfoItem = null;
	}
	void prepareTrackDialog() {
		this.trackInfoScrollY = 0;
	}
	void updateTrackInfoViews() {
		this.removeDialog(2);
	}
	/**
	 * With a title, builds the title followed by any of artist, album and year in parentheses,
	 * comma-separated, then the uri when it is shareable. For example, "Song" with artist "A" and
	 * year "1999" gives "Song (A, 1999)", and "Song" with only album "B" and year "2001" gives
	 * "Song (B, 2001)". Without a title, the text is just the uri.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
	    if (audioItem != null) {
	    	String title = audioItem.title;
	    	String artist = audioItem.artist;
	    	String album = audioItem.album;
	    	String year = audioItem.year;
	    	String url = audioItem.uri;
	    	boolean hasTitle = title != null && title.length() > 0;
	    	boolean hasArtist = artist != null && artist.length() > 0;
	    	boolean hasAlbum = album != null && album.length() > 0;
	    	boolean hasYear = year != null && year.length() > 0;
	    	boolean hasUrl = url != null && url.length() > 0;
	    	
	    	if (hasTitle) {
	    		String more = "";
	    		if (hasArtist || hasAlbum || hasYear) {
	    			more += " (";
	    			if (hasArtist) {
	    				more += artist;
	    				if (hasAlbum) {
	    					more += ", ";
	    					more += album;
	    				}
		    			if (hasYear) {
		    				more += ", ";
		    				more += year;
		    			}
	    			} else {
		    			if (hasAlbum) {
		    				more += album;
		    				if (hasYear) {
			    				more += ", ";
			    				more += year;
		    				}
		    			} else {
			    			if (hasYear) {
			    				more += year;
			    			}
	    				}
	    			}
	    			more += ")";
	    		}
	    		text += title + more;
	    		if (audioItem.hasShareableUri()) {
	    			if (text.length() > 0) {
		    			text += " ";
	    			}
	    			text += audioItem.uri;
	    		}
	    	} else if (hasUrl) {
	    		text += audioItem.uri;
			}
		}
		// The result is always wrapped in the listening_to format string, including when the item
		// is null.
		return this.getString(R.string.listening_to, text);
	}
}
