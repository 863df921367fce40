/*
 * Sets the owner's track info from the item alone, with its title and description kept and artist,
 * album, year and shoutcast left empty, then refreshes views and shows dialog 2. Unlike the
 * metadata callback, prepareTrackInfo runs before the fields are set.
 */
package com.mivorio.dev378700.app447192;

final class TrackInfoResetRunnable implements Runnable
{
	final Audio57244 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(final Audio57244 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);	
	}
}
