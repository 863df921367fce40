package com.mivorio.dev378700.app447192;

final class Audio57245$17 implements MetadataCallback
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245$17(Audio57245 audio15, AudioItem audioitem)
   {
      outer = audio15;
      item = audioitem;
   }
   
   @Override
   public final void onMetadataLoaded(TrackInfo ti)
   {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null TrackInfo still opens the track info view. Artist, album and year are blanked so
      // values from an earlier track never show.
      if(ti != null) {
         outer.trackInfoArtist = ti.artist;
         outer.trackInfoAlbum = ti.album;
         outer.trackInfoYear = ti.year;
      } else {
         // No track info available
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared on this path.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      // Show track info
      outer.showingTrackInfo = true;
      outer.prepareTrackDialog();
      outer.showDialog(2);
   }
}
