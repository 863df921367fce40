/*
 * Runs every test once for each Screen row from screens(), finding each screen's class,
 * preferences and resources by prefixing its simple name. Before each test the media server
 * starts, a new AppHost is made, and a DataSource transform is set; @After removes the transform.
 * Each test opens the screen from Home's list and moves the app's work forward with host.run(), or
 * with runUntil until a condition holds. The tests then compare the rows, the manager's STATUS
 * preference and the info dialog's fields with the screen's string arrays. saveList writes a
 * playlist file first, so that the manager loads that file.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the track-info screens as a user reaches them from the home screen:
 * the track list (loaded by the screen's manager, else expanded from its arrays and saved),
 * Refresh, and a track's info through the screen's TrackInfo helpers. AppHost runs the manager and the media
 * server stand-in. What differs on a screen is kept in its Screen row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class TrackInfoScreensTest {

    /**
     * Joined with a screen's name, this gives the activity class (P + name), the manager class (+
     * "_PlaylistManager") and the preferences file (+ ".PlaylistManager").
     */
    private static final String P = "com.mivorio.dev378700.app447192.";

    /**
     * A screen under test: its class's simple name, its playlist's key, whether its info shows the
     * genre where the year goes, and whether its last section shows the track's address where the
     * description goes.
     */
    static final class Screen {
        final String name;
        final String playlistKey;
        final boolean genre;
        final boolean address;

        Screen(String name, String playlistKey, boolean genre, boolean address) {
            this.name = name;
            this.playlistKey = playlistKey;
            this.genre = genre;
            this.address = address;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * "{0}" uses Screen.toString, so each run is reported under the screen's simple name, such as
     * Audio57246.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The four rows cover each combination of the genre and address flags exactly once.
        return Arrays.asList(new Object[][] {
                { new Screen("Audio57240", "Audio57240/playlist_1", false, false) },
                { new Screen("Audio57246", "Audio57246/playlist_7", false, true) },
                { new Screen("Audio57247", "Audio57247/playlist_8", true, false) },
                { new Screen("Audio57248", "Audio57248/playlist_9", true, true) },
        });
    }

    private final Screen screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoScreensTest(Screen screen) {
        this.screen = screen;
    }

    @Before
    public void startServer() throws Exception {
        AppHost.startMediaServer();
        host = new AppHost();
        // Maps an asset's file descriptor to "asset@" plus its offset. Two descriptors opened on
        // the same asset then give equal DataSource keys, so metadata added under one is found
        // when the screen's retriever opens the other.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void resetDataSource() {
        // Removes the transform so that it cannot reach tests run later in the same JVM.
        DataSource.reset();
    }

    private int res(String suffix, String type) {
        // For example, suffix "_activity_title" with type "string" on Audio57240 looks up
        // Audio57240_activity_title. A name with no resource gives 0.
        return app.getResources().getIdentifier(screen.name + suffix, type, app.getPackageName());
    }

    private String[] array(String kind) {
        // For example, array("files") on Audio57248 reads Audio57248_track_files.
        return app.getResources().getStringArray(res("_track_" + kind, "array"));
    }

    /** Taps the screen on the home screen and starts it with the intent Home sends. */
    private void openFromHome() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        // Clicks each list row whose text equals the screen's title. If no row matches, no
        // activity is started, and the class-name check below fails.
        for (int i = 0; i < screens.getCount(); i++) {
            if (app.getString(res("_activity_title", "string")).equals(screens.getItemAtPosition(i).toString())) {
                shadowOf(screens).performItemClick(i);
            }
        }
        // Robolectric only records the activity that Home starts. The screen is built here with
        // that same intent, so it gets Home's extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + screen.name, intent.getComponent().getClassName());
        // setup() takes the screen to resumed and visible. The controller is kept so that tests
        // can later pause, destroy or recreate the screen.
        controller = Robolectric.buildActivity(Class.forName(P + screen.name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Treats the list as loaded once the adapter is set and STATUS is SAVED (the arrays were
        // expanded and saved) or FRESH (a saved file was loaded), as the tests below show.
        runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && playlistStatus().matches("SAVED|FRESH"));
    }

    /** Runs the app's services and main looper until the condition holds (ten rounds at most). */
    private void runUntil(Callable<Boolean> done) throws Exception {
        host.run();
        // The condition is first checked after one run, so there are at most eleven runs. If it
        // never holds, the method returns quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 10 && !done.call(); i++) {
            host.run();
        }
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Robolectric gives the RecyclerView no layout pass of its own. Until it is measured and
        // laid out at a fixed 480 by 800, findViewByPosition finds no row views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The view's text, null while it is hidden. */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Any visibility other than VISIBLE gives null, so an expected null means the section is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String playlistStatus() {
        // Returns "" before any status is stored, which never matches SAVED or FRESH in
        // openFromHome.
        return app.getSharedPreferences(P + screen.name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "");
    }

    private void assertRows(String[] titles, String[] descriptions) {
        // Checks the count first, because the loop below only looks at titles.length rows and
        // would miss extra ones.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), android.R.id.text1));
            assertEquals(descriptions[i], text(row(i), android.R.id.text2));
        }
    }

    private void assertListShown() {
        // Pins the arrays to three known titles. Other tests rely on row 1 being "Evening Song"
        // and row 2 being "Live Radio".
        assertEquals(Arrays.asList("Chime", "Evening Song", "Live Radio"), Arrays.asList(array("titles")));
        assertRows(array("titles"), array("descriptions"));
    }

    /** Long-presses the row and returns its context menu, which has "Track info" alone. */
    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A menu holding anything besides "Track info" fails here.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        return menu;
    }

    /** Picks "Track info" in the menu and returns the dialog shown then. */
    private Dialog trackInfo(AlertDialog menu) throws Exception {
        shadowOf(menu).clickOnItem(0);
        // Runs the host so that the fetch can finish and its dialog becomes the latest one.
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /** The track's last section: its address on an address screen, else its description. */
    private String about(String description, String uri) {
        // For example, Audio57246 (address true) expects the file's address, and Audio57240
        // expects the description.
        return screen.address ? uri : description;
    }

    /** The info shown; the year's place shows the genre on a genre screen. Null for a hidden section. */
    private void assertInfo(Dialog dialog, String title, String artist, String album, String yearOrGenre, String description) {
        View view = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(view, R.id.title_text));
        assertEquals(artist, text(view, R.id.artist_text));
        assertEquals(album, text(view, R.id.album_text));
        assertEquals(yearOrGenre, text(view, R.id.year_text));
        // On a genre screen the heading must read "Genre" when the field shows, and be hidden when
        // the field is hidden. Other screens do not check the heading.
        if (screen.genre) {
            assertEquals(yearOrGenre == null ? null : "Genre", text(view, R.id.year_heading));
        }
        // The stream status is hidden on every track this helper checks; the live stream is
        // checked on its own elsewhere.
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals(description, text(view, R.id.description_text));
    }

    /** Saves a list for the screen's manager to load, as the screen had saved it. */
    private void saveList(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // Builds the list under the manager name (P + screen) and the screen's playlist key, then
        // writes it to <screen>_playlist.json for the manager to find.
        Playlist saved = new Playlist.PlaylistExpander(P + screen.name, screen.playlistKey)
                .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(app, screen.name + "_playlist.json");
    }

    @Test
    public void listIsExpandedFromItsArraysAndSavedThenLoaded() throws Exception {
        openFromHome();
        assertListShown();
        // The status is read two ways: from the preference, and through the manager's static
        // readStatus. The manager class differs per screen, so it is looked up by name and invoked
        // with a null target.
        assertEquals("SAVED", playlistStatus());
        assertEquals(PlaylistStatus.SAVED, Class.forName(P + screen.name + "_PlaylistManager")
                .getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app));
        assertTrue(new File(app.getFilesDir(), screen.name + "_playlist.json").exists());

        // After the screen is destroyed and opened again, the file saved by the first open is
        // loaded, so STATUS becomes FRESH.
        controller.pause().stop().destroy();
        openFromHome();
        assertEquals("FRESH", playlistStatus());
        assertListShown();
    }

    @Test
    public void savedListIsLoadedAndRefreshExpandsItAgain() throws Exception {
        // The one-track list differs from the arrays, so the rows prove it came from the file.
        saveList(new String[] {"chime.wav"}, new String[] {"Saved Chime"}, new String[] {"Saved earlier."}, new String[] {"asset"});
        openFromHome();
        assertRows(new String[] {"Saved Chime"}, new String[] {"Saved earlier."});
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // Refresh expands its action view at once. runUntil then waits until the view collapses
        // and STATUS is SAVED again, and the rows show the arrays' three tracks.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runUntil(() -> !refresh.isActionViewExpanded() && "SAVED".equals(playlistStatus()));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("SAVED", playlistStatus());
        assertListShown();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStreamStatus() throws Exception {
        openFromHome();
        // Row 2 is "Live Radio", as pinned by assertListShown.
        View view = trackInfo(longPress(2)).getWindow().getDecorView();

        String title = text(view, R.id.title_text);
        // Only checks that some text follows the title and the blank line.
        assertTrue(title, title.startsWith("Live Radio\n\n") && title.length() > "Live Radio\n\n".length());
        String status = text(view, R.id.shoutcast_text);
        // The status must begin with the online line and a listener count, and end with the
        // bitrate string formatted with 128.
        assertTrue(status, status.startsWith("Online\nListeners: ") && status.startsWith(app.getString(R.string.metadata_status_online))
                && status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertNull(text(view, R.id.artist_text));
        // Entry 2 of the files array is the stream's address.
        assertEquals(about("The media server's live stream.", array("files")[2]), text(view, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        // Opens the packaged asset only to build the same offset-based key that the screen's
        // retriever will get. The descriptor is closed once the key exists.
        AssetFileDescriptor asset = app.getAssets().openFd(screen.name + "/chime.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        // Metadata for the remote track is keyed by its address string.
        String remote = array("files")[1];
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        // Row 0 holds the asset's tags and row 1 the remote track's, with columns in the order of
        // keys.
        String[][] tags = {{"Harbour Lights", "Coastal Radio", "2011", "Ambient"}, {"The Slow Signals", "Night Train", "1998", "Jazz"}};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(assetSource, keys[i], tags[0][i]);
            ShadowMediaMetadataRetriever.addMetadata(remote, keys[i], tags[1][i]);
        }
        openFromHome();

        // Column 3 (genre) on genre screens, else column 2 (year). For example, Chime expects
        // "Ambient" on Audio57247 and "2011" on Audio57240.
        int shown = screen.genre ? 3 : 2;
        assertInfo(trackInfo(longPress(0)), "Chime", "Harbour Lights", "Coastal Radio", tags[0][shown], about("A short chime packaged with the app.", "chime.wav"));
        assertInfo(trackInfo(longPress(1)), "Evening Song", "The Slow Signals", "Night Train", tags[1][shown], about("A song downloaded from the media server.", remote));
    }

    @Test
    public void trackInfoIsKeptAcrossARotationWhileFetchedAndWhileShown() throws Exception {
        // Only the artist is added, so album and year are expected hidden.
        ShadowMediaMetadataRetriever.addMetadata(array("files")[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Slow Signals");
        openFromHome();
        shadowOf(longPress(1)).clickOnItem(0);
        // Before the host runs, picking the item shows only the ProgressDialog, so the fetch is
        // still pending at the first rotation.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The first rotation comes while the info is fetched, the second while its sheet is shown.
        for (int i = 0; i < 2; i++) {
            // recreate() builds a new activity from the saved state, so activity must be read
            // again. ShadowManagedDialogs lets Activity save and restore its managed dialogs
            // across this.
            controller.recreate();
            activity = controller.get();
            host.run();
            assertInfo(ShadowDialog.getLatestDialog(), "Evening Song", "The Slow Signals", null, null,
                    about("A song downloaded from the media server.", array("files")[1]));
        }

        // Rotated while the asset is read, before its list is loaded again, the screen shows its title alone, as for
        // an asset it cannot open.
        ShadowDialog.getLatestDialog().dismiss();
        // Asks for row 0's info and rotates before the host runs. Only the title is then checked.
        shadowOf(longPress(0)).clickOnItem(0);
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleOnly() throws Exception {
        saveList(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Not packaged."}, new String[] {"asset"});
        openFromHome();
        // FRESH shows the saved file was loaded, so the list holds missing.wav, which has no
        // packaged asset.
        assertEquals("FRESH", playlistStatus());

        // Every section except the title and the last one is hidden.
        assertInfo(trackInfo(longPress(0)), "Missing", null, null, null, about("Not packaged.", "missing.wav"));
    }

    @Test
    public void trackInfoOfAnItemNoLongerInTheListEndsInTheFailureToast() throws Exception {
        // The menu is open on the saved list's fourth track when Refresh brings the list back to the three of the arrays.
        saveList(new String[] {"chime.wav", "a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C", "D"},
                new String[] {"", "", "", ""}, new String[] {"asset", "asset", "asset", "asset"});
        openFromHome();
        // Opens the menu on position 3, the fourth row, which Refresh will remove.
        AlertDialog menu = longPress(3);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh rebuilds the list from the arrays, leaving three rows.
        runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);
        assertListShown();

        Dialog shown = trackInfo(menu);
        // Passes if no dialog is showing, or if the dialog showing has no info title view.
        assertFalse(shown.isShowing() && shown.findViewById(R.id.title_text) != null);
        // The failure shows up as the latest toast, holding the unable_to_get_track_info text.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
