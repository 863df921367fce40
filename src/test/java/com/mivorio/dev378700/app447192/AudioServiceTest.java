/*
 * Tests AudioService playback through Robolectric's ShadowMediaPlayer, where each of the three
 * Audio57239 tracks is registered to last one second, so a track end comes from moving the main
 * looper clock on. setUp builds and binds the service as screens do, and records each state-change
 * and error broadcast as its state name or message text. One test checks what follows a track end
 * under each repeat mode and under shuffle. The other checks that a play for a playlist the
 * service lacks first starts the playlist manager's load, then plays once the loaded playlist is
 * handed over.
 */
package com.mivorio.dev378700.app447192;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String SCREEN = "com.mivorio.dev378700.app447192.Audio57239";
    /**
     * ShadowMediaPlayer only looks addresses up in the media info registered for them, so nothing
     * has to listen on this port; FILE is the address of track 1 in the Audio57239 resources.
     */
    private static final String FILE = "http://127.0.0.1:8765/files/tone.wav";
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * State names and error messages in the order they were broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Each track plays for one second. An asset is played from its file descriptor, which is
        // known here by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd("Audio57239/chime.wav")) {
            // MediaInfo(1000, 0) is a one-second track prepared with no delay; the key has to be
            // built the same way as the player's data source, through the transform above.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 0));

        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        // One filter takes both state changes and errors, and the category lets intents carrying
        // CATEGORY_DEFAULT match.
        filter.addAction(AudioService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state change is kept as its state and an error as its message, so one list
                // shows the order of both.
                broadcasts.add(AudioService.STATE_CHANGED.equals(intent.getAction())
                        ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);

        // Bound as the screens bind it.
        Intent start = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        start.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service is taken from its binder, as a bound screen gets it, rather than from the
        // controller.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        service = (AudioService) binder.serviceReference.get();
    }

    // The Audio57239 tracks: a packaged chime, a remote file and a live stream.
    private Playlist playlist() {
        // Built from four parallel resource arrays: files, titles, descriptions and types.
        return new Playlist.PlaylistExpander(SCREEN, "Audio57239/playlist_0").fromResources(context,
                R.array.Audio57239_track_files, R.array.Audio57239_track_titles,
                R.array.Audio57239_track_descriptions, R.array.Audio57239_track_types).build();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        send(intent);
    }

    private void trackEnds() {
        // One second is a whole track, so this brings on the track's completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void aTrackEndFollowsRepeatAndShuffle() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // With ONE_TRACK, the end of track 2 replays track 2, which shows as a second Preparing
        // and Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), broadcasts);
        // A skip moves on.
        send(service.getNextAction(), -1);
        // Under ONE_TRACK the skip from track 2, the last one, lands on track 0.
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS the end of the last track wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertEquals(0, playlist.getCurrentIndex());

        // With OFF the end of the last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        trackEnds();
        assertTrue(service.isStopped());

        // Shuffled, the tracks play in the playlist's play order, not the list's, up to its end.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until the order differs from a fresh, unshuffled playlist, so the played
        // sequence can be told apart from 0, 1, 2.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(playlist()));
        // From index -1, next moves to the first track in the play order.
        playlist.setCurrentIndex(-1);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        // The cap of four ends the loop if playback never stops; three tracks are expected.
        while (service.isPlaying() && played.size() < 4) {
            played.add(playlist.getCurrentIndex());
            trackEnds();
        }
        assertEquals(3, played.size());
        assertNotEquals(Arrays.asList(0, 1, 2), played);
        // Stepping through the play order by hand gives the same sequence that was played.
        playlist.setCurrentIndex(played.get(0));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(played.get(1).intValue(), playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(played.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void aPlayForAMissingPlaylistLoadsItThenPlays() throws InterruptedException {
        Playlist playlist = playlist();
        // Addressed to the playlist manager class by name, as the service will later start it.
        Intent load = new Intent("com.mivorio.dev378700.app447192.Audio57239.PlaylistManager.action.LOAD");
        load.setClassName(context, SCREEN + "_PlaylistManager");

        Intent play = new Intent("com.mivorio.dev378700.app447192.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_TITLE, "Evening Song");
        // The service fires this when it lacks the playlist with the given id.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);

        // The first service started is the manager's load, and nothing plays in the meantime.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The manager hands the loaded playlist over from its worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        // Joining makes sure the hand-off has finished before the main looper runs the work it
        // queued.
        manager.start();
        manager.join();
        shadowOf(getMainLooper()).idle();

        // Compared by identity: the service plays the very playlist it was handed.
        assertTrue(service.getPlaylist() == playlist && service.isPlaying());
        // Track index 1 of the play intent is the remote file.
        assertEquals(FILE, service.getCurrentItem().uri);
    }
}
