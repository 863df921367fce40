package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio57239_track_files, R.array.Audio57239_track_titles,
                R.array.Audio57239_track_descriptions, R.array.Audio57239_track_types).build();
        playlist.setCurrentIndex(2);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // One track repeats when it ends; a skip moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
