/*
 * Takes a finished tag load for one item and removes the owner's dialog 3. It then fills the
 * owner's track fields from the item's title and uri and from the tags, using empty strings when
 * the result is null. The Shoutcast field is always emptied. Dialog 2 is shown last.
 */
package com.mivorio.dev378700.app447192;

final class Audio57246_TrackInfoMetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio57246 owner;
	Audio57246_TrackInfoMetadataCallback(Audio57246 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackPath = item.uri;
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}
}
