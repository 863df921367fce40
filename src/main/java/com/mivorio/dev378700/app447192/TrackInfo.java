/*
 * Reads the artist, album, year and genre tags once, at construction, from a
 * MediaMetadataRetriever the caller has already pointed at a file.
 */
package com.mivorio.dev378700.app447192;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the file lacks; mapping that to "" lets callers
        // show each field without a null check.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
