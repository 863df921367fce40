package com.mivorio.dev378700.app447192;

final class Audio57245$18 implements Runnable
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245$18(Audio57245 audio15, AudioItem audioitem)
   {
      outer = audio15;
      item = audioitem;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.prepareTrackDialog();
      // Only title and description are filled. Every other field is blanked so stale values from
      // an earlier track never appear.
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
