/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and
 * blanking the other track info fields.
 */
package com.mivorio.dev378700.app447192;

final class Audio57241_TrackInfoTitleOnlyRunnable implements Runnable
{

	Audio57241_TrackInfoTitleOnlyRunnable(Audio57241 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Audio57241.clearTrackInfo(owner);
		// Here prepareTrackDialog runs before the fields are filled, while the metadata listener
		// calls it after them.
		Audio57241.prepareTrackDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio57241.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio57241 owner;
	final AudioItem item;
}
