/*
 * Runs the same tests on each screen's playlist manager IntentService, one parameterised instance
 * per screen, by sending it LOAD and EXPAND intents with the extras the screens use and recording
 * the local broadcasts it answers with. The accessor pair handed to each instance is a pair of
 * static methods on that manager class, so setPlaylist and getPlaylist reach the playlist the
 * manager itself reads and replaces. Each intent must go through start(), which runs it to
 * completion, before the broadcasts and the STATUS preference are checked. assertBroadcasts then
 * empties the recorded list, so each check sees only the broadcasts of the steps since the last
 * one.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers share one protocol: each is driven here through its intents as the
 * screens send them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix across every manager, while action and broadcast names
     * carry the screen name (see prefix()).
     */
    private static final String EXTRA = "com.mivorio.dev378700.app447192.PlaylistManager.extra.";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row follows the constructor's parameter order; Audio57242 and Audio57246 expose
        // their playlist through setLoadedPlaylist/getLoadedPlaylist instead of the Current pair.
        return Arrays.asList(new Object[][] {
                manager("Audio57239", Audio57239_PlaylistManager.class, Audio57239_PlaylistManager::setCurrentPlaylist, Audio57239_PlaylistManager::getCurrentPlaylist),
                manager("Audio57240", Audio57240_PlaylistManager.class, Audio57240_PlaylistManager::setCurrentPlaylist, Audio57240_PlaylistManager::getCurrentPlaylist),
                manager("Audio57241", Audio57241_PlaylistManager.class, Audio57241_PlaylistManager::setCurrentPlaylist, Audio57241_PlaylistManager::getCurrentPlaylist),
                manager("Audio57242", Audio57242_PlaylistManager.class, Audio57242_PlaylistManager::setLoadedPlaylist, Audio57242_PlaylistManager::getLoadedPlaylist),
                manager("Audio57243", Audio57243_PlaylistManager.class, Audio57243_PlaylistManager::setCurrentPlaylist, Audio57243_PlaylistManager::getCurrentPlaylist),
                manager("Audio57244", Audio57244_PlaylistManager.class, Audio57244_PlaylistManager::setCurrentPlaylist, Audio57244_PlaylistManager::getCurrentPlaylist),
                manager("Audio57245", Audio57245_PlaylistManager.class, Audio57245_PlaylistManager::setCurrentPlaylist, Audio57245_PlaylistManager::getCurrentPlaylist),
                manager("Audio57246", Audio57246_PlaylistManager.class, Audio57246_PlaylistManager::setLoadedPlaylist, Audio57246_PlaylistManager::getLoadedPlaylist),
                manager("Audio57247", Audio57247_PlaylistManager.class, Audio57247_PlaylistManager::setCurrentPlaylist, Audio57247_PlaylistManager::getCurrentPlaylist),
                manager("Audio57248", Audio57248_PlaylistManager.class, Audio57248_PlaylistManager::setCurrentPlaylist, Audio57248_PlaylistManager::getCurrentPlaylist),
        });
    }

    /**
     * Packs one parameter row in the order the runner passes it to the constructor.
     */
    private static Object[] manager(String screen, Class<? extends IntentService> type,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        return new Object[] {screen, type, setPlaylist, getPlaylist};
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen() in delivery order, and emptied by
     * assertBroadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * For example "Audio57239_playlist.json": the name sent as FILENAME, and the file the tests
     * age or overwrite through the app's file storage.
     */
    private final String file;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.type = type;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.file = screen + "_playlist.json";
    }

    /**
     * For Audio57239 this gives "com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.", to
     * which actions add "action.LOAD" and broadcasts add "broadcast.PLAYLIST_SAVED".
     */
    private String prefix() {
        return "com.mivorio.dev378700.app447192." + screen + ".PlaylistManager.";
    }

    /**
     * Registers before every test, so no broadcast from the first start() is missed.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is listed there, so the
        // default category must be listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Starts the manager with the intent, as startService would, and waits for its worker.
    private void start(Intent intent) {
        // Flags 0 and start id 1. An IntentService queues the intent on its own worker looper,
        // read here from its private field, and idling that looper runs the queued work
        // synchronously.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Destroying the service quits its worker looper. LocalBroadcastManager delivers through
        // the main looper, so the main looper is idled last for the receiver to see the
        // broadcasts.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the LOAD intent for this screen's file with the given maximum age in milliseconds.
     */
    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(prefix() + "action.LOAD", null, context, type);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Looks up, for example, "Audio57239_track_files"; getIdentifier gives 0 when no such array
     * exists.
     */
    private int array(String kind) {
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    /**
     * Reads STATUS from the manager's per-screen preferences. Enum.valueOf throws on a null name,
     * so the test fails here if the manager never stored a status.
     */
    private PlaylistStatus storedStatus() {
        String name = context.getSharedPreferences("com.mivorio.dev378700.app447192." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
        return PlaylistStatus.valueOf(name);
    }

    // Checks the broadcasts since the last call, by name, and returns the last one.
    private Intent assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        broadcasts.clear();
        return last;
    }

    /**
     * The status must agree in two places: the NOT_LOADED broadcast's STATUS extra and the stored
     * preference.
     */
    private void assertNotLoaded(PlaylistStatus status) {
        Intent notLoaded = assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals(status.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, storedStatus());
    }

    @Test
    public void expandsSavesAndLoadsBackUntilStale() {
        // The seed is an unexpanded playlist with only a name; EXPAND fills it from the screen's
        // four track arrays, and the SAVE flag makes the manager also write the file.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.name = screen + "/playlist_0";
        setPlaylist.accept(seed.build());
        Intent expand = new Intent(prefix() + "action.EXPAND", null, context, type);
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", file);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        start(expand);
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        Playlist expanded = getPlaylist.get();
        // There are three rows, one per array entry: item 0 is an asset and item 2 is a live
        // stream.
        assertEquals(3, expanded.size());
        assertEquals(screen, expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).type.isLiveStream());

        // Clearing the manager's playlist forces the next LOAD to rebuild it from the saved file,
        // so contentEquals compares a file round trip with the expanded list.
        setPlaylist.accept(null);
        start(load(ONE_DAY));
        Intent loaded = assertBroadcasts("PLAYLIST_LOADED");
        // The loaded broadcast's PLAYLIST_ID extra must equal the class name of the application
        // context.
        assertEquals(context.getClass().getName(), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertTrue(getPlaylist.get().contentEquals(expanded));

        // Older than the maximum age it is stale; a maximum age of 0 takes any age.
        context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);
        // The file is now 2 days old against a 1-day maximum.
        start(load(ONE_DAY));
        assertNotLoaded(PlaylistStatus.STALE);
        start(load(0));
        assertBroadcasts("PLAYLIST_LOADED");

        // A playback service waiting to play the second track of this playlist plays it from the
        // expanded playlist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getResources().getStringArray(array("files"))[1]),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player is only created here. Its play intent names the seed's id and track 1, and
        // the manager's EXPAND only runs after that request.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(player.get().getPlayAction(), null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, seed.id);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        player.withIntent(play).startCommand(0, 1);
        start(expand);
        // The check is by identity, so the service must hold the manager's own playlist instance
        // and must be playing it.
        assertTrue(player.get().getPlaylist() == getPlaylist.get() && player.get().isPlaying());
        player.destroy();
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws IOException {
        // No playlist file has been written in this test yet, so the load finds nothing.
        start(load(ONE_DAY));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // A file that holds no playlist ends the load with an error.
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        start(load(ONE_DAY));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
    }
}
