package com.mivorio.dev378700.app447192;

/**
 * Receives the tags read by AssetInfoTask or LocalTrackInfoTask, or null when the file could not
 * be read. Called on the main thread.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackInfo trackInfo);
}
