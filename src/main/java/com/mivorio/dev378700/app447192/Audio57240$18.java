package com.mivorio.dev378700.app447192;

final class Audio57240$18 implements Runnable
{

	Audio57240$18(Audio57240 audio57240, AudioItem audioitem)
	{
		owner = audio57240;
		item = audioitem;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Audio57240.clearTrackInfo(owner);
		Audio57240.prepareTrackDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio57240.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio57240 owner;
	final AudioItem item;
}
