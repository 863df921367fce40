package com.mivorio.dev378700.app447192;

final class Audio57240$17 implements MetadataCallback
{

	Audio57240$17(Audio57240 audio57240, AudioItem audioitem)
	{
		owner = audio57240;
		item = audioitem;
	}

	@Override
	public void onMetadataLoaded(TrackInfo trackdetails)
	{
		owner.removeDialog(3);
		Audio57240.clearTrackInfo(owner);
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
		Audio57240.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio57240.prepareTrackDialog(owner);
		owner.showDialog(2);
	}

	final Audio57240 owner;
	final AudioItem item;
}
