package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The jobs of Audio57247 as a user reaches them from the home screen: its track list (loaded by
 * its manager, else expanded from its arrays and saved), Refresh, and a track's info through the
 * $16-$19 helpers. AppHost runs the manager and the media server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio57247Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Audio57247> controller;
    private Audio57247 activity;

    @Before
    public void startServer() throws Exception {
        AppHost.startMediaServer();
        host = new AppHost();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void resetDataSource() {
        DataSource.reset();
    }

    /** Taps the screen on the home screen and starts it with the intent Home sends. */
    private void openFromHome() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        for (int i = 0; i < screens.getCount(); i++) {
            if (app.getString(R.string.Audio57247_activity_title).equals(screens.getItemAtPosition(i).toString())) {
                shadowOf(screens).performItemClick(i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio57247.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio57247.class, intent).setup();
        activity = controller.get();
        runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && playlistStatus().matches("SAVED|FRESH"));
    }

    /** Runs the app's services and main looper until the condition holds (ten rounds at most). */
    private void runUntil(Callable<Boolean> done) throws Exception {
        host.run();
        for (int i = 0; i < 10 && !done.call(); i++) {
            host.run();
        }
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String playlistStatus() {
        return app.getSharedPreferences("com.mivorio.dev378700.app447192.Audio57247.PlaylistManager", 0).getString("STATUS", "");
    }

    private void assertListShown() {
        String[] titles = array(R.array.Audio57247_track_titles);
        String[] descriptions = array(R.array.Audio57247_track_descriptions);
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), android.R.id.text1));
            assertEquals(descriptions[i], text(row(i), android.R.id.text2));
        }
    }

    /** Long-presses the row, picks "Track info" in its context menu and returns the dialog shown then. */
    private Dialog trackInfo(int position) throws Exception {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertInfo(Dialog dialog, String title, String artist, String album, String genre, String description) {
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(artist, text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(album, text(dialog.getWindow().getDecorView(), R.id.album_text));
        assertEquals(genre, text(dialog.getWindow().getDecorView(), R.id.year_text));
        assertEquals(genre.isEmpty() ? "" : "Genre", text(dialog.getWindow().getDecorView(), R.id.year_heading));
        assertEquals(description, text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void listIsExpandedFromItsArraysAndSavedThenLoaded() throws Exception {
        openFromHome();
        assertListShown();
        assertEquals("SAVED", playlistStatus());
        assertTrue(new File(app.getFilesDir(), "Audio57247_playlist.json").exists());

        controller.pause().stop().destroy();
        openFromHome();
        assertEquals("FRESH", playlistStatus());
        assertListShown();
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        openFromHome();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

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
        Dialog dialog = trackInfo(2);

        String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.startsWith("Live Radio\n\n") && title.length() > "Live Radio\n\n".length());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertEquals("The media server's live stream.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio57247/chime.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        String remote = array(R.array.Audio57247_track_files)[1];
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        String[][] tags = {{"Harbour Lights", "Coastal Radio", "2011", "Ambient"}, {"The Slow Signals", "Night Train", "1998", "Jazz"}};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(assetSource, keys[i], tags[0][i]);
            ShadowMediaMetadataRetriever.addMetadata(remote, keys[i], tags[1][i]);
        }
        openFromHome();

        assertInfo(trackInfo(0), "Chime", "Harbour Lights", "Coastal Radio", "Ambient", "A short chime packaged with the app.");
        assertInfo(trackInfo(1), "Evening Song", "The Slow Signals", "Night Train", "Jazz", "A song downloaded from the media server.");
    }

    /** Saves a list for the screen's manager to load, as the screen had saved it. */
    private void saveList(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        Playlist saved = new Playlist.PlaylistExpander(Audio57247.class.getName(), "Audio57247/playlist_8")
                .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio57247_playlist.json");
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleOnly() throws Exception {
        saveList(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Not packaged."}, new String[] {"asset"});
        openFromHome();
        assertEquals("FRESH", playlistStatus());

        assertInfo(trackInfo(0), "Missing", "", "", "", "Not packaged.");
    }

    @Test
    public void trackInfoOfAnItemNoLongerInTheListEndsInTheFailureToast() throws Exception {
        // The saved list has a fourth track; Refresh brings the list back to the three of the arrays.
        saveList(new String[] {"chime.wav", "a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C", "D"},
                new String[] {"", "", "", ""}, new String[] {"asset", "asset", "asset", "asset"});
        openFromHome();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(row(3).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        runUntil(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);

        shadowOf(menu).clickOnItem(0);
        host.run();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
