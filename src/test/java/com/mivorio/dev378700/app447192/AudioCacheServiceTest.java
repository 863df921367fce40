/*
 * Drives AudioCacheService and its helper services under Robolectric against a local MediaServer,
 * standing in for the system by hand. An intent the app starts is caught from the started-service
 * queue and given to a freshly built service, whose worker the test then waits on. A
 * local-broadcast recorder collects the cache and downloader broadcasts, so a test can check the
 * last one of a given action. The tests cover a cancelled download, saving and reloading a cache
 * file, a download recorded in a cache file that is no longer selected, and refused, missing and
 * offline downloads.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix put in front of every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev378700.app447192.";
    /**
     * Action suffixes the recorder listens for; setUp puts P in front of each.
     */
    private static final String[] RECORDED = {
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "FileDownloader.broadcast.PROGRESS"};

    /**
     * Served as the media server's root, so each test gets its own copies of the files.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private Application app;
    private MediaServer server;
    private byte[] track;
    /**
     * Every recorded broadcast in arrival order; receivedLast scans it for the latest of an
     * action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Intents taken off the app's started-service queue but not yet claimed, so one meant for
     * another class is kept for a later nextStarted call.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every service built here, destroyed in tearDown.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept to compare against the bytes a download writes.
        track = Files.readAllBytes(new File("stubs/media/tone.wav").toPath());
        Files.write(media.newFile("tone.wav").toPath(), track);
        Files.write(media.newFile("page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // Port 0, with addresses built from getPort() or fileUrl, so the test does not depend on a
        // fixed port.
        server = MediaServer.start(0, media.getRoot());
        IntentFilter filter = new IntentFilter();
        for (String action : RECORDED) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if the filter lists each of its categories, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Services are destroyed before the server stops.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop();
    }

    // --- driving the services as the system would ---

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs the main looper first, so results that worker threads posted there
            // are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // Runs the looper once more after success, so anything the last step posted, such
                // as a broadcast, is delivered too.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // Fails the test after ten seconds without the condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next intent started for the given service class, or null. */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // getNextStartedService removes what it returns, so the whole queue is moved into started
        // before searching it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent startedIntent : started) {
            // An intent with no component is skipped.
            if (startedIntent.getComponent() != null && startedIntent.getComponent().getClassName().equals(cls.getName())) {
                // Removing while iterating is allowed here only because the method returns at
                // once, before the loop asks for another element.
                started.remove(startedIntent);
                return startedIntent;
            }
        }
        return null;
    }

    private <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        // Start id 1 is what run waits for in stopSelf.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    /** Runs the IntentService the app started last for this class and waits for its worker. */
    private <T extends Service> void run(Class<T> cls) {
        Intent intent = nextStarted(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        final T service = start(cls, intent).get();
        // An IntentService stops itself with the start id of the intent its worker has finished,
        // so a stop id of 1 means the job is done.
        await(() -> shadowOf(service).getStopSelfId() == 1);
    }

    private AudioCacheService startCache() {
        // Created only; the test calls its methods directly and delivers intents through send.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private ServiceController<?> controllerOf(Service service) {
        for (ServiceController<?> controller : controllers) {
            // Matched by identity, since a controller is looked up by the instance it built.
            if (controller.get() == service) {
                return controller;
            }
        }
        // Reached only for a service that was not built by this test.
        throw new AssertionError();
    }

    private static Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private void send(AudioCacheService cache, Intent intent) {
        controllerOf(cache).withIntent(intent).startCommand(0, 1);
        // Runs the main looper so the broadcasts the command caused are recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent receivedLast(String action) {
        Intent last = null;
        for (Intent intent : received) {
            // The loop runs to the end, so the last matching broadcast is the one returned.
            if ((P + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    // --- jobs ---

    @Test
    public void cancelStopsDownload() throws Exception {
        // Holds back the second half of the response until the cancel has been handled.
        final CountDownLatch release = new CountDownLatch(1);
        server.getHttpServer().createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 8192 bytes but sends only 4096 until released, so the download stays in
            // progress.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            exchange.close();
        });
        AudioCacheService cache = startCache();
        String uri = "http://127.0.0.1:" + server.getPort() + "/slow/track.wav";
        // The DOWNLOAD intent makes the cache start FileDownloader, which the test then builds
        // with that intent.
        send(cache, downloadIntent(uri));
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, nextStarted(FileDownloader.class));
        // A progress broadcast shows the first half has been read.
        await(() -> receivedLast("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);

        // cancelDownload starts FileDownloader again with a cancel intent, delivered here as start
        // id 2.
        cache.cancelDownload(uri);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The cancel is acted on inside startCommand: the service has stopped itself before its
        // worker looper runs again.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The worker may end the download before Android ends the service; it takes the cancel for no download.
        release.countDown();
        // mServiceLooper is the IntentService's private worker looper; running it lets the worker
        // finish the released download.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // After the cancel the item stays CANCELLED, no DOWNLOADED broadcast was sent, and neither
        // the final file nor the temp file is left.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertNull(receivedLast("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getItemTempPath(uri)).exists());

        // A cancel with no extras, which stops whatever is downloading, is taken as well.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 3);
        // Runs the main looper so any broadcast from this second cancel is handled before the
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() {
        AudioCacheService cache = startCache();
        // selectCache starts an AudioCacheLoader for the file, which run executes before the item
        // is changed.
        cache.selectCache("saved.json");
        run(AudioCacheLoader.class);
        cache.updateItem("http://host/a.mp3", 1234, CacheItem.CacheState.STOPPED);
        cache.setItemFlag("http://host/a.mp3", true);
        // ONLY_IF_CHANGED still leads to a save here, as the item and its flag were just changed;
        // the SAVED broadcast names the file.
        send(cache, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        run(AudioCacheSaver.class);
        assertEquals("saved.json", receivedLast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // a new process: nothing registered
        AudioCacheService.putCacheMap("saved.json", null);
        AudioCacheService loaded = startCache();
        loaded.selectCache("saved.json");
        run(AudioCacheLoader.class);
        assertEquals("saved.json", receivedLast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = loaded.getItem("http://host/a.mp3");
        // State, progress and the cached flag all come back as they were set before saving.
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(1234, item.progress);
        assertTrue(item.cached);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService cache = startCache();
        // The download is asked for while other.json is selected, and the selection moves to
        // current.json before FileDownloader runs; the updater must still record it in other.json.
        cache.selectCache("other.json");
        String uri = server.fileUrl("tone.wav");
        send(cache, downloadIntent(uri));
        cache.selectCache("current.json");
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);

        // The DOWNLOADED broadcast carries the path the file was written to.
        String path = receivedLast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // A separate map read from disk shows what the updater wrote, apart from the service's own
        // state.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.read(app, "other.json");
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem(uri).state);
        assertTrue(other.isInCache(uri));
        assertEquals(path, other.getFilePath(uri));

        // Into a folder, the file takes its name from the address.
        File folder = media.newFolder("into");
        // Started directly rather than through the cache, with a folder as the destination.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        run(FileDownloader.class);
        assertArrayEquals(track, Files.readAllBytes(new File(folder, "tone.wav").toPath()));
    }

    // --- error paths ---

    @Test
    public void refusedTypeAndMissingFileEndInError() {
        AudioCacheService cache = startCache();
        String page = server.fileUrl("page.html");
        String missing = server.fileUrl("missing.mp3");
        // An HTML page is refused: the item ends in ERROR, the message names the content type, and
        // no file is kept.
        send(cache, downloadIntent(page));
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertTrue(receivedLast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // A 404 answer also ends in ERROR, with the status in the message.
        send(cache, downloadIntent(missing));
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertTrue(receivedLast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        // Neither failed download produced a DOWNLOADED broadcast.
        assertNull(receivedLast("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void noDownloadWithoutNetwork() {
        AudioCacheService cache = startCache();
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = server.fileUrl("tone.wav");
        send(cache, downloadIntent(uri));
        // Without a network no downloader is started, the item is never recorded, and the cache
        // never put up a foreground notification.
        assertNull(nextStarted(FileDownloader.class));
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
