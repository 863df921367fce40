package com.mivorio.dev378700.app447192;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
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
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsEachOfTheThreeSounds() throws Exception {
        File track = folder.newFile("tone.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write("tone".getBytes("UTF-8"));
        }
        AudioItem item = new AudioItem(track.toURI().toString(), "Tone", "", AudioItem.TrackType.FILE);

        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for(int type : types) {
            setSound(item, "", type);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM };
            try (Cursor cursor = app.getContentResolver().query(sound, flags, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, cursor.getInt(0));
                assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, cursor.getInt(1));
                assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, cursor.getInt(2));
            }
            try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
                assertEquals("tone", new BufferedReader(new InputStreamReader(copy, "UTF-8")).readLine());
            }
        }
        assertArrayEquals(new String[] { SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET },
                answers.toArray());
    }

    @Test
    public void reportsAnErrorForATrackItCannotCopy() {
        setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "Audio57239", RingtoneManager.TYPE_ALARM);

        assertArrayEquals(new String[] { SetRingtoneService.ERROR }, answers.toArray());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
