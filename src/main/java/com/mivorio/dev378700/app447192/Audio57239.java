/*
 * Shows a list of audio tracks, plays them through a bound playback service and drives downloads
 * through a bound cache service, keeping the on-screen controls in step with both through local
 * broadcasts. A separate playlist manager service loads or expands the track list. It answers with
 * broadcasts whose handler replaces the activity's playlist and hands it to the playback service,
 * carrying the service's current track across when the tracks match. Shuffle and repeat modes are
 * kept in private preferences and pushed to both the activity's playlist and the service's. A
 * per-track context menu sets a track as ringtone, notification or alarm sound after a chain of
 * permission prompts, and also shares text, shows a track-info dialog or drives downloads. onStart
 * binds the services and registers the receivers, onStop undoes both, and a background task
 * reconciles cache entries with the files on disk and the player state.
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
 * Buttons reach the activity through onClick, row taps through onItemClick, and row long-presses
 * through onCreateContextMenu, because the activity passes itself to the list adapter as both
 * listeners.
 */
public class Audio57239 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // region Media members

    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * The activity's own playlist. It is null until a resource build or a manager broadcast
     * supplies one. On connect it can be swapped for the service's own object when both hold the
     * same tracks, after which changes such as setCurrentIndex are seen by both sides.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private static boolean trackInfoEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirrors the last text passed to setTitleText and is saved across recreation. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * True when the track resources need expanding by the playlist manager. onRestart uses it to
     * reload or re-expand, and onStop uses it to save the playlist. It is restored from the saved
     * state when the manager is still busy.
     */
    private boolean playlistExpandable;

    // endregion

    // region Player preferences

    private SharedPreferences getPlayerPreferences() {

        // Named private preferences holding only the shuffle and repeat keys. They are separate
        // from getPreferences, which holds the list scroll position.
        return getSharedPreferences("com.mivorio.dev378700.app447192.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes onto the activity's list first, and SHUFFLE reorders that list right away. The
     * service's list then gets the same mode. It is shuffled only when the activity has no list or
     * hasSameOrder reports that the two differ, so a service list that is the activity's own
     * object, already reordered just above, is not shuffled again. The icon, the stored preference
     * and an optional toast follow. The menu paths pass null, which skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service can hold a different playlist object from the activity, so both have to be
        // updated for the mode to take effect in playback.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {

                    // Shuffling the service playlist, because the current playlist for the
                    // activity is unloaded or doesn't match the service playlist.

                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The enum constant's name is what gets stored, and loadShuffleMode turns it back
                // with valueOf. Renaming a constant would make valueOf throw
                // IllegalArgumentException on a value stored earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode method rather than by
     * writing a field on its playlist. The activity's playlist field is then set directly, and the
     * choice is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * When no value has been saved yet, the key defaults to SEQUENTIAL. The result is null only
     * when the preferences object itself is null. A stored name that matches no constant throws
     * from valueOf.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    }

    /**
     * The stored preference wins. The activity playlist, then the service, then SEQUENTIAL are
     * consulted only when loadShuffleMode returns null. So on a first run this gives SEQUENTIAL
     * from the preference default, not the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Works the same way as getShuffleMode. The saved REPEAT_MODE value comes first, and the
     * fallbacks end at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // endregion

    // region Permissions

    private int pendingPermissionRequest = -1;
    /**
     * -1 means no request is pending. pendingPermissionRequest holds the sound source (1, 2 or 3)
     * and pendingTrackIndex holds the playlist position. Every path that finishes or abandons
     * a request resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * setAsSound refuses to go on unless external storage reports MEDIA_MOUNTED. Read-only and
     * removed states count as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device with no phone radio. A missing manager counts as having phone service. This decides
     * whether the ringtone menu entry appears and whether setAsSound accepts a ringtone.
     */
    private boolean hasPhoneService() {

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite reports. Earlier releases have no such grant, so true is returned.
     */
    private boolean canWriteSettings() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * This is the first step of the sound-setting chain when the write-settings grant is missing.
     * The source and position are stored before the dialog so that onActivityResult can resume
     * with them. OK opens the system screen, while Cancel or Back clears both pending values.
     */
    private void requestWriteSettingsPermission(final int source, final int position) {

        pendingPermissionRequest = source;
        pendingTrackIndex = position;

        // showChoiceDialog wires this one listener to both buttons, so the default branch below is
        // what handles the negative button.
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch(id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system settings screen open on this
                                // app's own entry instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app447192"));
                                startActivityForResult(intent, 50);

                                // When the result comes back, onActivityResult checks for permission and
                                // if allowed goes on to set the sound.
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 is the return from the write-settings screen. resultCode is not read,
     * because that screen reports no useful result. The grant is checked directly instead. If
     * granted, the chain continues to the storage-permission step. If refused, the pending request
     * is dropped. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    // Both pending values must be set. Position 0 is a valid row, so only -1
                    // counts as absent.
                    if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Source 1, 2 and 3 stand for ringtone, notification and alarm, and position is the playlist
     * position. Both are stored before any prompt so the dialog and permission callbacks can pick
     * them up. The source number is also the request code, so onRequestPermissionsResult sees the
     * same value.
     */
    private void setSoundWithPermission(int source, int position) {

        pendingPermissionRequest = source;
        pendingTrackIndex = position;

        // Before any sound is written, the second step checks the storage permission through the
        // compat library, so the same call works on releases before runtime permissions.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // Permission has not been granted.

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // We've been denied permission before, so need to explain why permission is required.

                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch(id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending source doubles as the request code.
                                        // onRequestPermissionsResult therefore receives 1, 2 or 3
                                        // and knows which sound type to set, with
                                        // pendingTrackIndex still holding the row.
                                        ActivityCompat.requestPermissions(Audio57239.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // When no rationale is needed, the system prompt is shown directly. It is a first
                // request or one that is no longer shown, and the system decides which.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        source);
            }

        } else {

            // Permission has already been granted

            switch(source) {
                // A source outside 1 to 3 matches no case, so nothing is set, but the pending
                // values below are still cleared.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the sound source stored by setSoundWithPermission, and the row comes
     * from pendingTrackIndex. grantResults can be empty when the prompt was interrupted, so the
     * length check comes before index 0 is read.
     */
    @Override
    public void onRequestPermissionsResult(
            int source,
            String permissions[],
            int[] grantResults) {

        switch(source) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(source, permissions, grantResults);
                break;
        }
        // Both pending values are cleared after every result, including codes handed to super, so
        // a stale row cannot be reused by a later request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each guard below shows its own toast and returns, in order: storage not mounted, no
     * playlist, no item at that row, a live stream, and a ringtone requested on a device without
     * phone service. Only an item that passes all of them is sent to SetRingtoneService along with
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {

        if(!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is checked before getItem, so a row number from a menu built for a list that
        // has since been replaced gives the toast instead of a lookup past the end.
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if(audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type is blocked on devices without phone service. Notification and
        // alarm sounds can still be set there.
        if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service works on its own, so this method returns at once.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts in setAsSound. Any other
     * type, such as RingtoneManager.TYPE_ALL, throws IllegalArgumentException naming the value,
     * for example "Invalid type: 7".
     */
    private String getSoundTypeName(int soundType) {

        int nameRes;
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameRes);
    }

    // endregion

    // region Track info

    private View trackInfoView;
    /**
     * showTrackInfo fills this field and the trackInfo strings below, onPrepareDialog reads them
     * for dialog 2, and onSaveInstanceState together with onCreate carry them across recreation,
     * so the dialog reopens with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose track info is being fetched. It is non-null from the menu choice until the
     * fetch ends or is cancelled, and it is saved under "GettingTrackInfo" so that onCreate knows
     * a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, which is kept so that the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile makes a write from another thread visible to the UI thread that compares against
     * it. It is also saved and restored with the instance state.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills dialog 2
     * only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Only compares and does not update the stored value. A null argument gives false. With
     * lastTrackInfoHtml still null, any non-null uri gives true, and a uri equal to the stored
     * value gives false.
     */
    private boolean hasNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    // endregion

    // region Appearance

    private int primaryColor = -536870913;
    private int tintColorValue = -536870913;
    /**
     * The toolbar swatch's primary color, used only as the music-control bar's background.
     */
    private int tintColor;
    /**
     * -1 means the default title has not been looked up yet. onCreate fills it, and the share
     * paths use it when no track text is available.
     */
    int defaultTitleId = -1;

    // endregion

    // region Indicator icons

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE does not set a drawable, so the icon in place is recoloured.
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable, highlighted with primaryColor or dimmed with tintColorValue, so the icon shows
     * which of the three modes is active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView  button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The call below replaces this filter, so primaryColor is the colour that
                    // shows for ALL_TRACKS.
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // endregion

    // region Action bar

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh action's expanded view that arrived before the menu
     * existed. onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it when the playlist is
     * expandable, and otherwise the menu removes the item.
     */
    private boolean refreshPending;

    /**
     * The action view is expanded at once if the menu item exists. Otherwise the request waits in
     * progressPending until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {

        if(refreshMenuItem != null) {

            // Can do this immediately

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressPending = false;
        } else {

            // Need to wait until the menu's ready

            this.progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu creation does
     * not expand the view again.
     */
    private void hideRefreshAction() {

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressPending = false;
    }

    // endregion

    // region Audio service and cache service

    private AudioService audioService;
    /**
     * serviceBinding stops onStart from binding twice while a connection is on its way. onStop
     * unbinds and resets both flags once a bind was asked for, whether or not it connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, the service reference is stored first, because every later step reads it. Then
     * the controls are redrawn, blinking starts if the service is paused on this list, the two
     * playlists are reconciled, a pending auto-play is honoured, and finally the icons are
     * refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service must return a ServiceBinder from onBind, or this cast throws
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null) {
                if(isCurrentPlaylistLoaded()) {
                    // A paused player on this same list makes the current-time box blink, as the
                    // Paused broadcast does.
                    if(audioService.getState() == AudioService.State.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a list with at least one track is treated as the owner of
                // playback. The activity adopts that object only if it has the same tracks, and
                // otherwise the two lists are left as they are.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Service already has a playlist, so adopt it if it has the same tracks.

                    if(playlist.isSamePlaylist(servicePlaylist)) {

                        // From here on, the activity and the service share one Playlist instance,
                        // so the current index and modes set on one are seen by the other.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter with the new playlist

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            // The adapter has to point at the adopted object, or rows would show
                            // the replaced list's current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Service doesn't have a playlist, so use current one.

                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the "AutoPlayTrack" extra takes precedence over
                // playing from the start. Both flags are cleared once used, so a later rebind
                // doesn't start playback again. refreshList uses the same flags, and whichever of
                // the two first sees both a playlist and a service consumes them. As there, a track is
                // started only when the service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if(pendingAutoPlayTrack >= 0) {
                    if(mayPlay)
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Both icons are refreshed after connecting, because getShuffleMode and getRepeatMode
            // can fall back to the service's modes once it exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared. audioService keeps its last reference, and serviceBinding
        // stays true, so onStart does not bind again and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service first selects its current cache file and then merges the
     * entries from the older file into it. After that a fresh CacheSyncTask starts, which needs
     * audioCacheService to be set. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The cache has to be selected before the merge, because the merge adds entries to
            // whichever cache is current.
            audioCacheService.selectCache("audio_cache.dat");

            // Merge items from the old cache file into the new one

            audioCacheService.mergeCache("Audio57239_cache.dat");

            // A new task is created on each connection, because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio57239.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag so that the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private CacheCallback cacheListener;

    // endregion

    // region Blinker (for current time box)

    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time box between visible and invisible. The paused-state paths
     * start it, and stopBlinking ends it.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if(currentTimeView != null) {
                // With blinkVisible starting false, the first tick hides the time and the second
                // shows it again, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * After stopping, the box is forced visible so that it is not left hidden halfway through a
     * blink. Nothing happens while the time view has not been looked up yet.
     */
    private void stopBlinking() {

        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // endregion

    // region Audio cache receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // endregion

    // region Set ringtone receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(!"com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev378700.app447192.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // endregion

    // region Playlist receiver & playlist

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * For LOADED and EXPANDED, the manager's current playlist replaces the activity's. It gets
         * the stored modes, is reconciled with the service, and redraws the list. NOT_LOADED falls
         * back to expanding from resources. An ERROR for ERROR_EXPANDING only hides the refresh
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This reduces to: the service exists and either has no playlist or holds the same
                // tracks as the old activity list. It is computed before the field is replaced, so
                // it compares against the previous list. When it is true, audioService is non-null
                // below.
                boolean servicePlaylistUpdated = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the replacement, so the new list takes the user's
                // stored choice and not whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static accessor. The broadcast's
                // extras are not read here.
                Playlist newPlaylist = Audio57239_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field has already been set to newPlaylist at this point. Inside
                    // syncServicePlaylist the field and the argument are therefore the same
                    // object, and its contentEquals check compares the service list against the new
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes the current modes back into the stored
                    // playlist.
                    savePlaylistState();

                    // Hands the same object to the service a second time, after
                    // syncServicePlaylist, and restarts from position 0.
                    if(servicePlaylistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Unlike the EXPANDED branch, a load also redraws the controls and restarts
                    // the blinker when the service is paused on this list.
                    refreshPlaybackUi();
                    if(audioService != null) {
                        if(isCurrentPlaylistLoaded()) {
                            if(audioService.getState() == AudioService.State.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When nothing could be loaded, the list is rebuilt from the resource arrays, and
                // the manager replies later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reasoning as the LOADED branch. This branch does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean servicePlaylistUpdated = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio57239_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(servicePlaylistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has finished, so the refresh action's view is collapsed.
                hideRefreshAction();
            } else if("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as an enum name. A name that matches no PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.STATUS");
                if(statusName != null) {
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

    // Carries the service's current track and player state over to a newly loaded playlist with
    // the same tracks, then hands that playlist to the service.

    private void syncServicePlaylist(Playlist newPlaylist) {

        // A null service playlist skips the reconciliation, and newPlaylist is handed over
        // unchanged. When the lists differ but hold the same tracks, the service's current track
        // is located in the new list. In every case where the service has a list, its player state
        // is copied across.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                Playlist.reset();

                if(!servicePlaylist.contentEquals(playlist)) {
                    // A service list with different tracks ends the method here, so the service
                    // keeps its own playlist and nothing is handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only when the item there is the one the
                    // service reports as current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // For example, with index 3 in the service list while the service is playing
                    // the item at index 5, the mismatch sends the search into newPlaylist, first
                    // by item and then by URI.
                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null) {

                            // Match by item first, then by file name.

                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // -1 or an out-of-range result leaves newPlaylist's own current index
                    // untouched.
                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The state is copied even when contentEquals matched and no index work was done.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // endregion

    // region Audio service receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the activity's list is the one the service is playing,
         * so playback of another list does not move this screen's seek bar, title or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The check happens before the action is even compared, so errors from another list's
            // playback are dropped as well.
            if(!isCurrentPlaylistLoaded()) return;

            if("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. A missing extra gives null, and valueOf(null)
                // throws NullPointerException.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch(state) {
                    case Stopped:           // Audio stopped

                        // The seek bar is looked up again, because onStop sets the cached
                        // reference to null.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks a track name in the title but leaves the no_track text as
                        // it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:           // Audio playing
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // When paused, the play button shows and the time box blinks until a play,
                    // prepare or stop stops it.
                    case Paused:            // Audio paused
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }

                        break;

                    // While the service prepares, the pause button is already showing and the time
                    // is reset to 0:00, so the controls look like playback has begun.
                    case Preparing:           // Audio preparing

                        if(audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so that each row's playing or paused
                // marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is checked for null here because this branch does not look it up
                // again. After onStop it is null until refreshPlaybackUi runs.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app447192.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.NOW_PLAYING_TEXT");
                // Non-empty text while the service is stopped is replaced by an empty string,
                // unless the title currently shows no_track. For example, stopped with the title
                // "Song" blanks it, while stopped with no_track shows the incoming text.
                if(text != null && text.length() != 0) {

                    if(audioService != null) {
                        if(audioService.getState() == AudioService.State.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    // Empty or missing text shows the no_track placeholder.
                    text = getString(R.string.no_track);
                }
                setTitleText(text);

            } else if("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev378700.app447192.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast with no message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev378700.app447192.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // endregion

    // region Playlist

    private int pendingAutoPlayTrack = -1;

    /**
     * Asks the manager to read the stored JSON playlist. Callers pass 86400000 ms, which is 24
     * hours, or 0 when track info was open during recreation. The manager receives the value as
     * MAX_AGE_MILLISECS, and its reply arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Giving this class as the component makes the intent explicit, so only the manager
        // service receives it.
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.LOAD", null, Audio57239.this, Audio57239_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57239_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylistState() {

        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.SAVE", null, Audio57239.this, Audio57239_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57239_playlist.json");

        Audio57239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Details follow the title in brackets, comma-separated, in the order artist, album, year, and
     * missing fields are skipped. For example title "Song", artist "Band" and album "Live" give
     * "Song (Band, Live)". With hasShareableUri the uri is appended after a space. With no title
     * only the uri is used. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String trackName = "";
        if(audioItem != null) {

            String title = audioItem.title;
            if(title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    String more = title + " (";
                    if(hasArtist) {
                        more += artist;
                        if(hasAlbum) {
                            more += ", " + album;
                        }
                        if(hasYear) {
                            more += ", " + year;
                        }
                    } else if(hasAlbum) {
                        more += album;
                        if(hasYear) {
                            more += ", " + year;
                        }
                    } else if(hasYear) {
                        more += year;
                    }
                    title = more + ")";
                }
                // The shareable URI is appended to the title that has just been built, separated
                // by a space.
                if(audioItem.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackName = title;
            } else {

                // No track title, so we use the url

                String url = audioItem.uri;
                // An item with neither title nor URI leaves trackName empty, so only the
                // listening_to template is returned.
                if(url != null && url.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * This only checks that the activity's list matches the service's list. It
     * stays true while the service is paused or stopped on this list, and it is false whenever the
     * service or either playlist is missing.
     */
    private boolean isCurrentPlaylistLoaded() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With the service on this list, the seek bar is enabled and scaled to the track. Position,
     * duration and title are copied from the service, progress polling starts while it plays, and
     * user drags are handed over as seeks. Otherwise every control returns to its idle state with
     * the no_track title.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up again on each call, because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistLoaded()) {

                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the text is missing or is the no_track
                    // placeholder, or when the title view reference was cleared. playTrack and
                    // onStop clear that reference so that the next refresh takes the service's
                    // text.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, and it is shown as 0:00. The
                    // duration below is treated the same way.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalDurationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalDurationText);

                    if(audioService.isPlaying()) {
                        // Schedules the first progressUpdater tick one second from now. That tick
                        // schedules the next one while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each refresh. Only changes made by
                // the user seek, and only while this list is still the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if(fromUser && audioService != null) {

                            // Only seek if this list is still the one playing.

                            if(isCurrentPlaylistLoaded()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs even when the service has no track, so the play or pause button follows the
                // service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // No audio service or no audio in this list, so reset buttons

                seekBar.setEnabled(false);
                // Every control is reset in one place when the service is missing or playing a
                // different list.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion

    // region Playback buttons & dialogs

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows the pause button only when the service is playing and is on this list. Otherwise
        // the play button shows, so exactly one of the two is visible.
        boolean isCurrentListPlaying = isPlaying && isCurrentPlaylistLoaded();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isCurrentListPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isCurrentListPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button id. Back or a
     * touch outside the dialog reaches the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // endregion

    // region Player ads

    @Override
    public void onDelayedAdLoad() {

        // The base class's handling runs first, then an ad is loaded into the content layout.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // endregion

    // region Playlist adapter handlers

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored.
        if(position < 0) {

            // No valid selection, so do nothing.

            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // endregion

    // region Audio media context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Every entry uses its group id for the action and its item id for the row, so that
        // onContextItemSelected can read both back. Groups 1 to 3 match the sound sources of
        // setSoundWithPermission. An out-of-range row gets no menu entries.
        if(playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the row has an item to show.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without phone service, matching the refusal
            // in setAsSound.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The four download entries appear only for downloadable items that are not live
            // streams, the same test that groups 11 and 12 repeat when handling the choice.
            if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Play, pause, stop and rewind are offered on every row. Pause, stop and rewind act on
            // the player only when the row is the current track of the list the service is
            // playing.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * The item id carries the row position, and the group id picks the action. An item id of -1 or
     * an unknown group goes to super. Every group this class knows returns true, even when its
     * guards decided to do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The row number comes from the item id that onCreateContextMenu stored, not from the
        // adapter.
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
                // Groups 1 to 3 ask for the write-settings grant first when it is missing. The
                // storage-permission step in setSoundWithPermission follows once that grant is
                // held.
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if(notificationSoundAllowed) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if(alarmSoundAllowed) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share builds plain text from the row's fields. A missing playlist or item shows
                // a toast instead, and then no chooser is started.
                case 4:
                    if(shareAllowed) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {

                                // This generates Now Playing text with fields, e.g. Name (Artist, Album).

                                String trackName = buildNowPlayingText(audioItem);
                                // Falls back to the default title inside the listening_to template
                                // when the built text is empty.
                                if(trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, DefaultTitles.getTitle(Audio57239.this, defaultTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Storing the row and then showing dialog 3 is what starts the fetch, because
                // onPrepareDialog for dialog 3 reads pendingTrack.
                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-and-play wraps a PLAY intent for the audio service in a PendingIntent.
                // That intent also carries a nested PendingIntent to reload the playlist, and both
                // are given to the cache service, which is asked to fire them after the download.
                case 11:
                    {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            boolean canProcess = audioItem != null && audioItem.isDownloadable();
                            if(canProcess && audioItem.type.isLiveStream()) {
                                canProcess = false;
                            }
                            if(canProcess) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // Two otherwise equal intents with the same code would resolve to
                                // one PendingIntent and replace each other.
                                int pendingIntentCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String songName = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, this, AudioService.class);

                                intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The prefix is included because this intent reaches the playback
                                // service with no playlist object, only ids and keys.
                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_MANAGER_PREFIX", Audio57239_PlaylistManager.prefsKeyPrefix());

                                if(songName != null && !songName.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.TITLE", songName);
                                }

                                // Create an intent to load the playlist

                                Intent loadIntent = Audio57239_PlaylistManager.buildLoadIntent(Audio57239.this, "Audio57239_playlist.json");

                                // Flags 0 means no update or cancel behaviour is requested, and
                                // the fresh request code keeps this intent separate from earlier
                                // ones.
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                                intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                // A null PendingIntent leads to the error toast in the else branch
                                // below.
                                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentCode, intent, 0);

                                if(pendingIntent != null) {
                                    // When bound, the cache service is called directly. Otherwise
                                    // it is started with a DOWNLOAD intent carrying the same
                                    // autoplay PendingIntent.
                                    if(audioCacheService != null) {

                                        // Download the track and start playing it once it's cached.

                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);

                                    } else {

                                        // The application context keeps the started service from
                                        // holding a reference to this activity.
                                        Intent cacheIntent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY_INTENT", pendingIntent);

                                        // Start the cache service to download the track.

                                        startService(cacheIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {

                                    // Could not generate intent for audio service

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Deleting a cached copy works whether or not the cache service is bound: directly
                // when it is, and through a started DELETE intent when not.
                case 19:
                    {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                if(audioCacheService == null) {

                                    Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);

                                    // Start the cache service to delete the cached track.

                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Plain download does not auto-play, and it repeats the live-stream refusal in
                // case the menu was built before the item changed.
                case 12:
                    {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            boolean canProcess = audioItem != null && audioItem.isDownloadable();
                            if(canProcess && audioItem.type.isLiveStream()) {
                                canProcess = false;
                            }
                            if(canProcess) {
                                if(audioCacheService == null) {

                                    Intent intent = new Intent("com.mivorio.dev378700.app447192.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev378700.app447192.extra.AUTOPLAY", false);

                                    // Start the cache service to download the selected audio item.

                                    startService(intent);
                                } else {
                                    audioCacheService.downloadItem(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling is done only through a bound cache service. When it is unbound, the
                // choice does nothing.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Group 15 is not added by onCreateContextMenu, but it plays the row just like
                // group 14.
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the row is the current track of the list the service is
                // playing, so pausing another row does not stop the track that is actually
                // playing.
                case 16:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind on the playing track seeks to 0 and clears its stored progress. On any
                // other row it only clears the stored progress, which needs the cache service.
                // Rows are redrawn when either change happened.
                case 18:
                    if(audioService != null && playlist != null) {

                        // This is the same test that pause and stop use: this list is the
                        // service's and the row is its current track.
                        boolean resetAudioService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        boolean needUpdate = false;
                        if(resetAudioService) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Rewind restarts the track from the start.

                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            needUpdate = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            needUpdate = true;
                        }

                        if(needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group ends up here, even if its guards did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // endregion

    // region Playback transport

    private void playTrack(int index) {
        // The activity list's index is set first. When the two lists are one shared object, the
        // service sees it at once.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter. No adapter, or no item at that row, or no
        // service means nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null) {

            // The service is given this list before the PLAY intent, so that TRACK_INDEX refers to
            // this list's rows.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view reference makes the next refreshPlaybackUi take the
            // service's now-playing text.
            titleView = null;
            // After a disconnect, the same PLAY intent is used to bind again. refreshPlaybackUi
            // then runs from onServiceConnected instead of here.
            if(!serviceBound) {

                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // endregion

    // region Analytics

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio57239_activity_title);
    }

    /**
     * Builds "audio_event" from "Audio" by lower-casing it and adding the suffix.
     */
    private static String analyticsEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    // endregion

    // region Event handlers

    @Override
    public void onClick(View view) {
        // Transport buttons send intents to the service. Prev and next move only the local current
        // index when this list is not the one playing. Shuffle toggles between its two modes, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:

                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes at the activity list's current index, or at 0 when there is
                        // no list.
                        intent.putExtra("com.mivorio.dev378700.app447192.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service is playing another list, prev and next only move this list's
                // current index and redraw the rows. Playback itself is not touched.
                case R.id.prev:

                    if(isCurrentPlaylistLoaded()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:

                    if(isCurrentPlaylistLoaded()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.indicator_shuffle:

                    // Any mode other than SEQUENTIAL counts as on, so pressing the button turns it
                    // off.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // For example, from ONE_TRACK the next press sets ALL_TRACKS and shows the
                    // repeating_all_songs toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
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

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {

        // -1 means the swatch has no primary colour, and the control bar keeps its background.
        if(primary != -1) {
            tintColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(tintColor);
            }
        }
        // The accent is passed on even when it is -1, and applyThemeColors then falls back to the
        // toolbar theme's text colour.
        applyThemeColors(accent);
    }

    private int lastRotation = -1;

    /**
     * The share item becomes an always-visible action with its own icon, or is removed. The
     * refresh item is kept only while refreshPending is set, and a deferred progress request is
     * acted on once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Storing the item here lets showRefreshAction and hideRefreshAction act on it later.
        // Removing it leaves the reference null, so both methods skip it.
        if(refreshPending) {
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

    /**
     * Runs each time the menu is about to show, so the checked radio items follow the mode that
     * getShuffleMode and getRepeatMode report at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // Only SEQUENTIAL checks the off item, and any other mode checks the on item.
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle items, and for the repeat items when there is no
     * playlist, so super also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch(item.getItemId()) {
            // The goto action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:

                // Send a stop intent to the audio service.

                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first, so that refreshList can return to it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The service's now-playing text comes first, followed by the current item's shareable
            // URI. Without a service track, the activity list's current item is formatted instead.
            // Empty text falls back to the default title.
            case R.id.share:
                {
                    String trackName = "";
                    // The service's text wins over the activity list even when the service is
                    // playing a different list.
                    if(audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, title);
                            trackName = title;
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            if(audioItem.hasShareableUri()) {
                                if(trackName.length() > 0) {
                                    trackName = trackName + " ";
                                }
                                trackName = trackName + audioItem.uri;
                            }
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {

                        // This generates Now Playing text with fields, e.g. Name (Artist, Album).

                        AudioItem audioItem = playlist.getCurrentItem();
                        // A current index of -1 has already been excluded by the check above.
                        trackName = buildNowPlayingText(audioItem);
                    }

                    // Both branches can leave the text empty, for example when the service's text
                    // is the no_track placeholder and there is no shareable URI.
                    if(trackName.length() == 0) {
                        trackName = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackName);
                    startActivity(intent);

                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist. It then restores
     * the saved scroll position and tries a pending auto-play once both a playlist and a service
     * exist.
     */
    private void refreshList() {

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            // The activity is passed for the first three constructor arguments, together with the
            // row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57239));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved position is restored after each list change, so a reload keeps the user's
        // place.
        restoreListPosition();

        // Without a playlist or service, the auto-play flags are kept for onServiceConnected to
        // use.
        if(playlist != null && audioService != null) {
            if(pendingAutoPlayTrack >= 0) {
                boolean isCurrentListLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service reports isStopped, or when it is paused on
                // a different list. A pause on this same list is not overridden. The flags are
                // cleared even when nothing is played, so auto-play is tried at most once.
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentListLoaded)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if(autoPlayOnStart) {
                    boolean isCurrentListLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isCurrentListLoaded)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Expanding sends the resource array ids to the manager and lets it build, save and report the
     * full list. Before that, the manager's static slot gets an empty playlist carrying this
     * activity's name, modes and id. The manager replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57239_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio57239/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Both build paths give the playlist this class's name as its id.
        expander.id = getClass().getName();
        // The static slot has to be set before startService, because the intent carries no
        // playlist.
        Audio57239_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57239_track_files);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57239_track_titles);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57239_track_descriptions);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57239_track_types);
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.FILENAME", "Audio57239_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev378700.app447192.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh action's expanded view until the EXPANDED or ERROR broadcast hides it.
        showRefreshAction();
    }

    // endregion

    // region Dialogs & toasts

    private void showToast(String toastMessage) {

        // One Toast is reused, so quick repeated toggles replace the text instead of queueing a
        // toast each.
        if(toastMessage != null && toastMessage.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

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

        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to uiHandler, which was created
     * with the activity on the main thread, so this can be called from a task callback on any
     * thread.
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

                    // Stays empty unless shoutcast data is present, in which case onPrepareDialog
                    // shows the section.
                    String shoutcastText = "";
                    // The empty marker is compared by reference with ShoutcastInfo.empty(), so an
                    // equal but separate empty object takes the else branch.
                    if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. Each statistic goes on its own line,
                        // joined with the platform line separator.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so dialog 2 hides those three sections
                    // for this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Showing dialog 2 triggers onPrepareDialog, which copies the fields set above
                    // into its views.
                    showDialog(2);

                    hasNewTrackInfoHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Dialog 2 is the track-info dialog built around an inflated layout. Dialog 3 is the
     * indeterminate progress dialog shown while a fetch runs. Any other id is handed to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id) {

            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // OK and cancel both clear the flag, so a recreation after closing
                                // does not reopen the dialog.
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
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the row.
                        // removeDialog makes the next showDialog(3) build a fresh dialog.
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
     * For dialog 2, each section is filled from the saved fields and hidden when its field is
     * empty. For dialog 3, the fetch for pendingTrack starts here, so every showDialog(3) starts a
     * new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together, so an empty field leaves
                // no stray heading. The album, year, shoutcast and description sections below
                // follow the same pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done.

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is applied in a posted runnable, because the text has only
                        // just been set and the view has not been laid out yet.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, not when it
                                    // is posted.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A null pendingTrack means there is nothing to fetch, and the progress dialog is
            // removed in the else branch.
            final AudioItem currentTrack = pendingTrack;
            if(currentTrack != null) {
                // Live streams take the metadata path, while files are read for their tags.
                if(currentTrack.type.isLiveStream()) {

                    // A URI different from lastTrackInfoHtml fetches stream metadata, while a URI
                    // equal to it shows only the title.
                    if(hasNewTrackInfoHtml(currentTrack.uri)) {

                        pendingTrack = currentTrack;

                        MetadataTask task = new MetadataTask(new Audio57239_TrackInfoItemCallback(this, currentTrack));
                        pendingTask = task;
                        task.execute(new String[] { currentTrack.uri });
                    } else {
                        // The title-only result is posted instead of shown directly, so the
                        // progress dialog finishes preparing first.
                        uiHandler.post(new Audio57239_TrackInfoTitleOnlyRunnable(this, currentTrack));
                    }
                } else {

                    pendingTrack = currentTrack;

                    MetadataCallback callback = new Audio57239_TrackInfoMetadataCallback(this, currentTrack);

                    // An asset is opened through the asset manager and its descriptor read in the
                    // background, while any other URI goes to the local task.
                    if(currentTrack.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path;
                            String trackPath = currentTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed. For example, folder "tracks" and uri
                            // "a.mp3" open "tracks/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + trackPath;
                            } else {
                                path = trackPath;
                            }
                            // openFd throws IOException for a missing asset, and also for a
                            // compressed one, since only uncompressed assets can be opened as a
                            // file descriptor.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the pending fetch is cleared and an error runnable is
                            // posted, so the progress dialog does not stay up.
                            pendingTask = null;
                            pendingTrack = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Audio57239_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {

                        // Non-asset tracks pass their URI to the local task.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { currentTrack.uri });
                    }
                }
            } else {

                // Removing dialog 3 is posted, so it happens after this prepare call returns.
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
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

        // Delegates to the shared static checker with this activity and the "material" argument.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only an expandable playlist is acted on here. The manager's last status decides: EXPANDED
     * expands again, SAVED reloads with a 24-hour max age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {

            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio57239_PlaylistManager.readStatus(this);
            // The return keeps a re-expansion from also triggering a load.
            if(status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {

                // 86400000 ms is 24 hours.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Views and listeners are set up first, then saved state is restored and the auto-play choice
     * made. After that the playlist is requested from the manager, or built directly from
     * resources when there is nothing to expand. Volume keys, ad, rotation and theme colours come
     * last. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57239_activity_title);

        // The music controls come from a ViewStub that is inflated here, so views such as the play
        // button exist only after this point.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            // The stub is replaced by the inflated layout, so later lookups of this id find the
            // layout's own root.
            View inflated = musicControlsStub.inflate();
            if(inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        View stopButton = findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required by the layout. The layout manager kept here is also what
        // saveListPosition and restoreListPosition use.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default title is looked up only when it is still -1, so a value set elsewhere is
        // kept.
        if(defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        // True when track info was open or being fetched before recreation. That forces a load
        // with max age 0 below.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A row saved under "GettingTrackInfo" means a fetch was in flight when the old
            // instance went away.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }

            // Both refresh flags are restored, so that onCreateOptionsMenu can rebuild the refresh
            // action and its expanded view.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            // The "AutoPlayTrack" extra is read only on a fresh start, so a rotation does not play
            // the track again.
            pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch plays from the start unless it came from a notification. For example, a
        // launch with "fromNotification" true leaves autoPlayOnStart false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, its broadcast will deliver the list, so nothing is
        // requested again.
        if(!Audio57239_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57239_track_types, R.array.Audio57239_track_files);
            if(playlistExpandable) {
                refreshPending = true;

                // 86400000 ms (24 hours) is the normal max age, and 0 is used when track info was
                // showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {

                // Nothing to expand, so build the playlist directly from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio57239/playlist_0";
                // When there is nothing to expand, the list is built from the same four resource
                // arrays that expandPlaylist sends, but synchronously, and shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio57239_track_files,
                        R.array.Audio57239_track_titles,
                        R.array.Audio57239_track_descriptions,
                        R.array.Audio57239_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // The list exists before any service connects, so refreshList only keeps the
                // auto-play flags for onServiceConnected.
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // After recreation, playlistExpandable and refreshPending were already restored from
            // the bundle, so they are recomputed only on a fresh start.
            if(savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio57239_track_types, R.array.Audio57239_track_files);
            }

            // A manager that is expanding shows the refresh progress again, and its EXPANDED or
            // ERROR broadcast will hide it.
            if(Audio57239_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar accent yet, so colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Created with the activity on the main thread, so runnables posted from worker callbacks run
     * there.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending fetch row, the track-info fields and the live scroll offset of an open
     * info dialog. It also saves the refresh flags and the title text that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is pending, so a missing key tells onCreate that none was.
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog is showing. Otherwise no
        // offset is written, and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The fields are saved even when the dialog is closed, so a later showDialog(2) after
        // recreation still has content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The flag is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved whenever the activity leaves the foreground, so that
        // refreshList can restore it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Binds the playback service unless a bind is already bound or in flight, binds the cache
     * service, and registers the three receivers. Each receiver is registered only while its field
     * is null, so a repeated onStart does not register twice. The controls are then drawn from
     * whatever service state is known.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a second onStart before the connection
        // arrives does not bind twice.
        if(!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev378700.app447192.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app447192.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound again only after onStop or a disconnect has cleared
        // cacheBound.
        if(!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // State, position, text, track and error broadcasts from the playback service all arrive
        // at one receiver.
        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev378700.app447192.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev378700.app447192.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev378700.app447192.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev378700.app447192.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev378700.app447192.broadcast.ERROR");

            // IntentFilter matching requires every category on the intent to be in the filter.
            // Adding DEFAULT lets broadcasts that carry that category match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(setRingtoneReceiver == null) {

            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev378700.app447192.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if(playlistManagerReceiver == null) {

            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the service connects, this shows the idle controls. onServiceConnected redraws
        // them afterwards.
        refreshPlaybackUi();

    }

    /**
     * Saves the playlist when possible and cancels the cache sync. It then unbinds both services,
     * unregisters the three receivers and forgets the cached views, so everything is set up again
     * in the next onStart.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The save is skipped while the manager is busy, so it does not clash with a load or
        // expansion in progress.
        if(playlistExpandable) {
            if(!Audio57239_PlaylistManager.isBusy(this)) {
                savePlaylistState();
            }
        }

        // The sync task is cancelled before the cache service is unbound, since the task calls
        // into that service.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Tested with serviceBinding, so a bind that was asked for but has not connected yet is
        // also undone.
        if (serviceBinding) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound only when it is bound, and the flag is cleared so onStart
        // binds it again.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {

            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped, so that setTitleText and refreshPlaybackUi look
        // them up again after the next onStart.
        titleView = null;

        seekBar = null;

        // Also clears progressPending, so a recreated menu does not show the refresh action's
        // expanded view for a request from before the stop.
        hideRefreshAction();

    }

    /**
     * Cancels any track-info fetch, drops the row and the service reference, and stops the blinker
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {

        // Cancel track info task

        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // The row is cleared even when no task was running.
        pendingTrack = null;

        audioService = null;
        // The blinker's repeating tick would outlive the activity.
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Copies the service's position into the seek bar and time text. It reposts itself every
     * second only while the service is playing, so polling ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown. setProgress(-1) is clamped by the seek bar
                    // to its minimum, and the text shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The check happens after the update, so the last position before a pause is
                    // still shown.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One static checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // endregion

    // region UI setup & initialization

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up on first use. Before the music controls exist, the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String durationText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * statusText is set before the view lookup, so the text is remembered even when the view is
     * missing.
     */
    private void setTitleText(String title) {

        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * primaryColor comes from the toolbar accent, or from the toolbar theme's text colour when the
     * accent is -1. tintColorValue is the theme's secondary text colour derived from it, or
     * primaryColor itself when there is no toolbar theme. The primary colour goes on the transport
     * buttons, title and times, and the tint on the shuffle and repeat indicators.
     */
    private void applyThemeColors(int toolbarAccent) {

        // With an accent of -1 and no toolbar theme, primaryColor keeps its previous value.
        if(toolbarAccent == -1) {

            // No accent from the toolbar swatch, so take the color from the toolbar theme.

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarAccent;
        }

        // The tint starts as primaryColor, so indicators match the buttons when there is no
        // toolbar theme to dim them.
        tintColorValue = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            tintColorValue = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class. A missing "listIndex" scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            int firstItemIndex;
            // Only the first completely visible row is saved. NO_POSITION, which is returned for
            // an empty list or when no row fits fully on screen, becomes 0.
            firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    // The player state name and current index are saved next to the scroll
                    // position.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each of these flags gates a menu entry: the share action and the ringtone, notification,
     * alarm and share items of the context menu. onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Replaced in onStart from the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Protected, so the background task and subclasses can reach the list and its layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * onServiceConnected for the cache creates this task and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * doInBackground runs on a worker thread and walks the activity's playlist. It corrects each
     * row's cache entry against the files on disk, queues pending downloads, and marks the playing
     * row with the player's state. onPostExecute then redraws the list on the main thread if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio57239 activity;

        /**
         * Returns a Boolean that is true when any cache entry was changed. Without a playlist or
         * cache service nothing is checked, and false comes back.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            // A cache service disconnected before the task starts leaves nothing to reconcile.
            if(activity.playlist != null && activity.audioCacheService != null) {
                // A cached copy counts as available only on Wi-Fi and when its file exists, so off
                // Wi-Fi every cached flag in the list is cleared.
                boolean allowStreaming = NetworkState.isWifiConnected();
                // Queued downloads start on any connection, Wi-Fi or not.
                boolean allowDownloading = NetworkState.isConnected();

                if(activity.audioService != null) {

                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service is not playing, AudioItem.empty() is used as the
                    // current track. isCurrentList is also false then, so no row gets the player's
                    // state.
                    AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++) {
                        if(isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {

                            String trackKey = audioItem.uri;
                            // Matches by item identity rather than by index, so a reordered list
                            // still finds the playing row.
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            // First, check whether pinned or downloaded items are still available.

                            if(activity.audioCacheService.hasItem(trackKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
                                // A cached entry whose file is missing, or that is checked off
                                // Wi-Fi, loses its cached flag.
                                if(cacheItem.cached) {
                                    boolean available = allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!available) {
                                        activity.audioCacheService.setItemFlag(trackKey, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes flagged as cached when its file
                                    // is available, and is reset to NONE otherwise. changed is set
                                    // in either case.
                                    boolean available = allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(available) {
                                        activity.audioCacheService.setItemFlag(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                // cacheItem.state is read from the entry fetched above, so a state
                                // set earlier in this loop pass is not seen here.
                                if(allowDownloading && trackState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if(trackState == CacheItem.CacheState.PLAYING ||
                                        trackState == CacheItem.CacheState.STREAMING) {

                                    // A track marked as playing that isn't the current one is stopped.

                                    if(!isCurrentList || !isCurrentTrack) {

                                        // A row still marked PLAYING or STREAMING that is not the
                                        // player's current track is set to STOPPED.
                                        activity.audioCacheService.setItemState(trackKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the player.

                            if(isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                // For the current row, playing maps to STREAMING or PLAYING
                                // depending on the source and paused maps to PAUSED. Any other
                                // player state skips the write.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // continue skips the write and the changed flag for a stopped
                                    // or preparing player.
                                    continue;
                                }
                                activity.audioCacheService.setItemState(trackKey, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // With no playback service, only file availability is checked. Queued and
                    // playing entries are left for a pass that has the service.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++) {
                        if(isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {

                            String trackKey = audioItem.uri;

                            // Check whether pinned or downloaded items are still available.

                            if(activity.audioCacheService.hasItem(trackKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
                                if(cacheItem.cached) {
                                    boolean available = allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(!available) {
                                        activity.audioCacheService.setItemFlag(trackKey, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if(available) {
                                        activity.audioCacheService.setItemFlag(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // true here makes onPostExecute redraw the rows.
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground. It redraws the list only when an entry
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {

            boolean changed = (Boolean)result;

            // A task cancelled by onStop skips the redraw.
            if(!isCancelled()) {
                if(changed) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null)  {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    // endregion
}
