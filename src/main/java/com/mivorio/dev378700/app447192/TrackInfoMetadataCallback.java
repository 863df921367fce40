/*
 * Fills the owner's track-info fields once metadata arrives and then shows the track-info dialog.
 * Title and description always come from the item. Artist, album and year come from the metadata,
 * or become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev378700.app447192;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio57244 owner;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Audio57244 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo) 
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Views are refreshed before prepareTrackInfo and showDialog, so the dialog opens with the
		// values set above.
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
	}
}
