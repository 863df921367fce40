/*
 * Tests two background tasks against a local HTTP server and against Robolectric's fake media
 * tags. The callbacks for both task kinds append to one shared results list, so each assertion
 * checks what was delivered by its position. Every test runs a task through finish(), which waits
 * for the background work and then drains the main looper so that the callbacks run before the
 * assertions read the list.
 */
package com.mivorio.dev378700.app447192;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String root;
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.ItemCallback itemCallback = new MetadataTask.ItemCallback() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            results.add(shoutcastInfo);
        }

        @Override
        public void onStatus(String html, int status) {
            // Status and page are joined into one string so that one list entry records both
            // values, as in "-1 <html>…".
            results.add(status + " " + html);
        }
    };

    private final MetadataCallback metadataCallback = new MetadataCallback() {
        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the
        // server is not started here, so a test can register its handlers before calling start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Built from the port actually bound, not the 0 that was requested.
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Waits for the background work and then runs the queued main-thread work; assertions rely on
     * the callbacks having run by the time this returns.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background result exists, so the main-thread delivery is already queued
        // before the looper is idled.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pageThatIsNotAStatusPageGivesItsCodeAndPage() throws Exception {
        final String page = "<html><body>It works!</body></html>";
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is registered, yet the page served there comes back, so the task must fetch
        // the status page from the host of the URL it is given.
        finish(new MetadataTask(itemCallback).execute(new String[] {root + "/stream"}));
        server.removeContext("/7.html");
        // The second run finds no /7.html, so the server's own 404 reply is what gets checked
        // below.
        finish(new MetadataTask(itemCallback).execute(new String[] {root + "/stream"}));

        // The callbacks deliver the status first and the info second: entries 0 and 1 belong to
        // the first run, entries 2 and 3 to the second.
        assertEquals("-1 " + page, results.get(0));
        assertNull(results.get(1));
        // No status page at all: the server's 404 page comes with -3.
        assertTrue(((String) results.get(2)).startsWith("-3 <h1>404 Not Found</h1>"));
        assertNull(results.get(3));
    }

    @Test
    public void tagsOfALocalFileReachTheCallback() throws Exception {
        File file = File.createTempFile("tagged", ".mp3");
        file.deleteOnExit();
        String[] tags = {"The Slow Signals", "Night Train", "1998", "Jazz"};
        // Paired with tags by index, so keys[i] receives tags[i].
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < keys.length; i++) {
            // The fake tags are stored under the file's path, so the task must read the same path
            // that it was given.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), keys[i], tags[i]);
        }

        finish(new LocalTrackInfoTask(metadataCallback).execute(new String[] {file.getPath()}));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(tags[0], info.artist);
        assertEquals(tags[1], info.album);
        assertEquals(tags[2], info.year);
        assertEquals(tags[3], info.genre);
    }

    @Test
    public void fileWithoutTagsGivesEmptyFields() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        file.deleteOnExit();

        finish(new LocalTrackInfoTask(metadataCallback).execute(new String[] {file.getPath()}));

        TrackInfo info = (TrackInfo) results.get(0);
        // With no tags added, each field is expected to be an empty string, not null.
        assertEquals("", info.artist);
        assertEquals("", info.album);
        assertEquals("", info.year);
        assertEquals("", info.genre);
    }
}
