/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * by sending intents to AudioService and downloads through AudioCacheService; both services are
 * bound in onStart and released in onStop. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by Audio57243_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. When the player service connects, the activity
 * adopts or hands over the playlist and runs any pending auto play. When the cache service
 * connects, CacheSyncTask reconciles each track's cache record. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both playlists.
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
 * Implements the adapter's click and context-menu interfaces and the button click listener, so row
 * taps, long-press menus and the control buttons all come back to this activity. The list only
 * changes on screen through refreshPlaylistView or a notifyDataSetChanged call on the adapter.
 */
public class Audio57243 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
/** Fields **/
   private LocalBroadcastManager broadcastManager;

// Utility
   private final Handler handler = new Handler();
   /**
    * Starts at -1 and is set once in onCreate from the default display's rotation when a display
    * is available.
    */
   private int displayRotation = -1;
   /**
    * Action code waiting on a permission answer: 1 ringtone, 2 notification sound, 3 alarm sound,
    * or -1 for none. The same number is passed as the runtime permission request code, so
    * onRequestPermissionsResult can tell the actions apart.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Playlist position that goes with pendingPermissionRequest. Every path that clears one of the
    * two also clears the other.
    */
   private int pendingTrackIndex = -1;

   /**
    * The list shown on screen. In onServiceConnected it can be replaced by the service's own
    * instance, after which both sides share one object with one current index and one state.
    */
   private Playlist playlist;
   /**
    * True only on a fresh start that was not opened from the notification. It is cleared after the
    * first auto play attempt made with both a playlist and the player service present.
    */
   private boolean autoPlayPending;
   /**
    * Decides whether the playlist goes through Audio57243_PlaylistManager (load on create and
    * restart, save on stop) or is built directly from resource arrays. It is kept across
    * recreation under PlaylistIsExpandable.
    */
   private boolean playlistExpandable;
   private static boolean enabledByDefault = true;
   /**
    * Static, so all instances share one checker; isParentReachable queries it with the "material"
    * key.
    */
   private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
   /**
    * Non-null exactly while registered: it is created in onStart and unregistered and nulled in
    * onStop.
    */
   private PlaylistManagerReceiver playlistReceiver;

   private CacheCallback cacheCallback;

   /**
    * Created for each cache-service connection and cancelled and nulled in onStop, so its loop
    * stops early at the next isCancelled check.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Runs off the UI thread and walks every playlist item, bringing its cache record into line
    * with the files on disk and with what the player service is doing. It returns Boolean true
    * when any record was changed, and onPostExecute then redraws the list. The activity field must
    * be assigned before execute, as cacheConnection does.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Assigned by cacheConnection before execute. The background work reads and writes the
       * activity's playlist and both services through this reference.
       */
      Audio57243 activity;

      /**
       * Raw AsyncTask, so the argument array is not read and the boolean result is boxed as Object
       * for onPostExecute.
       */
      protected final Object doInBackground(Object[] args)
      {
         // Set whenever a cache flag or state is written, so the list is redrawn only if something
         // could look different.
         boolean needsUpdate = false;

         // Without a playlist or a bound cache service nothing is checked, and the result stays
         // false.
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // When NetworkState.isWifiConnected is false, every check below treats the cache file
            // as unavailable: cached flags are cleared and DOWNLOADED records are reset to NONE.
            boolean canUseStorage = NetworkState.isWifiConnected();
            // Only gates starting QUEUED downloads; it has no effect on the file checks.
            boolean canDownload = NetworkState.isConnected();

            // Check if playback service is playing this playlist
            if (activity.audioService != null)
            {
               // True when the service is playing from the same playlist, which is what allows the
               // current track's record to be driven from the player state.
               boolean playbackManaged = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               // When the service plays another list, the comparison item is AudioItem.empty()
               // rather than null, so isSameAs below is always called with an object.
               AudioItem currentAudioItem = playbackManaged ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               // isCancelled is checked before each item, so the cancel in onStop ends the walk
               // between items rather than after the whole list.
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  // A null item has no uri to look up and is skipped.
                  if (item == null)
                     continue;

                  String trackUri = item.uri;
                  // Compared against the service's current item. Example: the service is on track
                  // 2 of this playlist, so only index 2 gets currentTrack true.
                  boolean currentTrack = item.isSameAs(currentAudioItem);

                  // Verify that there is a cache item
                  if (activity.audioCacheService.hasItem(trackUri))
                  {
                     // getItem is only reached after hasItem confirms a record exists for this
                     // uri.
                     CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                     // If the item is flagged as cached, validate that the cache file
                     // still exists. If not, clear the flag.
                     if (cacheItem.cached)
                     {
                        // Example: a record flagged cached whose file was deleted, or any cached
                        // record while canUseStorage is false, loses its flag and marks the list
                        // for a redraw.
                        if (!(canUseStorage && activity.isCacheFileAvailable(cacheItem.fileName)))
                        {
                           activity.audioCacheService.setItemFlag(trackUri, false);
                           needsUpdate = true;
                        }
                     }
                     // A downloaded item is flagged as cached if its file exists,
                     // otherwise its cache state is reset to none
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A found file sets the cached flag and leaves the state at DOWNLOADED; a
                        // missing file resets the state to NONE. Either branch counts as a change.
                        if (canUseStorage && activity.isCacheFileAvailable(cacheItem.fileName))
                           activity.audioCacheService.setItemFlag(trackUri, true);
                        else
                           activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);

                        needsUpdate = true;
                     }

                     CacheItem.CacheState state = cacheItem.state;

                     // If it is queued for download and the device has network, begin download
                     // if it is a downloadable item. If it is set as playing or streaming
                     // then validate that it is still this track.
                     if (canDownload && state == CacheItem.CacheState.QUEUED)
                     {
                        // Only downloadable, non-live-stream items start a download. A QUEUED live
                        // stream or non-downloadable item stays QUEUED.
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           activity.audioCacheService.downloadItem(item.uri);
                     }
                     else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                     {
                        // If it is not this track then flag as stopped.
                        if (!playbackManaged || !currentTrack)
                        {
                           // Example: a record still says PLAYING for track 4, but the service has
                           // moved to track 5 or to another playlist, so track 4 is marked
                           // STOPPED.
                           activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                           needsUpdate = true;
                        }
                     }
                  }

                  // If this is playback managed then make sure track is marked as playing.
                  if (playbackManaged && currentTrack)
                  {
                     // The current track's state is written on every pass while playing or paused,
                     // and needsUpdate is set each time, so a managed current track always
                     // triggers a redraw in those states.
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                           needsUpdate = true;
                        }
                        else
                        {
                           activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                           needsUpdate = true;
                        }
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                        needsUpdate = true;
                     }
                  }
               }
            }
            else
            {
               // No playback management right now, so we just need to validate cache items
               int count = activity.playlist.size();
               // With no player service only the cached and DOWNLOADED reconciliation runs: QUEUED
               // downloads are not started and PLAYING or STREAMING records are left as they are.
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String trackUri = item.uri;

                  // Verify that there is a cache item
                  if (activity.audioCacheService.hasItem(trackUri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                     // If the item is flagged as cached, validate that the cache file
                     // still exists. If not, clear the flag.
                     if (cacheItem.cached)
                     {
                        if (!(canUseStorage && activity.isCacheFileAvailable(cacheItem.fileName)))
                        {
                           activity.audioCacheService.setItemFlag(trackUri, false);
                           needsUpdate = true;
                        }
                     }
                     // A downloaded item is flagged as cached if its file exists,
                     // otherwise its cache state is reset to none
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (canUseStorage && activity.isCacheFileAvailable(cacheItem.fileName))
                           activity.audioCacheService.setItemFlag(trackUri, true);
                        else
                           activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);

                        needsUpdate = true;
                     }
                  }
               }
            }
         }

         // Stays false when the playlist or cache service was missing, or when nothing was written
         // before cancellation.
         return needsUpdate;
      }

      /**
       * Nothing to undo here, because AsyncTask does not call onPostExecute once the task has been
       * cancelled.
       */
      protected final void onCancelled()
      {
      }

      protected final void onPostExecute(Object result)
      {
         Boolean needsUpdate = (Boolean) result;
         // isCancelled is checked again because cancel can arrive after doInBackground has
         // finished.
         if (!isCancelled() && needsUpdate)
         {
            if (activity.recyclerView != null)
            {
               // The whole list is redrawn, so every row reads its cache state again.
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Bound in onStart, and in playTrack when no connection exists yet. It adopts or hands over the
    * playlist and runs any pending auto play.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service through serviceReference. The result can still be null,
         // which is why the blocks below check audioService before use.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

         // bindingPending is left true after the connection. onStop relies on it to know that
         // playerConnection has to be unbound.
         serviceBound = true;

         // Refreshes the seek bar, times, title and buttons from the service's current state
         // before the playlist is reconciled.
         updatePlaybackUi();

         // If playback service is playing this playlist and paused, start blinking the text
         if (audioService != null && isPlayingThisPlaylist())
         {
            // Paused playback of this playlist is shown by blinking the elapsed time.
            if (audioService.getState() == AudioService.State.Paused)
            {
               if (blinker != null)
                  blinker.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();
            // Three outcomes: the service has a non-empty list that is this playlist, so it is
            // adopted; it has a non-empty list from elsewhere, so nothing is handed over; or it
            // has none or an empty one, so it receives ours.
            if (serviceList != null && serviceList.size() != 0)
            {
               if (playlist.isSamePlaylist(serviceList))
               {
                  // Adopting the service's instance makes this activity and the service share the
                  // current index and state. The adapter is switched to the same object.
                  playlist = serviceList;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  // Notify the adapter
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               // The service is given this playlist from position 0 with its auto play flag off.
               // Playback only starts through the playTrack calls below.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit track from the start intent wins over the generic auto play of track 0.
            // Both are cleared after one use, so a later reconnect does not restart playback. As in
            // refreshPlaylistView, a track is started only when the service is stopped, or paused on
            // another playlist.
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0)
            {
               // Example: the service is paused on this same playlist, so mayPlay is false and
               // reopening the screen keeps the paused track. If the service is stopped, the
               // requested track starts.
               if (mayPlay)
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               if (mayPlay)
                  playTrack(0);
               autoPlayPending = false;
            }
         }

         // Icons are drawn from the stored modes, which getShuffleMode and getRepeatMode read from
         // preferences first.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      public final void onServiceDisconnected(ComponentName comp)
      {
         // Only the flag is cleared. audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Together with bindingPending, this keeps onStart from binding playerConnection a second time
    * while a binding already exists.
    */
   private boolean serviceBound = false;
   /**
    * Set before bindService in onStart and playTrack, and cleared only in onStop after unbinding.
    */
   private boolean bindingPending = false;
   /**
    * Null until playerConnection connects, and nulled again in onDestroy. Most callers check it
    * before use.
    */
   private AudioService audioService;
   /**
    * Non-null exactly while registered with the LocalBroadcastManager, between onStart and onStop.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Bound unconditionally in every onStart and unbound unconditionally in every onStop, so the
    * two calls stay paired.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

         cacheBound = true;

         // Load cache files
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeCache("Audio57243_cache.dat");

         // The sync task starts only after both cache files have been selected and merged, so it
         // reads the combined records.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio57243.this;
         cacheSyncTask.execute();
      }

      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;

         // Only the bound flag and cacheCallback are cleared. audioCacheService keeps its last
         // reference.
         cacheCallback = null;
      }
   };
   private boolean cacheBound;
   /**
    * Null until cacheConnection connects. Context-menu actions fall back to startService intents
    * for AudioCacheService while it is null.
    */
   private AudioCacheService audioCacheService;

   /**
    * Non-null exactly while registered, between onStart and onStop.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   //
   // autoPlayTrack comes from the starting intent. It is reset when used.
   //
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * -1 means no track was requested. It is read from the AutoPlayTrack extra only when
    * savedInstanceState is null, so a rotation never replays it, and it is reset to -1 once it has
    * been used.
    */
   private int autoPlayTrack = -1;

   /**
    * True while dialog 2 shows track info. It is saved across recreation and cleared by the
    * dialog's OK and cancel handlers.
    */
   boolean showingTrackInfo;
   /**
    * -1 until onCreate asks DefaultTitles for an id. The resulting title is the fallback text when
    * sharing has nothing else to say.
    */
   int defaultTitleId = -1;
   /**
    * Starting colors only; applyThemeColors replaces primaryColor and iconTint from the toolbar
    * theme or the swatch text color.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int iconTint = 0xDFFFFFFF;
   /**
    * Set from the toolbar swatch when one is reported, and painted behind the music controls.
    */
   private int swatchColor;

   /**
    * A single Toast is created lazily and reused by showToast, with only its text replaced on each
    * call.
    */
   private Toast toast = null;

   // Context menu conditions
   private boolean ringtoneEnabled = true;
   /**
    * These flags, together with ringtoneEnabled, decide which context-menu entries are added, and
    * onContextItemSelected checks them again before acting.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * When false, onCreateOptionsMenu removes the share item altogether.
    */
   private boolean shareMenuEnabled = true;

   /**
    * The visibility the next blink tick will apply; it flips after every tick.
    */
   private boolean blinkVisible=false;
   /**
    * Each tick toggles the elapsed-time text between visible and invisible. It is started when
    * this playlist pauses, and stopped by stopBlinking and by onDestroy.
    */
   private Blinker blinker = new Blinker(
         new Runnable()
         {
            public final void run()
            {
               if (currentTimeView != null)
               {
                  if (blinkVisible)
                     currentTimeView.setVisibility(View.VISIBLE);
                  else
                     currentTimeView.setVisibility(View.INVISIBLE);
                  blinkVisible = !blinkVisible;
               }
            }
         }
      );

   /**
    * Keeps the seek bar and elapsed time moving by re-posting itself every 1000 ms while the
    * service reports playing. Example: a pause means isPlaying is false at the next tick, so the
    * chain ends until updatePlaybackUi starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public final void run()
      {
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means there is no position, so the label falls back to
            // 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            // Rescheduled on the seek bar, so the chain also ends once onStop has nulled seekBar.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };

/** Abstract implementation **/
   protected String getActivityTypeForAnalytics() { return "Audio"; }
   /**
    * Reads the same title resource that onCreate sets on the toolbar.
    */
   protected String getActivityTitleForAnalytics() { return getString(R.string.Audio57243_activity_title); }
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    protected boolean isToolbarEnabled() { return true; }
    /**
     * Delegates to the shared themeChecker with the "material" key.
     */
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }
    protected boolean isDetailActivity() { return false; }
    protected boolean getHandleCustomWindowColor() { return false; }
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
   /**
    * A toolbarColor of -1 means no swatch was found, so the controls keep their background. The
    * text color is always passed on, and applyThemeColors treats -1 as a request to read the
    * toolbar theme instead.
    */
   protected void onToolbarSwatchReady(int toolbarColor, int textColor)
   {
      if (toolbarColor != -1)
      {
         swatchColor = toolbarColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(swatchColor);
      }

      applyThemeColors(textColor);
   }
   protected void onUserLeaveHint() { }

/** Fields **/
   private TextView titleView;
   /**
    * View lookups are cached lazily by the setters. titleView and seekBar are nulled in onStop,
    * and titleView also in playTrack, so the next call finds them again.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private ImageButton playButton, pauseButton;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info text; it is captured in onSaveInstanceState and restored when
    * dialog 2 is prepared.
    */
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * The item whose info is being fetched. Non-null means a fetch is in progress; it is saved
    * under GettingTrackInfo and makes onPrepareDialog(3) start a fetch.
    */
   AudioItem pendingInfoItem;
   /**
    * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed.
    */
   TrackInfoTask infoTask;
   /**
    * Saved and restored under the LastBad7Html key. isNewBadHtml compares stream uris against it.
    */
   volatile String lastBadHtml;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Whether the options menu keeps its refresh item. It is set for expandable playlists and kept
    * across recreation.
    */
   private boolean refreshNeeded;
   /**
    * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
    * then expands the item, and hideRefreshItem clears the flag.
    */
   private boolean progressActive;
   private MenuItem refreshItem;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingInstance;

/** Public methods **/
   @Override
   public final void onItemClick(int position)
   {
      // A negative position, such as RecyclerView.NO_POSITION, is ignored.
      if (position < 0)
         return;

      playTrack(position);

      getEventKey();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group id is the action that onContextItemSelected switches on, and its item id
    * is the playlist position. Groups 1 to 4 depend on the enable flags, and ringtone also needs
    * telephony. The download group 11, 12, 13 and 19 appears only for downloadable tracks that are
    * not live streams, and track info (6) only when the item exists.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu contextMenu, int position)
   {
      // An invalid position adds no entries at all, so no menu choices appear for it.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneEnabled)
         {
            if (isTelephonyAvailable())
               contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);

         if (item != null && item.isDownloadable() && !item.type.isLiveStream())
         {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
         }
         contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
         contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
         contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
         contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
      }
   }

   /**
    * The menu item's group id selects the action, and its item id carries the playlist position
    * set in onCreateContextMenu. An item id of -1 has no position and goes to the superclass.
    */
   public boolean onContextItemSelected(MenuItem item)
   {
      int contextIndex = item.getItemId();
      if (contextIndex == -1)
         return super.onContextItemSelected(item);

      int groupIndex = item.getGroupId();

      switch (groupIndex)
      {
         // Builds a PLAY intent for AudioService and wraps it in a PendingIntent that the cache
         // service fires after downloading. The download goes through the bound service or,
         // failing that, through a DOWNLOAD intent.
         case 11: // Download and play
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable())
                  {
                     if (!audioItem.type.isLiveStream())
                     {
                       // A fresh request code for each PendingIntent keeps it from matching an
                       // earlier one built from an equal intent, since PendingIntent.getService
                       // returns the existing instance in that case.
                       int nextId = IdGenerator.next();

                       Playlist list = playlist;
                       String title = audioItem.title;

                       Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, this, AudioService.class);
                       intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", contextIndex);
                       intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                       if (list != null)
                          intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", list.id);

                       // The play intent also carries the manager's action prefix and, under
                       // PLAYLIST_LOAD_INTENT, a second PendingIntent built by buildLoadIntent for
                       // Audio57243_playlist.json.
                       intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX", Audio57243_PlaylistManager.getActionPrefix());

                       if (title != null && !title.isEmpty())
                          intent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", title);

                       Intent loadIntent = Audio57243_PlaylistManager.buildLoadIntent(this, "Audio57243_playlist.json");
                       intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                       PendingIntent pending = PendingIntent.getService(this, nextId, intent, 0);
                       // Without a PendingIntent nothing is downloaded. The user sees an error,
                       // and the switch still returns true.
                       if (pending == null)
                       {
                          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                          break;
                       }
                       if (audioCacheService != null)
                       {
                          audioCacheService.download(audioItem.uri, false, true, pending);
                       }
                       else
                       {
                          // The same request sent as an intent while the cache service is not
                          // bound: it starts with AUTOPLAY true and the play PendingIntent as
                          // AUTOPLAY_INTENT.
                          Intent cacheIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                          cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
                          cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", pending);
                          startService(cacheIntent);
                       }

                       getEventKey();
                       getActivityTitleForAnalytics();
                     }
                  }
               }
            }
            break;
         }
         case 12: // Download
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable())
                  {
                     if (!audioItem.type.isLiveStream())
                     {
                        // A plain download that does not autoplay. Live streams and
                        // non-downloadable items are ignored.
                        if (audioCacheService != null)
                           audioCacheService.downloadItem(audioItem.uri);
                        else
                        {
                           Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
            }
            break;
         }
         case 13:
         {
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         }
         case 19: // Delete cache item
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
               {
                  // Deletion goes through the bound service when there is one, or through a DELETE
                  // intent otherwise.
                  if (audioCacheService != null)
                     audioCacheService.deleteItem(audioItem.uri);
                  else
                  {
                     Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         }
         // Groups 14 and 15 both start the chosen track. Only 14 is added to the menu.
         case 14: // Play selected track
         case 15:
         {
            playTrack(contextIndex);

            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }
         case 16: // Pause selected track
         {
            if (audioService != null && playlist != null)
            {
               // Pause, stop and rewind act only on the service's current track of this playlist.
               // Example: long-pressing track 3 while track 1 plays makes Pause do nothing.
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
               if (isCurrent)
               {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 17: // Stop selected track
         {
            if (audioService != null && playlist != null)
            {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
               if (isCurrent)
               {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 18: // Reset track position
         {
            // For the current track, rewinding seeks the player to 0 and clears the stored
            // progress. For any other track only the stored progress is cleared, and only when the
            // cache service is bound.
            if (audioService != null && playlist != null)
            {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex);
               boolean refresh = false;
               if (isCurrent)
               {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  audioService.seekTo(0);
                  // Progress is keyed by playlist.getItemKey rather than by the item's uri.
                  if (audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getItemKey(contextIndex), 0);
                  refresh = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getItemKey(contextIndex), 0);
                  refresh = true;
               }

               if (refresh)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         // The settings-write check comes first. If it fails, requestWriteSettingsPermission sends
         // the user to system settings, and onActivityResult with code 50 resumes with
         // handleStoragePermission, which may ask for storage permission before setRingtone runs.
         case 1: // Set as Ringtone
         {
            if (!ringtoneEnabled)
               break;

            if (canWriteSettings())
            {
               handleStoragePermission(1, contextIndex);
            }
            else
               requestWriteSettingsPermission(1, contextIndex);

            break;
         }
         case 2: // Set as Notification Sound
         {
            if (!notificationEnabled)
               break;

            if (canWriteSettings())
               handleStoragePermission(2, contextIndex);
            else
               requestWriteSettingsPermission(2, contextIndex);

            break;
         }
         case 3: // Set as Alarm Sound
         {
            if (!alarmEnabled)
               break;

            if (canWriteSettings())
               handleStoragePermission(3, contextIndex);
            else
               requestWriteSettingsPermission(3, contextIndex);

            break;
         }
         case 6: // Show track info
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
               {
                  // dialog 3 shows progress, and its onPrepareDialog starts the fetch for
                  // pendingInfoItem.
                  pendingInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         case 4: // Share
         {
            if (!shareEnabled)
               break;

            // Stays null when there is no playlist or item, so only a toast is shown and no
            // chooser opens.
            Intent shareIntent = null;
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(contextIndex);
               if (audioItem != null)
               {
                  String text = buildNowPlayingText(audioItem);

                  if (text.length() == 0)
                     text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));

                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
               }
               else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (shareIntent != null)
               startActivity(shareIntent);

            break;
         }
         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      // Every handled group returns true, including those that stopped early because a flag or
      // guard failed.
      return true;
   }

    /**
     * Dispatches on the clicked view's id. Play and the track actions go to the service as
     * intents, while prev and next only move the local index when the service is not on this
     * playlist.
     */
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        boolean isCurrent;

        if (viewId == R.id.play)
        {
            // Play hands this playlist to the service on every tap and asks it to play the list's
            // current index, or index 0 when there is no playlist.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventKey();
               getActivityTitleForAnalytics();
            }
       }
      else if (viewId == R.id.pause)
      {
          // Pause and stop are sent whenever the service is bound, whatever playlist it is
          // playing.
          if (audioService != null)
          {
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
          }
      }
      else if (viewId == R.id.stop)
      {
          if (audioService != null)
          {
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
          }
      }
         else if (viewId == R.id.prev)
         {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves and the list is redrawn, without
            // starting playback.
            isCurrent = isPlayingThisPlaylist();
            if (isCurrent)
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  //notify the adapter
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            isCurrent = isPlayingThisPlaylist();
            if (isCurrent)
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  // MANUAL is passed so the playlist knows a user, not track completion, moved it
                  // on.
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  //notify the adapter
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off; from SEQUENTIAL
            // a tap turns shuffle on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            else
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else if (viewId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // A tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
             default:
                 break;
            }
         }
    }

	/**
	 * Managed dialogs: id 2 holds the track info view and id 3 is the progress shown during a
	 * fetch. Each is built once and reused until removeDialog, while onPrepareDialog runs on every
	 * show.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK or cancel keeps a recreated activity
								// from reopening the info dialog.
								showingTrackInfo = false;
							}
						}
					)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling stops the fetch, forgets the item and removes dialog
								// 3, so the next showDialog(3) builds it fresh. Nothing happens if
								// no fetch is recorded.
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;

									pendingInfoItem = null;
									removeDialog(3);
								}
							}
						}
					);

				dialog = progress;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

   /**
    * Code 50 comes back from the write-settings screen. resultCode is not used; the grant is read
    * again through canWriteSettings.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               // The interrupted action resumes only if both pending values survived. If the grant
               // is still missing, both are cleared.
               if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                  handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }

            break;
         }
      }
      // The superclass sees every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Builds the controls and the list, restores dialog and title state, decides on auto play, and
    * then either builds the playlist at once or leaves it to the manager's broadcasts.
    */
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      // Set toolbar title
      setToolbarTitle(R.string.Audio57243_activity_title);

      // Initialize music controls
      ViewStub view = (ViewStub) findViewById(R.id.music_controls);
      if (view != null)
      {
         // With the inflated id set to View.NO_ID, the ViewStub leaves the id declared in the
         // music_controls layout on the inflated view.
         view.setLayoutResource(R.layout.music_controls);
         view.setInflatedId(View.NO_ID);
         if (view.inflate() == null)
            view.setVisibility(View.GONE);
      }

	// Buttons are looked up only after the stub is inflated. Any view that is missing is skipped
	// instead of getting a listener.
	if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

	if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      View stop = findViewById(R.id.stop);
      if (stop != null)
         stop.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // Initialize RecyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so
      // it can skip relayout of the view itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // A restored or already assigned id is kept; otherwise the default comes from DefaultTitles.
      if (defaultTitleId == -1)
         defaultTitleId = DefaultTitles.getDefaultTitleId(this);

      // Track info dialog shown or still being fetched
      boolean gettingTrackInfo = false;

      // The keys read here must match the ones written in onSaveInstanceState.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // Either the info dialog was open or a fetch was still running when the activity was torn
         // down.
         gettingTrackInfo = showingTrackInfo || pendingInfoItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restoring the status text puts the last title back on the control bar before any
         // service update arrives.
         statusText = savedInstanceState.getString("StatusText");
		   if (statusText != null)
			   setTrackTitle(statusText);
		   progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		   refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		   playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Auto play only on a fresh start that was not opened from the notification
      Intent startIntent = getIntent();
      boolean fromNotification = false;
      if (startIntent != null)
      {
         // A recreated activity never reads AutoPlayTrack, so rotating the screen does not start
         // the track again.
         autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = startIntent.getBooleanExtra("fromNotification", false);
      }

      // Example: a fresh launch gives true, a launch from the notification gives false, and any
      // recreation gives false.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // While the manager is loading or expanding, no playlist is built here; it arrives later
      // through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
      if (!Audio57243_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio57243_track_types, R.array.Audio57243_track_files);

         // Load the saved playlist, if any
         if (playlistExpandable)
         {
            refreshNeeded = true;

            // 24*60*60*1000 is 86,400,000 ms, one day. It is computed in int, which fits, and then
            // widened to long.
            long maxAge = 24*60*60*1000;
            // When the info dialog was showing or being fetched, the load is asked for with a max
            // age of 0 instead.
            if (showingTrackInfo || gettingTrackInfo)
               maxAge = 0;
            loadPlaylist(maxAge);
         }
         else
         {
            // Create playlist manually
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The expander name, modes and id match those in expandPlaylist, so both ways of
            // building the list describe the same playlist.
            expander.name = "Audio57243/playlist_4";
            expander = expander.fromResources(
                            this,
                            R.array.Audio57243_track_files,
                            R.array.Audio57243_track_titles,
                            R.array.Audio57243_track_descriptions,
                            R.array.Audio57243_track_types
                            );
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            // The id is the activity's class name, the same value that expandPlaylist uses.
            expander.id = getClass().getName();
            playlist = expander.build();

            // The list is shown immediately, and pending auto play runs here if the player service
            // is already bound.
            refreshPlaylistView();
         }
      }
      else
      {
         // On recreation the restored playlistExpandable and refreshNeeded are kept; only a fresh
         // start computes them again.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57243_track_types, R.array.Audio57243_track_files);
            refreshNeeded = playlistExpandable;
         }

         // The menu usually does not exist yet at this point, so showRefreshItem records
         // progressActive and onCreateOptionsMenu expands the item later.
         if (Audio57243_PlaylistManager.isExpanding(this))
            showRefreshItem();
      }

      // Hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The rotation is read once at creation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // -1 makes applyThemeColors read the text color from the toolbar theme, before any swatch is
      // known.
      applyThemeColors(-1);
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater;

      inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is enabled, the share item always shows as an action with the share icon;
      // otherwise it is removed.
      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item survives only when refreshNeeded is true. A progress request made before
      // the menu existed is applied now through showRefreshItem.
      if (refreshNeeded)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressActive)
            showRefreshItem();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The superclass finishes the menu, with false passed as its third argument.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            // The scroll position is saved first, so refreshPlaylistView can return to the same
            // row after expansion.
            saveListPosition();

            // Start refresh
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            break;
         }
         case R.id.repeat_mode_all:
         {
            // Repeat choices need a playlist; without one they count as unhandled and go to the
            // superclass.
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // handled is false for the shuffle items, so the superclass still receives them.
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case R.id.share:
         {
            Intent sendIntent;

            String fallbackName;

            String trackTitle;
            String message = "";

            AudioItem track;

            // The service's now-playing text is preferred, unless it is empty or equals the
            // no_track text. The current item's uri is appended when it can be shared.
            if (audioService != null && audioService.hasTrack())
            {
               trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0)
               {
                  if (!trackTitle.equals(getString(R.string.no_track)))
                     message = getString(R.string.listening_to, trackTitle);
               }

               track = audioService.getCurrentItem();
               if (track != null && track.hasShareableUri())
               {
                  if (message.length() > 0)
                     message += " ";

                  message += track.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // With no active service track, the playlist's current item is described by
               // buildNowPlayingText instead.
               track = playlist.getCurrentItem();
               message = buildNowPlayingText(track);
            }

            // Example: nothing is playing and no track is selected, so the message becomes
            // listening_to with the default title.
            if (message.length() == 0)
            {
               fallbackName = DefaultTitles.getTitle(this, defaultTitleId);
               message = getString(R.string.listening_to, fallbackName);
            }

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(sendIntent);
            break;
         }
         case R.id.goto_current_track:
         {
            // This choice only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         default:
            handled = false;
            break;
      }

      // Unhandled items, including the two shuffle choices, still reach the superclass.
      return handled || super.onOptionsItemSelected(item);
   }

    public void onPause()
    {
        super.onPause();

        // Saving on every pause means onCreate and refreshes can restore the scroll position even
        // when the activity is killed afterwards.
        saveListPosition();

        retainingInstance = false;
    }

   /**
    * Dialog 2 gets its fields filled from the trackInfo strings. Dialog 3 starts the right
    * metadata fetch for pendingInfoItem, or removes itself when there is nothing to fetch.
    */
   protected void onPrepareDialog(int id, Dialog dialog)
   {
	   super.onPrepareDialog(id, dialog);
	   switch (id)
	   {
		   case 2:
		   {
			   // Fields are filled only while info is meant to be showing and the view exists.
			   if (showingTrackInfo && trackInfoView != null)
			   {
				   TextView text;

				   text = (TextView) trackInfoView.findViewById(R.id.title_text);
				   if (text != null)
				   {
					   String title = trackInfoTitle;
					   // An empty or null title shows the track_has_no_title text instead.
					   if (title == null || title.length() == 0)
						   title = getString(R.string.track_has_no_title);
					   text.setText(title);
				   }

				   View heading = trackInfoView.findViewById(R.id.artist_heading);
				   View line = trackInfoView.findViewById(R.id.artist_line);
				   text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				   // Each section hides its heading, divider line and text together when its value
				   // is empty, and shows all three otherwise; the sections below repeat this
				   // pattern.
				   if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				   {
						if (heading != null)
							heading.setVisibility(View.GONE);
                  if (line != null)
							line.setVisibility(View.GONE);
                  if (text != null)
						   text.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
                  if (line != null)
							line.setVisibility(View.VISIBLE);
                  if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}

				   heading = trackInfoView.findViewById(R.id.album_heading);
				   line = trackInfoView.findViewById(R.id.album_line);
				   text = (TextView) trackInfoView.findViewById(R.id.album_text);
				   if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				   {
						if (heading != null)
							heading.setVisibility(View.GONE);
                  if (line != null)
							line.setVisibility(View.GONE);
                  if (text != null)
						   text.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
                  if (line != null)
							line.setVisibility(View.VISIBLE);
                  if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}

				   heading = trackInfoView.findViewById(R.id.year_heading);
				   line = trackInfoView.findViewById(R.id.year_line);
				   text = (TextView) trackInfoView.findViewById(R.id.year_text);
				   if (trackInfoYear == null || trackInfoYear.length() == 0)
				   {
						if (heading != null)
							heading.setVisibility(View.GONE);
                  if (line != null)
							line.setVisibility(View.GONE);
                  if (text != null)
						   text.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
                  if (line != null)
							line.setVisibility(View.VISIBLE);
                  if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}

				   heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				   line = trackInfoView.findViewById(R.id.shoutcast_line);
				   text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				   if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				   {
						if (heading != null)
							heading.setVisibility(View.GONE);
                  if (line != null)
							line.setVisibility(View.GONE);
                  if (text != null)
						   text.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
                  if (line != null)
							line.setVisibility(View.VISIBLE);
                  if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

				   heading = trackInfoView.findViewById(R.id.description_heading);
				   line = trackInfoView.findViewById(R.id.description_line);
				   text = (TextView) trackInfoView.findViewById(R.id.description_text);
				   if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				   {
						if (heading != null)
							heading.setVisibility(View.GONE);
                  if (line != null)
							line.setVisibility(View.GONE);
                  if (text != null)
						   text.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
                  if (line != null)
							line.setVisibility(View.VISIBLE);
                  if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

						   final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						   if (scrollView != null)
						   {
							   // Posting lets the text be laid out before scrollTo, so the saved
							   // offset can be reached.
							   scrollView.post(
								   new Runnable()
								   {
									   public final void run()
									   {
										   scrollView.scrollTo(0, trackInfoScrollY);
									   }
								   }
								);
							}
						}
					}
				}

				break;
			}
			case 3:
			{
				// Each preparation with a pending item starts a new fetch, whose callback then
				// shows dialog 2.
				if (pendingInfoItem != null)
				{
					final AudioItem audioItem = pendingInfoItem;

					// For live streams, a metadata request is made only if this uri differs from
					// lastBadHtml. A repeat of the last failed uri shows the stream's own info
					// through ShowTrackInfoRunnable.
					if (audioItem.type.isLiveStream())
					{
						// A stream whose last metadata fetch failed is not asked again, and the
						// dialog opens with the stream title only. TrackInfoItemCallback records a
						// failed fetch in lastBadHtml.
						if (isNewBadHtml(audioItem.uri))
						{
							pendingInfoItem = audioItem;

							MetadataTask task = new MetadataTask(new TrackInfoItemCallback(this, audioItem));

							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
							handler.post(new ShowTrackInfoRunnable(this, audioItem));
					}
					else
					{
						pendingInfoItem = audioItem;
						MetadataCallback onLocalComplete = new ShowTrackInfoCallback(this, audioItem);

						// Assets are opened from the playlist folder when it is set. Example:
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(onLocalComplete);
							infoTask = task;

							try
							{
								String assetFile = audioItem.uri;

								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									assetFile = folder + "/" + assetFile;

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if (handler != null)
								{
									handler.post(new TrackInfoErrorRunnable(this));
								}
								// After a failed open the fetch state is cleared and an error
								// runnable is posted; returning skips nothing, since break would
								// follow anyway.
								return;
							}
						}
						else
						{
							// Tracks that are neither streams nor assets are read by
							// LocalTrackInfoTask from their uri.
							LocalTrackInfoTask task = new LocalTrackInfoTask(onLocalComplete);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else if (handler != null)
				{
					// Removal is posted, so dialog 3 is removed after onPrepareDialog returns
					// rather than while it is running.
					handler.post
						(
							new Runnable()
							{
								public final void run()
								{
									removeDialog(3);
								}
							}
						);
				}
				break;
			}
		}
	}

	/**
	 * Formats an item as its title with artist, album and year in parentheses, then its uri if it
	 * can be shared, all wrapped in listening_to. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)". An item without a title uses its uri alone, and a null
	 * item wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		String trackTitle;
		String trackAlbum;
		String trackArtist;
		String trackYear;
		if (audioItem != null)
		{
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				trackArtist = audioItem.artist;
				trackAlbum = audioItem.album;
				trackYear = audioItem.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";

					if (hasArtist)
					{
						trackTitle += trackArtist;
						if (hasAlbum)
							trackTitle += ", " + trackAlbum;
						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						trackTitle += trackAlbum;

						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasYear)
						trackTitle += trackYear;

					trackTitle += ")";
				}

				// The separating space is added only when there is text before the uri.
				if (audioItem.hasShareableUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += audioItem.uri;
				}

				nowPlayingText = trackTitle;
			}
			else
			{
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}

		// The result is always wrapped, so even the empty case returns the listening_to text.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

   /**
    * Records the action and track first so a later permission result knows what to do. With
    * storage permission already granted, it sets the sound at once and clears both pending values;
    * otherwise it asks, showing a rationale first when the system advises one.
    */
   private void handleStoragePermission(int permissionId, int trackIndex)
   {
      pendingPermissionRequest = permissionId;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user asynchronously. After the user
            // sees the explanation, request the permission.
            showConfirmDialog
            (
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The request code is the pending action code, which equals
                           // permissionId here, so onRequestPermissionsResult can tell the three
                           // actions apart.
                           ActivityCompat.requestPermissions(
                              Audio57243.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequest);
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           // Refusing or dismissing the rationale forgets the pending action.
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                        default:
                        {
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
         }
      }
      else
      {
         // Only codes 1 to 3 map to a sound type; any other code sets nothing but still clears the
         // pending values.
         switch(permissionId)
         {
            case 1:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Reset pendings
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Request codes 1 to 3 are the action codes sent by handleStoragePermission. Example: code 2
    * with a granted result sets the notification sound for pendingTrackIndex, while a denial does
    * nothing. The pending values are cleared after every result, including codes passed to the
    * superclass.
    */
   public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

            break;
         }
         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

            break;
         }
         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // Reset pendings
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      // Before API 23 there is no runtime check, so writing settings counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWriteSettings = Settings.System.canWrite(this);
      return canWriteSettings;
   }

   /**
    * Stores the action and track before the dialog opens, so onActivityResult can resume them.
    * Refusing or cancelling clears both.
    */
   private void requestWriteSettingsPermission(int permissionId, int trackIndex)
   {
      //
      // Explain why the write settings permission is needed and send the user to the
      // system settings. The result is checked again in onActivityResult.
      //
      pendingPermissionRequest = permissionId;
      pendingTrackIndex = trackIndex;

      showConfirmDialog
      (
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // The package: URI opens this app's own entry in the system write-settings
                     // screen; request code 50 is the one onActivityResult checks.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
                  default:
                  {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Only expandable playlists react. An EXPANDED status starts a fresh expansion, and a SAVED
    * status reloads the file with a one-day max age.
    */
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         // If the playlist manager has an expanded or saved playlist we need to expand or load it
         AdHelper.onActivityRestart();
         PlaylistStatus status = Audio57243_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(24*60*60*1000);
         }
      }
   }

   protected void onRestoreInstanceState(Bundle bundle)
   {
       super.onRestoreInstanceState(bundle);
   }

   public void onResume()
   {
      super.onResume();
   }

   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the instance is being retained for a configuration change; onPause sets the
      // flag back to false.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Every key written here is read back in onCreate. GettingTrackInfo is written only while a
    * fetch is pending, so a missing key reads as null there.
    */
   public void onSaveInstanceState(Bundle inState)
   {
      super.onSaveInstanceState(inState);

      // Only set if getting the track info was still in progress.
      if (pendingInfoItem != null)
         inState.putParcelable("GettingTrackInfo", pendingInfoItem);

      inState.putString("LastBad7Html", lastBadHtml);

      inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise the
      // previous trackInfoScrollY is not saved.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
			   trackInfoScrollY = scrollView.getScrollY();
			   inState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      inState.putString("TrackInfoTitle", trackInfoTitle);
      inState.putString("TrackInfoAlbum", trackInfoAlbum);
      inState.putString("TrackInfoArtist", trackInfoArtist);
      inState.putString("TrackInfoYear", trackInfoYear);
      inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      inState.putString("TrackInfoDescription", trackInfoDescription);
      inState.putBoolean("StartProgressWhenActionReady", progressActive);
      inState.putBoolean("NeedRefreshAction", refreshNeeded);
      inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      inState.putString("StatusText", statusText);
   }

   public void onStart()
   {
      super.onStart();

      // The player type preference is read again on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service
      if (!serviceBound && !bindingPending)
      {
         // bindingPending is set before bindService, so a second onStart before the connection
         // arrives does not bind twice.
         bindingPending = true;

         Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      // The cache service is bound on every start, matching the unconditional unbind in onStop.
      bindService(new Intent("com.mivorio.dev378700.app447192.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Construct intent filter and register receiver for updating player state UI
      if (audioServiceReceiver == null)
      {
         // Player broadcasts are registered once per start; the null check keeps a second
         // registration from happening.
         IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      // Construct intent filter and register receiver for ringtone setting results
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      // Construct intent filter and register receiver for playlist manager results
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Update from any status current in service
      updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync, unbinds both services, unregisters all three receivers and drops the cached
    * views.
    */
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         // Save playlist from this list to disk
         if (!Audio57243_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
      }

      // Cancelling makes the sync loop stop at its next isCancelled check, and no redraw follows.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // playerConnection is unbound only when a bind was made. Both flags are reset, so the next
      // onStart binds again.
      if (bindingPending)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindingPending = false;
      }

      unbindService(cacheConnection);
      cacheBound = false;

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

	   if (ringtoneReceiver != null)
	   {
		   broadcastManager.unregisterReceiver(ringtoneReceiver);
		   ringtoneReceiver = null;
	   }

	   if (playlistReceiver != null)
	   {
		   broadcastManager.unregisterReceiver(playlistReceiver);
		   playlistReceiver = null;
	   }

	   // The cached views are dropped, so the setters and updatePlaybackUi look them up again
	   // after restart.
	   titleView = null;
      seekBar = null;

      // Collapses any refresh progress and clears progressActive.
      hideRefreshItem();
   }

   public void onDestroy()
   {
      // The running fetch is cancelled so its callback does not show a dialog for a destroyed
      // activity.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      // The blinker's repeating tick would outlive the activity.
      blinker.stop();
      super.onDestroy();
   }

   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            // Exactly one of the two shuffle sub-items is checked: off for SEQUENTIAL and on for
            // any other mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            MenuItem subItem = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null)
               subItem.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            // Repeat defaults to the off item, and ONE_TRACK and ALL_TRACKS pick their own items.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  resId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  resId = R.id.repeat_mode_all;
                  break;
               }
             default:
                 break;
            }
            MenuItem subItem = sub.findItem(resId);
            if (subItem != null)
               subItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

/** Private methods **/
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      // The same listener serves both buttons, and callers switch on which to tell OK from Cancel.
      // Dismissing the dialog goes to the cancel listener instead.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener);

      AlertDialog dialog = builder.create();
      dialog.show();
   }

	/**
	 * True when the uri is non-null and differs from lastBadHtml. Example: after a failed fetch
	 * for uri X, X gives false and any other uri gives true. It only compares and never writes.
	 */
	private boolean isNewBadHtml(String uri)
	{
		if (uri != null && !uri.equals(lastBadHtml))
			return true;
		return false;
	}

   private boolean isCacheFileAvailable(String fileName)
   {
      // The conditions short-circuit in order, so getFilePath is called only with a bound service
      // and a non-empty file name.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Checks, in order, external storage, playlist, item, live stream and telephony, stopping with
    * a toast at the first failure. It then hands the item, playlist folder and sound type to
    * SetRingtoneService, whose results arrive as local broadcasts.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist list = playlist;

		if (list == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      // Get AudioItem
      AudioItem item = null;
      if (list.isValidIndex(trackIndex))
         item = list.getItem(trackIndex);

      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      // Check if stream
      if (item.type.isLiveStream())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      // Without telephony only the ringtone type is refused; notification and alarm sounds still
      // go ahead.
      if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", list.folder);
      intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

    /**
     * A missing TelephonyManager counts as available. PHONE_TYPE_NONE is the only answer that
     * makes it false.
     */
    private boolean isTelephonyAvailable()
    {
        boolean telephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            telephonyAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephonyAvailable;
    }

   /**
    * Any type other than the three RingtoneManager types throws IllegalArgumentException. All the
    * shown callers pass one of the three.
    */
   private String getRingtoneTypeLabel(int ringtoneType)
	{
		int labelId;
		switch (ringtoneType)
		{
         case RingtoneManager.TYPE_RINGTONE:
         {
            labelId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            labelId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            labelId = R.string.alarm_sound;
            break;
         }
         default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

   /**
    * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
    * trackInfo fields from the item and the optional stream info, and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      infoTask = null;
      pendingInfoItem = null;

      if (handler != null)
      {
         handler.post
            (
               new Runnable()
               {
                  public final void run()
                  {
                     removeDialog(3);

                     String shoutcast = "";
                     // The comparison is by reference with ShoutcastInfo.empty(), so only that
                     // exact instance or null counts as having no stream info.
                     if (info == null || info == ShoutcastInfo.empty())
                        trackInfoTitle = item.title;
                     else
                     {
                        String endl = System.getProperty("line.separator");

                        String title = info.getSongTitle();
                        // getSongTitle must not be null here. Example: item "Radio" with song
                        // "Hit" gives "Radio", two line separators, then "Hit".
                        if (title.length() > 0)
                           trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        else
                           trackInfoTitle = item.title;

                        // A non-zero status shows online; zero shows offline.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += endl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                     }
                     trackInfoShoutcast = shoutcast;
                     // Artist, album and year are set empty so values from an earlier track do not
                     // appear in this stream's dialog.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;

                     // Setting the flag before showDialog lets onPrepareDialog fill the views.
                     showingTrackInfo = true;

                     showDialog(2);

                     isNewBadHtml(item.uri);
                  }
               }
            );
      }
   }

   //
   // Steps of the track-info helpers around showDialog(2)
   //
   void clearTrackInfo()
   {
      // The fetch is over
      infoTask = null;
      pendingInfoItem = null;
   }

   void updateTrackInfoViews()
   {
      // Dialog 2 is built again, so its views show the new fields
      removeDialog(2);
   }

   void prepareTrackDialog()
   {
      // A new track's info opens at its top
      trackInfoScrollY = 0;
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         // SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any
         // other value reset the drawable and use the dimmer iconTint.
         switch (shuffleMode)
         {
            case SHUFFLE:
            {
               shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SEQUENTIAL:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling when it is
	 * turned on. It then redraws the icon, stores the mode in preferences and optionally shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // Set shuffle state on service playlist
		AudioService service = audioService;
      Playlist servicePlaylist = null;
		if (playlist != null)
      {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
      }
		if (service != null)
			servicePlaylist = service.getPlaylist();
		if (servicePlaylist != null)
      {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean shufflePlaylist = true;
            // The service list is shuffled only when hasSameOrder(playlist) is false. After
            // onServiceConnected both fields can refer to the same object, which was already
            // shuffled above.
            if (playlist != null)
               shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
            if (shufflePlaylist)
   				servicePlaylist.shuffle();
         }
      }

		updateShuffleIcon(shuffleMode);

      // The stored value is what getShuffleMode reads first, so it wins over the playlist fields.
      // commit writes it synchronously.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
	}

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      // ALL_TRACKS and ONE_TRACK are tinted with primaryColor to show repeat is on, and ONE_TRACK
      // also switches to the single-track icon. OFF and any other value use iconTint.
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         switch (repeatMode)
         {
            case ALL_TRACKS:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case OFF:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * The service and the local playlist both get the mode, and the icon, stored preference and
    * optional toast follow the same pattern as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Empty or null messages are ignored. Otherwise the shared toast's text is replaced and it is
    * shown again.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
     {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
     }
   }

   /**
    * Chooses primaryColor from the argument, or from the toolbar theme's text color when the
    * argument is -1, then derives iconTint and paints every control. Example: a swatch text color
    * from onToolbarSwatchReady becomes primaryColor directly.
    */
   private void applyThemeColors(int themeColor)
   {
      if (themeColor == -1)
      {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         // Without a toolbar theme, a -1 argument leaves primaryColor at its previous value.
         if (themeId != 0)
         {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
            primaryColor = themeColor;
         }
      }
      else
         primaryColor = themeColor;

      // Set default icon tint
      iconTint = primaryColor;

      // Use the tint color of the toolbar theme, if there is one
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      // iconTint is the theme's secondary text color, with primaryColor passed as the fallback;
      // without a theme it equals primaryColor.
      if (themeId != 0)
      {
         iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, themeId), primaryColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView currentTrack = (TextView) findViewById(R.id.track_title);
      if (currentTrack != null)
         currentTrack.setTextColor(primaryColor);

      TextView elapsedTime = (TextView) findViewById(R.id.time_current);
      if (elapsedTime != null)
         elapsedTime.setTextColor(primaryColor);

      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null)
         prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null)
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
         repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(primaryColor);
   }

  private void updatePlayPauseButtons(boolean playing)
  {
     // Playing counts only for this playlist. Example: the service plays another list, so Play
     // stays visible here.
     if (playing && !isPlayingThisPlaylist())
         playing = false;

     if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
     // Play and pause are shown one at a time: pause while playing, play otherwise.
     if (playButton != null)
     {
        if (playing)
           playButton.setVisibility(View.GONE);
        else
           playButton.setVisibility(View.VISIBLE);
     }

     if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
     if (pauseButton != null)
     {
        if (playing)
        {
           pauseButton.setVisibility(View.VISIBLE);
        }
           else
              pauseButton.setVisibility(View.GONE);
     }
  }

  private void setTrackTitle(String title)
  {
     // statusText is recorded even when no view is found, so it can be saved and compared later.
     statusText = title;

	  if (titleView == null)
		  titleView = (TextView) findViewById(R.id.track_title);
	  if (titleView != null)
		  titleView.setText(title);
  }

  private void setCurrentTimeText(String text)
  {
	  if (currentTimeView == null)
		  currentTimeView = (TextView) findViewById(R.id.time_current);
	  if (currentTimeView != null)
		  currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
	  if (totalTimeView == null)
		  totalTimeView = (TextView) findViewById(R.id.time_total);
	  if (totalTimeView != null)
		  totalTimeView.setText(text);
  }

  /**
   * True whenever the service holds this same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
	  return
		         audioService != null &&
		         playlist != null &&
		         playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void stopBlinking()
  {
     // Blinking is stopped only when the time view exists. The view is made visible again because
     // a blink tick may have left it hidden.
     if (blinker != null && currentTimeView != null)
     {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
     }
  }

  /**
   * Moves the local current index first. Playback starts only when the adapter has an item at that
   * position and the service is bound; otherwise just the selection changes.
   */
  private void playTrack(int position)
  {
     if (playlist != null)
        playlist.setCurrentIndex(position);

     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
     if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
     {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", position);
        startService(intent);

        // Nulling titleView makes updatePlaybackUi replace the title with the service's
        // now-playing text.
        titleView = null;
        // Without a connection the play intent is also used to bind, and the UI update is left to
        // onServiceConnected.
        if (!serviceBound)
        {
           bindingPending = true;
           bindService(intent, playerConnection, BIND_AUTO_CREATE);
           return;
        }

        updatePlaybackUi();
     }
  }

  /**
   * Re-finds the seek bar on each call and returns if it is missing. It then shows either the live
   * state of this playlist or an idle state with zero times and the no_track title.
   */
  private void updatePlaybackUi()
  {
     seekBar = (SeekBar) findViewById(R.id.seekbar);
     if (seekBar == null)
        return;

     if (audioService != null && isPlayingThisPlaylist())
     {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
           seekBar.setMax(audioService.getDuration());
           // The title is replaced only when the view is not cached, there is no status text, or
           // it still says no_track, so error and now-playing broadcasts are not overwritten.
           if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
              setTrackTitle(audioService.getNowPlayingText());

           int position = audioService.getCurrentPosition();
           String positionText;
           if (position != -1)
           {
              seekBar.setProgress(position);
              positionText = TimeFormatter.format(position);
           }
           else
           {
              seekBar.setProgress(0);
              positionText = "0:00";
           }
           setCurrentTimeText(positionText);

           int duration = audioService.getDuration();
           // A duration of -1 shows 0:00.
           setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

           // The progress loop starts only while playing.
           if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
           seekBar.setProgress(0);

        // The listener is set again on every call. A user drag seeks only when this playlist is
        // the one playing, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
           public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
           {
              if (fromUser && audioService != null)
              {
                 if (isPlayingThisPlaylist())
                    audioService.seekTo(progress);
                 setCurrentTimeText(TimeFormatter.format(progress));
              }
           }

           public final void onStartTrackingTouch(SeekBar bar) { }

           public final void onStopTrackingTouch(SeekBar bar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
     }

     // Idle state: disabled seek bar, zero times, play button shown, no_track title, no blinking,
     // and a redraw of the rows.
     seekBar.setEnabled(false);
     seekBar.setProgress(0);
     updatePlayPauseButtons(false);
     setCurrentTimeText("0:00");
     setTotalTimeText("0:00");
     setTrackTitle(getString(R.string.no_track));
     stopBlinking();

     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter != null)
        adapter.notifyDataSetChanged();
  }

   private String statusText;

   /**
    * The ad is loaded again into the content ad layout once the superclass reports a delayed ad
    * load.
    */
   @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
	 * controls and redraws the rows, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
	 * and ERROR set the title, and TRACK_CHANGED is returned from without further work.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

         // Ignore updates for other playlists
         if (!isPlayingThisPlaylist())
            return;

			// State changed receiver
			if ("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action))
			{
            String stateString = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
            intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            // valueOf needs the STATE extra to be an exact State name; a missing or unknown name
            // throws.
            AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state)
				{
					// A pause hides the pause button and starts the blinking time.
					case Paused:
					{
                  updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
                  break;

					}
					// updatePlaybackUi also restarts the progress loop, because the service now
					// reports playing.
					case Playing:
					{
                  updatePlaybackUi();

                  updatePlayPauseButtons(true);
                  stopBlinking();

						break;
					}
					// Preparing already shows the pause button and resets the position to 0:00
					// before sound starts.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  stopBlinking();

                  // A stopped player blanks a real title but leaves the no_track text in place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}
					default:
						break;
				}

				// Notify adapter so that the playlist view shows the current state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
            {
					adapter.notifyDataSetChanged();
            }

				return;
			}

			// Update seek bar
			if ("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
            String text = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");
            // Example: empty text shows no_track. When the service is stopped and the current
            // title is a real track, the new text is replaced by an empty string.
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";
            }

			   setTrackTitle(text);
				return;
			}

			if ("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action))
			{
				// Only a non-null error message replaces the title.
				String message = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
				return;
			}
		}
	}

	/**
	 * Registered in onStart for both ringtone results. Each action is matched and returned from
	 * without further work.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Replaces the playlist when the manager reports it loaded or expanded, starts an expansion
    * when loading fails, and hides refresh progress after expansion or an expansion error.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced: true when the service has no list or
            // its list is the same as the old one, so it should follow the new one.
            boolean playServiceTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // The stored modes are applied to the loaded list, because the file's own modes may be
            // out of date.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio57243_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // movePlaylist runs before the view refresh, so the current index is kept on the
               // new list first.
               movePlaylist(playlist);

               // Update list adapter
               refreshPlaylistView();

               // Update shuffle and repeat
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Save new playlist to persistent storage
               savePlaylist();

               // Hand the playlist to the service if it plays this playlist
               if (playServiceTrack)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // Update UI
               updatePlaybackUi();

               // The blinking time is started again if this playlist is still paused after the
               // reload.
               if (audioService != null && isPlayingThisPlaylist())
                  if (audioService.getState() == AudioService.State.Paused)
                     if (blinker != null)
                      blinker.start();
            }

            return;
         }

         if ("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A missing or stale file falls back to expanding the playlist from the resource
            // arrays.
            expandPlaylist();

            return;
         }

         if ("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            return;
         }

         if ("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as PLAYLIST_LOADED without saving, because expandPlaylist already asks
            // for SAVE_AFTER_EXPANDING. Refresh progress is hidden whether or not a list arrived.
            boolean playServiceTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio57243_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               movePlaylist(playlist);

               // Update list adapter
               refreshPlaylistView();

               // Update shuffle and repeat
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (playServiceTrack)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshItem();

            return;
         }

         if ("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf needs the STATUS extra to be an exact PlaylistStatus name. Only
               // ERROR_EXPANDING changes the UI, by hiding refresh progress.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshItem();
                     break;
                  }
                  default:
                  {
                     break;
                  }
               }
            }

            return;
         }
      }
   }

   //
   // Hand a new playlist to the service, keeping its current track if the service plays the same list
   //
   private void movePlaylist(Playlist newPlaylist)
   {
      // With no service or no new list nothing happens. If the service has no list, it simply
      // receives the new one.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.reset();
            // Callers have already assigned the new list to playlist, so this compares the
            // service's list with the new content. When they match, the index search is skipped.
            if (!servicePlaylist.contentEquals(playlist))
            {
               // Differing content that belongs to another playlist is left alone, and the service
               // keeps its own list.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // The service's index is trusted only while it still points at the item the service
               // is playing; otherwise the current item is searched for in the new list.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     // It searches by item first, then by uri. Example: the new list holds the
                     // same track at index 5 under a changed item, so indexOf gives -1 and
                     // indexOfUri gives 5.
                     index = newPlaylist.indexOf(current);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(current.uri);
                  }
                  else
                     index = -1;
               }

               // An index that is not valid for the new list leaves its current index unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's player state, so the rows show playing or paused
            // correctly.
            newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   //
   // Show refresh progress on the option item if we have it
   //
   private void showRefreshItem()
   {
      // When the menu item exists, its action view is expanded at once. Otherwise progressActive
      // records the request for onCreateOptionsMenu.
      if (refreshItem != null)
         MenuItemCompat.expandActionView(refreshItem);
      progressActive = refreshItem == null;
   }

   //
   // Hide refresh progress on the option item if we have it
   //
   private void hideRefreshItem()
   {
      // Collapses the action view if there is one; either way no progress is pending afterwards.
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      progressActive = false;
   }

   /**
    * Returns "audio_event" built from the type string.
    */
   private static String getEventKey()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
    * expansion. The maximum age is given in milliseconds.
    */
   private void loadPlaylist(long maxPlaylistAge)
   {
      Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.action.LOAD", null, this, Audio57243_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57243_playlist.json");
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
      startService(intent);
   }

   /**
    * The template playlist travels through the manager's static current playlist, and the resource
    * array ids go in the intent. The result is saved to the same file as load and save use, and
    * refresh progress shows until EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist()
   {
      // The application context is used for the expand intent, unlike load and save, which use the
      // activity.
      Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57243_PlaylistManager.class);

      // Build expander
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio57243/playlist_4";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();

      // Pass to service
      Audio57243_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57243_track_files);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57243_track_titles);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57243_track_descriptions);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57243_track_types);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57243_playlist.json");
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshItem();
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57243.PlaylistManager.action.SAVE", null, this, Audio57243_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57243_playlist.json");
      // The playlist is passed through setCurrentPlaylist before startService; the intent carries
      // only the file name.
      Audio57243_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Shuffle and repeat modes live in this named preferences file, separate from the activity's
    * own getPreferences file that holds the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      // Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
      // makes valueOf throw.
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadShuffleMode();
      // loadShuffleMode returns null only without preferences, so the stored value normally wins
      // over the playlist and service.
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Same order as getShuffleMode: stored value, then the playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = loadRepeatMode();
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // Defaults to the top row when nothing has been saved.
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(position);
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved; with none visible, NO_POSITION becomes 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
            position = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
               edit.putInt("listIndex", position);
               if (playlist != null)
               {
                  edit.putString("playerState", playlist.state.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * Creates the adapter once, with this activity as both listeners, or gives the existing adapter
    * the new list. It then restores the scroll position and runs any pending auto play.
    */
   void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57243));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // Scrolling is restored before auto play, so a started track does not change the saved
      // position.
      restoreListPosition();

      // Start a pending auto play when the service is stopped, or paused on another playlist
      if (playlist != null && audioService != null)
      {
         boolean samePlaylist;
         // An explicit track wins over generic auto play. It starts only when the service is
         // stopped, or paused on another playlist, and is cleared after this one attempt.
         if (autoPlayTrack >= 0)
         {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            // Example: the service is paused on another playlist, so track 0 of this one starts;
            // if it is paused on this one, nothing starts.
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(0);
         }
         else
            return;

         // Reached only with a playlist, a bound service and a pending request. When the service
         // is not yet bound, the flag stays set for onServiceConnected to use.
         autoPlayPending = false;
      }
   }

}
