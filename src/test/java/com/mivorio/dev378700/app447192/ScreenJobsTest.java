package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio screens (notes/jobs.md J1-J22), run for each screen as a user reaches
 * them: from the home screen, with the app's services run by AppHost. The screens share their
 * ids, menus and intents; what differs on a screen is a flag of its Screen row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    private static final String P = "com.mivorio.dev378700.app447192.";

    /** A screen under test: its class's simple name, and what differs on it. */
    static final class Screen {
        final String name;

        Screen(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { new Screen("Audio57239") },
        });
    }

    private final Screen screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void startServer() throws Exception {
        AppHost.startMediaServer();
        host = new AppHost();
        // Every track the screens play is a 5 s track to the (shadowed) player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    // --- the user's steps ---

    private int res(String suffix, String type) {
        return app.getResources().getIdentifier(screen.name + suffix, type, app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(res("_track_" + kind, "array"));
    }

    /** Taps the screen on the home screen, as the user does, and returns the intent Home sends. */
    private Intent fromHome() {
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

    /** Starts the screen with this intent, its service bindings answered, and lets it settle. */
    private Activity open(Intent intent) throws Exception {
        host.bind(new Intent(P + "audio.action.START").setClassName(app, P + "AudioService"));
        host.bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Class.forName(P + screen.name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(int position) {
        View row = list().getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private MenuItem optionsItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String playlistStatus() {
        return app.getSharedPreferences(P + screen.name + ".PlaylistManager", 0).getString("STATUS", "");
    }

    private void assertListShown() {
        String[] titles = array("titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
    }

    // --- J1, J2, J3: the track list ---

    /** Marks the second title in the saved list file, so that a list loaded from it shows. */
    private String markSavedList(String title) throws Exception {
        File saved = new File(app.getFilesDir(), screen.name + "_playlist.json");
        String mark = " (saved)";
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(json.contains(title));
        Files.write(saved.toPath(), json.replace(title, title + mark).getBytes("UTF-8"));
        return title + mark;
    }

    @Test
    public void listIsExpandedFromItsArraysSavedOnStopAndLoadedAgain() throws Exception {
        open(fromHome());
        assertListShown();
        assertEquals("SAVED", playlistStatus());

        controller.pause().stop();
        host.run();
        assertEquals("SAVED", playlistStatus());
        String saved = markSavedList(array("titles")[1]);
        controller.restart().start().resume();
        host.run();
        assertEquals(saved, rowTitle(1));

        // A new start loads the saved list too.
        controller.pause().stop().destroy();
        host.run();
        saved = markSavedList(saved);
        open(fromHome());
        assertEquals(saved, rowTitle(1));
    }

    @Test
    public void refreshExpandsTheListAgainFromItsArrays() throws Exception {
        open(fromHome());
        controller.pause().stop().destroy();
        host.run();
        String saved = markSavedList(array("titles")[1]);
        open(fromHome());
        assertEquals(saved, rowTitle(1));

        MenuItem refresh = optionsItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertListShown();
        assertEquals("SAVED", playlistStatus());
    }
}
