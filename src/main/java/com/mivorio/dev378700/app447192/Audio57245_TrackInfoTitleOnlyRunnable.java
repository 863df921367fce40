/*
 * Replaces dialog 3 with dialog 2 for an Audio57245 item, filling the track info with only the
 * item's title and description and empty artist, album, year and shoutcast text;
 * updateTrackInfoViews runs once the fields are set.
 */
package com.mivorio.dev378700.app447192;

final class Audio57245_TrackInfoTitleOnlyRunnable implements Runnable
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245_TrackInfoTitleOnlyRunnable(Audio57245 audio, AudioItem audioItem)
   {
      outer = audio;
      item = audioItem;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.prepareTrackDialog();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      // Show track info
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
