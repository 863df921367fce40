/*
 * Shows the track dialog for an item without metadata: only title and description are filled and
 * the other fields are blank. Unlike ShowTrackInfoCallback, prepareTrackDialog runs here before
 * the fields are set.
 */
package com.mivorio.dev378700.app447192;

final class ShowTrackInfoRunnable implements Runnable {

    private final Audio57243 outer;
    private final AudioItem item;

    ShowTrackInfoRunnable(final Audio57243 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackDialog();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
    }
}
