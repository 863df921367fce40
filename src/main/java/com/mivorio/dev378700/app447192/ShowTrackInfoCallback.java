/*
 * When metadata arrives, fills the track-info fields of the Audio57243 instance, removes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or are blank when it is null, and the Shoutcast field is always blank.
 */
package com.mivorio.dev378700.app447192;

final class ShowTrackInfoCallback implements MetadataCallback {

    private final Audio57243 outer;
    private final AudioItem item;

    ShowTrackInfoCallback(final Audio57243 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackDialog();
        outer.showDialog(2);
    }
}
