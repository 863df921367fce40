/*
 * Once metadata for an item arrives, this callback fills the outer screen's track-info fields from
 * the item and its TrackInfo, refreshes the views, marks the info ready and shows dialog 2.
 */
package com.mivorio.dev378700.app447192;

final class Audio57248_TrackInfoMetadataCallback implements MetadataCallback {
    final Audio57248 outer;
    final AudioItem audioItem;

    Audio57248_TrackInfoMetadataCallback(final Audio57248 audio57248, final AudioItem audioItem) {
        this.outer = audio57248;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.infoTitle = this.audioItem.title;
        // When trackInfo is null, artist, album and genre are set to empty strings instead of tag
        // values.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoGenre = "";
            this.outer.infoAlbum = "";
            this.outer.infoArtist = "";
        }
        // The Shoutcast field is always cleared.
        this.outer.infoShoutcast = "";
        this.outer.infoUrl = this.audioItem.uri;
        this.outer.updateTrackInfoViews();
        // The info is marked ready only after the views are updated, just before the dialog is
        // prepared and shown.
        this.outer.infoReady = true;
        this.outer.prepareTrackDialog();
        this.outer.showDialog(2);
    }
}
