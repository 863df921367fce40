package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio57240 screen as a user reaches it from the home screen: its track list and the track
 * info of its long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57240Test {

    private static final String FILE = "http://127.0.0.1:8765/files/tone.wav";
    private static final String SAVED = "Audio57240_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.startMediaServer();
        // The packaged chime is read from its file descriptor, known here by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio57240/chime.wav")) {
            DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harbour Lights");
            ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coastal Radio");
            ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        }
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Slow Signals");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Train");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
    }

    // Runs the started services, the manager's work to its end (a load may go on to an expand)
    // and the main looper.
    private void run() throws Exception {
        for (int i = 0; i < 3; i++) {
            host.run();
            Looper worker = ReflectionHelpers.getField(host.service(Audio57240_PlaylistManager.class), "mServiceLooper");
            shadowOf(worker).idle();
        }
        host.run();
    }

    // Home lists the screen under its title; a tap opens it.
    private Audio57240 openFromHome() throws Exception {
        Home home = Robolectric.setupActivity(Home.class);
        ListView screens = (ListView) home.findViewById(R.id.screens);
        String title = app.getString(R.string.Audio57240_activity_title);
        int row = 0;
        while (!title.equals(screens.getAdapter().getItem(row).toString())) {
            row++;
        }
        shadowOf(screens).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Audio57240 screen = Robolectric.buildActivity(Audio57240.class, intent).setup().get();
        run();
        return screen;
    }

    // A list saved earlier by the screen's manager: the given tracks, all packaged chimes.
    private void save(String... titles) throws Exception {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i].startsWith("Lost") ? "gone.wav" : "chime.wav";
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistExpander(Audio57240.class.getName(), "Audio57240/playlist_1")
                .expand(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, SAVED);
    }

    private RecyclerView list(Audio57240 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void assertRows(Audio57240 screen, String... titles) {
        RecyclerView list = list(screen);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    // Long press on a row opens its menu.
    private AlertDialog longPress(Audio57240 screen, int row) {
        list(screen).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        return menu;
    }

    // Chooses "Track info" in the menu and waits for the fetch; returns the info sheet, if any.
    private Dialog chooseTrackInfo(Audio57240 screen, AlertDialog menu) throws Exception {
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        TrackInfoTask task = screen.infoTask;
        if (task != null) {
            task.get();
        }
        host.run();
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet.isShowing() && sheet.findViewById(R.id.title_text) != null ? sheet : null;
    }

    private static String text(Dialog sheet, int id) {
        TextView view = (TextView) sheet.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listIsExpandedFromItsArraysAndSaved() throws Exception {
        Audio57240 screen = openFromHome();

        assertRows(screen, "Chime", "Evening Song", "Live Radio");
        assertTrue(app.getFileStreamPath(SAVED).exists());
        assertEquals(PlaylistStatus.SAVED, Audio57240_PlaylistManager.readStatus(app));
    }

    @Test
    public void savedListIsLoadedAndRefreshExpandsItAgain() throws Exception {
        save("Saved Chime");
        Audio57240 screen = openFromHome();
        assertRows(screen, "Saved Chime");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertRows(screen, "Chime", "Evening Song", "Live Radio");
    }

    @Test
    public void liveStreamShowsItsStreamStatus() throws Exception {
        Audio57240 screen = openFromHome();
        Dialog sheet = chooseTrackInfo(screen, longPress(screen, 2));

        String separator = System.getProperty("line.separator");
        assertTrue(text(sheet, R.id.title_text).startsWith("Live Radio" + separator + separator));
        assertTrue(text(sheet, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(text(sheet, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertNull(text(sheet, R.id.artist_text));
        assertEquals("The media server's live stream.", text(sheet, R.id.description_text));
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        Audio57240 screen = openFromHome();
        String[][] shown = {{"Chime", "Harbour Lights", "Coastal Radio", "2011"},
                {"Evening Song", "The Slow Signals", "Night Train", "1998"}};

        for (int row = 0; row < shown.length; row++) {
            Dialog sheet = chooseTrackInfo(screen, longPress(screen, row));
            assertEquals(shown[row][0], text(sheet, R.id.title_text));
            assertEquals(shown[row][1], text(sheet, R.id.artist_text));
            assertEquals(shown[row][2], text(sheet, R.id.album_text));
            assertEquals(shown[row][3], text(sheet, R.id.year_text));
            assertNull(text(sheet, R.id.shoutcast_text));
        }
    }

    @Test
    public void fileThatCannotBeOpenedShowsItsTitleOnly() throws Exception {
        save("Lost Chime");
        Audio57240 screen = openFromHome();
        Dialog sheet = chooseTrackInfo(screen, longPress(screen, 0));

        assertEquals("Lost Chime", text(sheet, R.id.title_text));
        assertNull(text(sheet, R.id.artist_text));
        assertNull(text(sheet, R.id.year_text));
        assertEquals("Lost Chime", text(sheet, R.id.description_text));
    }

    @Test
    public void trackNoLongerInTheListCannotBeFetched() throws Exception {
        // The menu is open on the fourth row when Refresh leaves three.
        save("Chime", "Evening Song", "Live Radio", "Old Chime");
        Audio57240 screen = openFromHome();
        AlertDialog menu = longPress(screen, 3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertRows(screen, "Chime", "Evening Song", "Live Radio");

        assertNull(chooseTrackInfo(screen, menu));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
