/*
 * This runnable fills the outer screen's track-info fields from the item alone, taking the title
 * and URL from it and leaving every other field blank, then marks the info ready and shows dialog
 * 2.
 */
package com.mivorio.dev378700.app447192;

final class Audio57248_TrackInfoTitleOnlyRunnable implements Runnable {
    final Audio57248 outer;
    final AudioItem audioItem;

    Audio57248_TrackInfoTitleOnlyRunnable(final Audio57248 audio57248, final AudioItem audioItem) {
        this.outer = audio57248;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Unlike the metadata callback, prepareTrackDialog runs here before the info fields are assigned.
        this.outer.prepareTrackDialog();
        this.outer.infoTitle = this.audioItem.title;
        // Artist, album, genre and Shoutcast are always blank here, since no TrackInfo is read.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoShoutcast = "";
        this.outer.infoUrl = this.audioItem.uri;
        this.outer.updateTrackInfoViews();
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
