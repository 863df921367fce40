package com.mivorio.dev378700.app447192;

/**
 * Fills the track-info fields from file metadata for one item, then shows dialog 2.
 */
final class ShowTrackInfoCallback implements MetadataCallback {

    private final Audio57243 outer;
    private final AudioItem item;

    ShowTrackInfoCallback(final Audio57243 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio57243.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast info does not apply to this item, so it is cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio57243.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio57243.access$5500(outer);
        outer.showDialog(2);
    }
}
