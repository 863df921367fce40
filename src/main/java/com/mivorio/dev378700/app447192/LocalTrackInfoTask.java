/*
 * Reads tags off the main thread with a MediaMetadataRetriever and hands a TrackInfo, or null when
 * the source cannot be read, to the callback.
 */
package com.mivorio.dev378700.app447192;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file given by its path or its http url.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final MetadataCallback callback;

    public LocalTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used; a bad path or url makes setDataSource throw a
            // RuntimeException, caught below as a null result.
            retriever.setDataSource(params[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, and its IOException is only logged so the
            // result already chosen still returns.
            try {
                retriever.release();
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
