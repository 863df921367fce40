package com.mivorio.dev378700.app447192;

/**
 * Shows the TrackInfo view with the item's title and description only,
 * without any metadata.
 */
final class Audio57242_TrackInfoTitleOnlyRunnable implements Runnable {
    final Audio57242 owner;
    final AudioItem item;

    Audio57242_TrackInfoTitleOnlyRunnable(Audio57242 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        // Here updateTrackInfoViews runs before the fields are filled, while the metadata listener
        // calls it after prepareTrackDialog.
        this.owner.clearTrackInfo();
        this.owner.updateTrackInfoViews();

        this.owner.trackInfoTitle = this.item.title;
        // No metadata is fetched on this path, so these fields are blanked.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        this.owner.prepareTrackDialog();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
