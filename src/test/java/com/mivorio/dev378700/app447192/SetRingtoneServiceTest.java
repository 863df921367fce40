/*
 * Checks how the ringtone service reports back when it is started with a track, a folder and a
 * sound type as extras. Before each test a receiver is registered with LocalBroadcastManager, and
 * it records the action of every RINGTONE_SET or ERROR broadcast in answers. setSound starts the
 * service, runs its handler on the started intent, and then lets the main looper deliver the
 * broadcasts. The one test checks that an asset track named missing.mp3 ends in a single ERROR and
 * leaves the default alarm sound unset.
 */
package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they were delivered. JUnit builds a new instance for each test, so the
     * list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do, and runs the started intent. */
    private void setSound(AudioItem item, String audioFolder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, audioFolder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // startService only records the intent in the shadow and never runs the service. The test
        // builds the service and calls onHandleIntent itself, on the test thread.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // LocalBroadcastManager hands its broadcasts to the main looper. Without this idle,
        // answers would still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsAnErrorForATrackItCannotCopy() {
        setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "Audio57239", RingtoneManager.TYPE_ALARM);

        // Passes only for exactly one ERROR, so a RINGTONE_SET sent alongside it would also fail
        // the test.
        assertArrayEquals(new String[] { SetRingtoneService.ERROR }, answers.toArray());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
