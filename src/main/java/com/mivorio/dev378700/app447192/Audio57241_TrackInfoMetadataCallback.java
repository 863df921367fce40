/*
 * Metadata listener for one item: once loading ends, it removes dialog 3, fills the owner's track
 * info fields from the item and the loaded info, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev378700.app447192;

final class Audio57241_TrackInfoMetadataCallback implements MetadataCallback
{

	Audio57241_TrackInfoMetadataCallback(Audio57241 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio57241.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and year as empty strings, never null.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Set empty on every call, with or without trackInfo, so no Shoutcast text from an earlier
		// track remains.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio57241.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio57241.prepareTrackDialog(owner);
		owner.showDialog(2);
	}

	final Audio57241 owner;
	final AudioItem item;
}
