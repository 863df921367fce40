/*
 * Closes dialog 3 of an Audio57245, fills its track info fields from the loaded TrackInfo and the
 * item, and opens dialog 2. Here updateTrackInfoViews runs before showingTrackInfo is set and
 * before prepareTrackDialog.
 */
package com.mivorio.dev378700.app447192;

final class Audio57245_TrackInfoMetadataCallback implements MetadataCallback
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245_TrackInfoMetadataCallback(Audio57245 audio, AudioItem audioItem)
   {
      outer = audio;
      item = audioItem;
   }
   
   @Override
   public final void onMetadataLoaded(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null TrackInfo gives empty artist, album and year, not nulls.
      if(trackInfo != null) {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      } else {
         // No track info available
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      // Show track info
      outer.showingTrackInfo = true;
      outer.prepareTrackDialog();
      outer.showDialog(2);
   }
}
