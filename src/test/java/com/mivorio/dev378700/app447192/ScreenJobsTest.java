/*
 * Walks each listed audio screen through a user's jobs under Robolectric: opening it from Home,
 * showing, saving and reloading its track list, playback controls, shuffle and repeat, sharing,
 * setting sounds, track info, the download cache, the notification and the toolbar. Each test runs
 * once per Screen row, and the helpers find that screen's resources, preferences and broadcasts by
 * its name. AppHost answers the screen's AudioService and AudioCacheService bindings and is run
 * after each user action; runUntil repeats that until a condition holds. start or open must come
 * first, since most helpers use the activity and controller it sets.
 */
package com.mivorio.dev378700.app447192;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the audio screens, run for each screen as a user reaches them: from the home
 * screen, with the app's services run by AppHost. The screens share their ids, menus and
 * intents; what differs on a screen is kept in its Screen row. Each screen's arrays list an asset
 * (row 0), a remote file (row 1) and a live stream (row 2).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ScreenJobsTest {

    /**
     * The package prefix, used to build the screen's class name, its preference file names and its
     * broadcast actions.
     */
    private static final String P = "com.mivorio.dev378700.app447192.";

    /** A screen under test: its class's simple name, and what differs on it. */
    static final class Screen {
        final String name;

        Screen(String name) {
            this.name = name;
        }

        /**
         * The parameter runner names each run with {0}, which is this string, so runs are labelled
         * by screen.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Six screens, each a single-element row holding its Screen.
        return Arrays.asList(new Object[][] {
                { new Screen("Audio57239") },
                { new Screen("Audio57242") },
                { new Screen("Audio57241") },
                { new Screen("Audio57243") },
                { new Screen("Audio57244") },
                { new Screen("Audio57245") },
        });
    }

    private final Screen screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new host for every test, made in startServer.
     */
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    /**
     * Replaced together with controller by start, and after recreate by rotate, because
     * controller.get() then returns the new instance.
     */
    private Activity activity;
    /**
     * Titles and files are indexed like the list rows: titles[i] is the title expected in row i.
     */
    private String[] titles;
    private String[] files;
    /**
     * Counts this screen's PLAYLIST_SAVED broadcasts; markSavedList waits for it to pass an
     * earlier reading.
     */
    private int saves;

    public ScreenJobsTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void startServer() throws Exception {
        AppHost.startMediaServer();
        host = new AppHost();
        titles = array("titles");
        files = array("files");
        // Every track is 5 s long to the (shadowed) player, as a device would find it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // An asset's data source is told by its offset, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The default category is added so that broadcasts carrying it still match the filter.
        IntentFilter saved = new IntentFilter(P + screen.name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves++;
            }
        }, saved);
    }

    @After
    public void closeScreen() {
        // Closes only a screen that a test opened and did not destroy itself; tests that destroy
        // their screen leave controller set but the activity destroyed.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // --- the user's steps ---

    private int res(String suffix, String type) {
        // For example, ("_activity_title", "string") looks up "Audio57239_activity_title"; the
        // result is 0 when the resource is missing.
        return app.getResources().getIdentifier(screen.name + suffix, type, app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(res("_track_" + kind, "array"));
    }

    /** Taps the screen on the home screen and returns the intent Home sends. */
    private Intent fromHome() {
        // Starts Home as the launcher would and clicks each row whose text equals the screen's
        // title. The assertion then requires that the first activity Home started is this screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screens);
        String title = app.getString(res("_activity_title", "string"));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + screen.name, intent.getComponent().getClassName());
        return intent;
    }

    /** The intent the playback notification sends when tapped. */
    private Intent fromNotification() {
        // Reads the saved intent behind the content PendingIntent of the player's last foreground
        // notification, so the player must already have gone to the foreground.
        Intent intent = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        return intent;
    }

    /** Starts the screen with this intent, its two service bindings answered. */
    private void start(Intent intent) throws Exception {
        // Both services are bound on the host before setup() runs the screen through create, start
        // and resume. Class.forName loads the screen's activity class from its simple name.
        host.bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        host.bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Class.forName(P + screen.name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
    }

    /** Starts the screen with this intent and lets it settle: its list shown and saved. */
    private void open(Intent intent) throws Exception {
        start(intent);
        // Settled means the last row is laid out (row 2 for three titles) and the manager's STATUS
        // reads SAVED.
        runUntil(() -> rowTitle(titles.length - 1) != null && "SAVED".equals(playlistStatus()));
    }

    private void rotate() throws Exception {
        // recreate rebuilds the activity from its saved state. Only the list is waited for here,
        // not a new save.
        controller.recreate();
        activity = controller.get();
        runUntil(() -> rowTitle(titles.length - 1) != null);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView creates row views only when laid out, so it is measured and laid out at
        // 480×800 first; without this, findViewByPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The title in this row, null while the list is not shown. */
    private String rowTitle(int position) {
        View row = row(position);
        return row == null ? null : ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(Object view, int id) {
        // A Dialog is searched through its own window; any other argument falls back to the
        // activity's window.
        View root = view instanceof Dialog ? ((Dialog) view).getWindow().getDecorView() : activity.getWindow().getDecorView();
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The click only queues work for the services; host.run lets them handle it before the
        // test checks anything.
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and returns its context menu's group ids. */
    private List<Integer> contextMenu(int position) {
        // The long press must be handled, and it shows an AlertDialog whose list items are the
        // context menu's MenuItems, read here in display order.
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItemAtPosition(i)).getGroupId());
        }
        return groups;
    }

    /** Long-presses a row and picks its context menu entry of this group. */
    private void contextItem(int position, int group) throws Exception {
        // This picks the first entry of the group; a missing group gives -1 and fails with the
        // group in the message.
        int index = contextMenu(position).indexOf(group);
        assertTrue("no group " + group, index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        host.run();
    }

    /** Lets the services run until this holds, as the network may keep them busy for a while. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 30 host rounds, stopping as soon as the condition holds. If it already holds,
        // none run. The final assertion fails the test if 30 rounds were not enough.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The track info dialog, once the fetch has shown it. */
    private Dialog trackInfo() throws Exception {
        // Until the fetch ends, the latest dialog may be the context menu, which has no title_text
        // view, so the loop waits for the info dialog itself.
        runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The track info sheet's title and sections, null for a hidden one. */
    private List<String> sheet(Dialog info) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            // The fields come in a fixed order: title, artist, album, year, shoutcast status,
            // description. Any one not VISIBLE becomes null, so two sheets compare by what they
            // show.
            texts.add(info.findViewById(id).getVisibility() == View.VISIBLE ? text(info, id) : null);
        }
        return texts;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each share is read exactly
        // once.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String playlistStatus() {
        // Defaults to "" so that comparing with "SAVED" works before any status is stored.
        return app.getSharedPreferences(P + screen.name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "");
    }

    private void assertListShown() {
        // The adapter count must equal the number of titles, and each row must show its title in
        // order.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
    }

    private void assertPlaying(int track) {
        // Checks the service and the screen together: the playing item's title, the screen's track
        // title, Pause shown and Play gone.
        assertTrue(player().isPlaying());
        assertEquals(titles[track], player().getCurrentItem().title);
        assertEquals(titles[track], text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    // --- the track list ---

    /** Waits for the list to be saved, then marks a title in the file, to show a list loaded from it. */
    private String markSavedList(int savesBefore, String title) throws Exception {
        // Waits until the save counted after savesBefore has happened, then rewrites the title in
        // the saved JSON. A row showing " (saved)" therefore came from the file, not from the
        // arrays. Passing a returned title in again adds the suffix a second time, as in "x
        // (saved) (saved)".
        runUntil(() -> saves > savesBefore);
        File saved = new File(app.getFilesDir(), screen.name + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(json.contains(title));
        Files.write(saved.toPath(), json.replace(title, title + " (saved)").getBytes("UTF-8"));
        return title + " (saved)";
    }

    @Test
    public void listIsExpandedFromItsArraysSavedOnStopAndLoadedAgain() throws Exception {
        open(fromHome());
        assertListShown();
        assertEquals("SAVED", playlistStatus());

        int savesBefore = saves;
        // Pausing and stopping the screen is what triggers the save that markSavedList waits for.
        controller.pause().stop();
        String saved = markSavedList(savesBefore, titles[1]);
        controller.restart().start().resume();
        // A final copy is needed because saved is reassigned below, and the lambda can only
        // capture a final or effectively final value.
        String loaded = saved;
        runUntil(() -> loaded.equals(rowTitle(1)));

        // A new start loads the saved list too.
        savesBefore = saves;
        // The screen is destroyed, not only stopped, so the next open is a fresh start from Home
        // that must read the file.
        controller.pause().stop().destroy();
        saved = markSavedList(savesBefore, saved);
        open(fromHome());
        assertEquals(saved, rowTitle(1));
    }

    @Test
    public void refreshExpandsTheListAgainFromItsArrays() throws Exception {
        open(fromHome());
        int savesBefore = saves;
        controller.pause().stop().destroy();
        String saved = markSavedList(savesBefore, titles[1]);
        // The saved list has a fourth row, which Refresh takes away.
        File file = new File(app.getFilesDir(), screen.name + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Appends a copy of item 0 to items and index 3 to order, so a three-row list reads back
        // as four rows.
        json.getJSONArray("items").put(json.getJSONArray("items").get(0));
        json.getJSONArray("order").put(3);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        open(fromHome());
        assertEquals(saved, rowTitle(1));
        // Opens row 3's context menu and keeps the dialog, to pick its entry of group 4 after
        // Refresh has removed that row.
        int share = contextMenu(3).indexOf(4);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The menu is clicked directly, without host.run, so the expanded action view can be
        // checked before the services answer.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runUntil(() -> !refresh.isActionViewExpanded() && "SAVED".equals(playlistStatus()));
        assertListShown();
        // Row 3 no longer exists after Refresh, so picking the old menu's entry gives the error
        // toast.
        shadowOf(menu.getListView()).performItemClick(share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
    }

    // --- playback ---

    @Test
    public void tappedTrackPlaysAndTheSeekBarTimesAndTitleFollow() throws Exception {
        open(fromHome());
        // With every track 5000 ms long in the shadowed player, the seek bar max is 5000 and the
        // total time reads 0:05.
        row(1).performClick();
        host.run();
        assertPlaying(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(activity, R.id.time_total));

        // 2100 ms of main-looper time shows as 0:02; a user move to 4000 shows as 0:04 and leaves
        // the track playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(activity, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        assertEquals("0:04", text(activity, R.id.time_current));
        assertTrue(player().isPlaying());
    }

    @Test
    public void transportButtonsPlayPauseStopAndMove() throws Exception {
        open(fromHome());
        // open already leaves track 0 playing, so Next and Previous step from it.
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(0);

        click(R.id.stop);
        // Stop leaves the player neither playing nor paused, resets the current time to 0:00 and
        // shows Play again.
        assertFalse(player().isPlaying() || player().isPaused());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // A track that cannot be opened leaves its error in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[1]), new IOException());
        // Registers the exception for files[1]'s data source, so tapping row 1 fails on open.
        row(1).performClick();
        host.run();
        assertEquals(app.getString(R.string.error_unable_to_play_track), text(activity, R.id.track_title));
    }

    // --- shuffle and repeat ---

    @Test
    public void shuffleAndRepeatModesAreSetFromTheIndicatorsAndTheMenu() throws Exception {
        open(fromHome());
        // The modes are stored under the shared "AudioActivity" preferences, not in a per-screen
        // file.
        SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", ""));

        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), toast());
            // Each tap moves the mode one step: i=0 expects values()[1], i=1 expects values()[2],
            // and i=2 wraps to values()[0]. The loop therefore assumes the mode starts at
            // values()[0].
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            assertEquals(mode.name(), modes.getString("REPEAT_MODE", ""));
            assertEquals(mode, player().getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", ""));
    }

    // --- sharing, current track, the long-press menu ---

    @Test
    public void nowPlayingAndATrackAreSharedAndGoToCurrentTrackSaysSo() throws Exception {
        open(fromHome());
        menu(R.id.share);
        // Track 0 is playing after open, so the toolbar share names titles[0]. Sharing row 1 from
        // its menu adds the file after the title.
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());
        contextItem(1, 4);
        assertEquals(app.getString(R.string.listening_to, titles[1] + " " + files[1]), sharedText());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void longPressMenuOffersTheTracksActions() throws Exception {
        open(fromHome());
        List<Integer> common = Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18);
        // Compared as sets, so order and duplicates are ignored. Row 1 (the remote file) offers
        // four groups more than rows 0 and 2.
        assertEquals(new HashSet<>(common), new HashSet<>(contextMenu(0)));
        List<Integer> download = new ArrayList<>(common);
        download.addAll(Arrays.asList(11, 12, 13, 19));
        assertEquals(new HashSet<>(download), new HashSet<>(contextMenu(1)));
        assertEquals(new HashSet<>(common), new HashSet<>(contextMenu(2)));
    }

    // --- set as ringtone, notification or alarm sound ---

    @Test
    public void soundIsSetThroughTheWriteSettingsAndStorageSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE);
        // The WRITE_SETTINGS app op is refused at first, so the screen must ask and send the user
        // to the system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(fromHome());
        contextItem(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Settings is started for a result. That result is delivered once the app op is allowed,
        // after which the screen asks for storage with request code 1.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        shadowOf(app).grantPermissions(storage);
        // The grant is answered by hand with the same code 1, and the ringtone is then set.
        activity.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, the next two requests complete without asking.
        contextItem(0, 2);
        contextItem(0, 3);
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void soundErrorsAreToldForALiveStreamNoStorageAndAnInvalidItem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(fromHome());
        // External storage is not yet mounted here, so the request ends with the no-storage toast.
        contextItem(0, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), toast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(2, 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), toast());

        // The storage answer comes after a rotation, which forgot the track asked for.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, 3);
        rotate();
        // The answer is sent with code 3, matching the request made for row 0 before the rotation.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), toast());
    }

    @Test
    public void withoutAPlaylistPreviousAndNextSaySo() throws Exception {
        // start does not wait for the list, so Previous and Next each toast; the count of 2 shows
        // both did.
        start(fromHome());
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    // --- track info, and a rotation ---

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndSurvivesARotation() throws Exception {
        open(fromHome());
        contextItem(2, 6);
        Dialog info = trackInfo();
        String title = text(info, R.id.title_text);
        // The song can be set with the live.stream.song system property, and the title must
        // contain it after the row's title.
        String song = System.getProperty("live.stream.song", "Morning Tide - Harbour Lights");
        assertTrue(title, title.startsWith(titles[2]) && title.contains(song));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

        List<String> sheet = sheet(info);

        rotate();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The rotation brings back a new dialog instance showing the same sheet, while the list
        // and playback of track 0 carry on.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(sheet, sheet(restored));
        assertListShown();
        assertPlaying(0);
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(screen.name + "/" + files[0]);
        // The asset's key goes through the descriptor transform set in startServer ("asset@" plus
        // its offset). The screen's own descriptor for the same asset then finds this metadata.
        DataSource[] sources = { DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                DataSource.toDataSource(files[1]) };
        String[] artists = { "Harbour Lights", "The Slow Signals" };
        for (int i = 0; i < 2; i++) {
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_ARTIST, artists[i]);
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
            // Gives "2000" for the asset and "2001" for the remote file.
            ShadowMediaMetadataRetriever.addMetadata(sources[i], MediaMetadataRetriever.METADATA_KEY_YEAR, "200" + i);
        }
        open(fromHome());
        for (int i = 0; i < 2; i++) {
            contextItem(i, 6);
            Dialog info = trackInfo();
            assertEquals(titles[i], text(info, R.id.title_text));
            assertEquals(artists[i], text(info, R.id.artist_text));
            assertEquals("Album " + i, text(info, R.id.album_text));
            assertEquals("200" + i, text(info, R.id.year_text));
            info.dismiss();
        }

        // Rotated while the asset is read, before its list is loaded again, the screen stays with its list and ends the
        // fetch as for an asset it cannot open: its title alone, or the failure toast.
        int trackInfo = contextMenu(0).indexOf(6);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(trackInfo);
        rotate();
        assertListShown();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Either outcome is accepted: an info dialog showing only row 0's title, or the failure
        // toast.
        assertTrue(shown.findViewById(R.id.title_text) != null ? titles[0].equals(text(shown, R.id.title_text))
                : app.getString(R.string.unable_to_get_track_info).equals(toast()));
    }

    // --- the download cache ---

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void trackIsDownloadedThenDeleted() throws Exception {
        open(fromHome());
        contextItem(1, 12);
        // Waits for the cache entry to reach DOWNLOADED, then checks the file at the path the
        // cache reports.
        runUntil(() -> cache().getItem(files[1]).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache().getFilePath(files[1]));
        assertTrue(file.exists());

        contextItem(1, 19);
        // Deleting must remove both the file and the cache entry.
        runUntil(() -> !file.exists());
        assertFalse(cache().isInCache(files[1]));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCachedAndCancelStopsADownload() throws Exception {
        open(fromHome());
        contextItem(1, 11);
        // Waits until the player's current item is the same object as playlist item 1, the one
        // that was downloaded.
        runUntil(() -> player().isPlaying() && player().getCurrentItem() == player().getPlaylist().getItem(1));
        assertTrue(cache().isInCache(files[1]));
        assertPlaying(1);
        click(R.id.stop);
        contextItem(1, 11);
        // The track is cached now, so the same entry plays at once without waiting.
        assertPlaying(1);

        // A slow answer from the media server, to cancel the download while it runs.
        contextItem(1, 19);
        runUntil(() -> !cache().isInCache(files[1]));
        final CountDownLatch release = new CountDownLatch(1);
        // The part of files[1] from "/files/" on, the path the media server serves it under.
        String path = files[1].substring(files[1].indexOf("/files/"));
        AppHost.mediaServer().getHttpServer().createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 8192 bytes but sends only 4096, then waits for the latch (10 s at most), so
            // the download stays in DOWNLOADING until cancelled.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception e) {
                // the downloader went away
            }
        });
        try {
            contextItem(1, 12);
            runUntil(() -> cache().getItem(files[1]).state == CacheItem.CacheState.DOWNLOADING);
            contextItem(1, 13);
            // The latch is released after the cancel, so the handler can finish, and the state is
            // then expected to be CANCELLED with no file left.
            release.countDown();
            runUntil(() -> cache().getItem(files[1]).state == CacheItem.CacheState.CANCELLED);
            assertFalse(new File(cache().getFilePath(files[1])).exists());
        } finally {
            // Removing the context in finally leaves the server's other paths for later tests even
            // when an assertion fails.
            AppHost.mediaServer().getHttpServer().removeContext(path);
        }
    }

    // --- the notification and auto-play ---

    @Test
    public void givenTrackIsAutoPlayedAndTheNotificationReopensTheScreenAsItWas() throws Exception {
        // On a first start the list is saved before a track is chosen; a screen opened from the
        // notification while this one is still open loads that list, and Next still moves on.
        open(fromHome());
        assertPlaying(0);
        click(R.id.pause);
        // The first screen is kept, only paused, so that it can be stopped and destroyed after the
        // second one opened from the notification.
        ActivityController<? extends Activity> first = controller.pause();
        open(fromNotification());
        click(R.id.next);
        assertPlaying(1);
        click(R.id.stop);
        first.stop().destroy();
        controller.pause().stop().destroy();
        // Lets the services handle both screens closing before the next start.
        host.run();

        // AutoPlayTrack 2 makes the screen start with row 2 playing.
        open(fromHome().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        click(R.id.stop);
        rotate();
        // The rotation must not restart a stopped player; Play then resumes track 2.
        assertTrue(player().isStopped());
        click(R.id.play);
        assertPlaying(2);
        controller.pause().stop().destroy();
        host.run();

        // Reopened from the notification after the screen closed, it shows the list and track 2,
        // and Previous moves on to track 1.
        open(fromNotification());
        assertPlaying(2);
        assertListShown();
        click(R.id.prev);
        assertPlaying(1);
    }

    // --- the toolbar colours, Up ---

    @Test
    public void controlsTakeTheToolbarColoursAndUpLeadsHome() throws Exception {
        open(fromHome());
        assertEquals(app.getString(res("_activity_title", "string")),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // The expected colours come from the theme: colorPrimary for the controls' background, and
        // the text colour of the toolbar theme for the icons (SRC_IN) and the track title.
        int toolbarColor = ThemeUtils.getAttrColor(activity, R.attr.colorPrimary);
        int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(activity,
                ThemeUtils.getAttrResourceId(activity, R.attr.toolbar_theme)));
        assertEquals(toolbarColor, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.next)).getColorFilter());
        assertEquals(textColor, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());

        // The Up item must start Home.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
