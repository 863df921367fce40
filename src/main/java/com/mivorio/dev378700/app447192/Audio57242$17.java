package com.mivorio.dev378700.app447192;

/**
 * MetadataCallback for populating the TrackInfo view using the loaded
 * metadata.
 */
final class Audio57242$17 implements MetadataCallback {
    final Audio57242 owner;
    final AudioItem item;

    Audio57242$17(Audio57242 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackDetails) {
        // Dialog 0x3 is removed before dialog 0x2 is shown.
        this.owner.removeDialog(0x3);

        this.owner.refreshTrackInfo();
        this.owner.trackInfoTitle = this.item.title;

        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            // Empty strings stop the previous track's artist, album and year from carrying over
            // when no details load.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.prepareTrackView();

        this.owner.showingTrackInfo = true;

        this.owner.clearTrackInfo();

        this.owner.showDialog(0x2);
    }
}
