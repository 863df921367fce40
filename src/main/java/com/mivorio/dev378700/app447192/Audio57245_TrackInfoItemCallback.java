package com.mivorio.dev378700.app447192;

final class Audio57245_TrackInfoItemCallback implements MetadataTask.ItemCallback
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245_TrackInfoItemCallback(Audio57245 audio, AudioItem audioItem)
   {
      outer = audio;
      item = audioItem;
   }
   
   @Override
   public final void onShoutcastInfo(ShoutcastInfo icyInfo)
   {
      outer.showTrackInfo(item, icyInfo);
   }
   
   @Override
   public final void onStatus(String info, int statusCode)
   {
      // Keep the info for an HTTP error page or a page that is not a status page
      if(statusCode == MetadataTask.HTTP_ERROR || statusCode == MetadataTask.NOT_A_STATUS_PAGE) {
         outer.lastBadHtml = info;
      }
   }
}
