/*
 * Extracts tag metadata from one asset with MediaMetadataRetriever and passes the resulting
 * TrackInfo to a MetadataCallback. doInBackground does the reading, and onPostExecute forwards its
 * result, which is null when reading fails.
 */
package com.mivorio.dev378700.app447192;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed once read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own range within the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The callback then receives null.
            return null;
        } finally {
            // Runs on both the success and failure paths, and an IOException from close is only
            // logged.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onMetadataLoaded(trackInfo);
    }
}
