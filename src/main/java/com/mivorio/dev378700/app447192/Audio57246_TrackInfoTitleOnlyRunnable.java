/*
 * Removes the owner's dialog 3 and fills its track fields with only the item's title and uri.
 * Artist, album, year and Shoutcast are set to empty strings, and dialog 2 is then shown. No tag
 * lookup is involved.
 */
package com.mivorio.dev378700.app447192;

final class Audio57246_TrackInfoTitleOnlyRunnable implements Runnable {
	final AudioItem item;
	final Audio57246 owner;
	Audio57246_TrackInfoTitleOnlyRunnable(Audio57246 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackPath = item.uri;
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
