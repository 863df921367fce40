package com.mivorio.dev378700.app447192;

final class Audio57241$17 implements MetadataCallback
{

	Audio57241$17(Audio57241 audio57241, AudioItem audioitem)
	{
		owner = audio57241;
		item = audioitem;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackdetails)
	{
		owner.removeDialog(3);
		Audio57241.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null details leave artist, album and year as empty strings, never null.
		if(trackdetails != null)
		{
			owner.trackInfoArtist = trackdetails.artist;
			owner.trackInfoAlbum = trackdetails.album;
			owner.trackInfoYear = trackdetails.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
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
