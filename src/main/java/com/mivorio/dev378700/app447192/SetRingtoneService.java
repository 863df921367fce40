/*
 * Handles one request per intent on the IntentService worker thread. It opens the track as a
 * stream, inserts a MediaStore audio row that describes it, copies the bytes into that row's
 * content and then points the chosen default sound at the new row. An IOException at any of these
 * steps sends ERROR instead of RINGTONE_SET, and the default sound is then left unchanged.
 */
package com.mivorio.dev378700.app447192;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM) is copied into MediaStore, in the shared folder
 * of that sound and flagged as that sound, and made the default sound: an asset is read from the
 * playlist folder (AUDIO_FOLDER), a file or stream from its URL. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when the track could not be copied.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev378700.app447192.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.mivorio.dev378700.app447192.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev378700.app447192.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without RINGTONE_TYPE the request sets the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            InputStream in;
            // Assets are named relative to the playlist folder: folder "Audio57239" and uri
            // "a.mp3" open the asset "Audio57239/a.mp3". A null or empty folder opens the uri as
            // it is. Files and streams are read from their URL.
            if(item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }

            // The row takes the uri's last path segment as its file name and is filed under the
            // shared folder for its sound. It is flagged as exactly one of ringtone, notification
            // or alarm, matching type, and is kept out of music.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory(type));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // Writes the file behind the new row. The finally block closes both streams even when
            // a read or write fails.
            OutputStream out = getContentResolver().openOutputStream(soundUri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }

            // This runs only after the copy has finished, so the default is set to a complete
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch(IOException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR));
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
    }

    /**
     * Maps a RingtoneManager type to its shared media folder. Ringtones and any type not listed
     * get the ringtones folder.
     */
    private static String getSoundDirectory(int type) {

        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
