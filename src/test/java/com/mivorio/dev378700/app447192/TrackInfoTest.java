package com.mivorio.dev378700.app447192;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String root;
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.ItemCallback itemCallback = new MetadataTask.ItemCallback() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            results.add(shoutcastInfo);
        }

        @Override
        public void onStatus(String html, int status) {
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsFetchedAndParsed() throws Exception {
        LiveStream.register(server);
        server.start();
        InputStream listener = new URL(root + "/stream").openStream();
        try {
            listener.read(new byte[1024]);
            finish(new MetadataTask(itemCallback).execute(new String[] {root + "/stream"}));
        } finally {
            listener.close();
        }

        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Morning Tide - Harbour Lights", info.getSongTitle());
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
        finish(new MetadataTask(itemCallback).execute(new String[] {root + "/stream"}));
        server.removeContext("/7.html");
        finish(new MetadataTask(itemCallback).execute(new String[] {root + "/stream"}));

        assertEquals("-1 " + page, results.get(0));
        assertNull(results.get(1));
        // No status page at all: the server's 404 page comes with -3.
        assertTrue(((String) results.get(2)).startsWith("-3 <h1>404 Not Found</h1>"));
        assertNull(results.get(3));
    }

    @Test
    public void tagsOfAnAssetAndOfALocalFileReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("info/tagged.mp3");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        File file = File.createTempFile("tagged", ".mp3");
        file.deleteOnExit();
        String[][] tags = {{"Harbour Lights", "Coastal Radio", "2011", "Ambient"}, {"The Slow Signals", "Night Train", "1998", "Jazz"}};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(assetSource, keys[i], tags[0][i]);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), keys[i], tags[1][i]);
        }

        finish(new AssetInfoTask(metadataCallback).execute(new AssetFileDescriptor[] {asset}));
        finish(new LocalTrackInfoTask(metadataCallback).execute(new String[] {file.getPath()}));

        for (int i = 0; i < tags.length; i++) {
            TrackInfo info = (TrackInfo) results.get(i);
            assertEquals(tags[i][0], info.artist);
            assertEquals(tags[i][1], info.album);
            assertEquals(tags[i][2], info.year);
            assertEquals(tags[i][3], info.genre);
        }
    }

    @Test
    public void fileWithoutTagsGivesEmptyFields() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        file.deleteOnExit();

        finish(new LocalTrackInfoTask(metadataCallback).execute(new String[] {file.getPath()}));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("", info.artist);
        assertEquals("", info.album);
        assertEquals("", info.year);
        assertEquals("", info.genre);
    }
}
