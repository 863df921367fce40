/*
 * Fills an Audio57242's track info fields from a loaded TrackInfo and the item, closing dialog 3
 * first and opening dialog 2 last. Title and description always come from the item, and the
 * shoutcast text is always empty. The fields are all set before prepareTrackDialog,
 * showingTrackInfo and updateTrackInfoViews run.
 */
package com.mivorio.dev378700.app447192;

/**
 * MetadataCallback for populating the TrackInfo view using the loaded
 * metadata.
 */
final class Audio57242_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio57242 owner;
    final AudioItem item;

    Audio57242_TrackInfoMetadataCallback(Audio57242 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);

        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with empty artist, album and year rather than
        // nulls.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.prepareTrackDialog();

        this.owner.showingTrackInfo = true;

        this.owner.updateTrackInfoViews();

        this.owner.showDialog(2);
    }
}
