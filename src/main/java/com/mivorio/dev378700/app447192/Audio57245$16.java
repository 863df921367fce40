package com.mivorio.dev378700.app447192;

final class Audio57245$16 implements MetadataTask.ItemCallback
{
   
   final Audio57245 outer;
   final AudioItem  item;
   
   Audio57245$16(Audio57245 audio15, AudioItem audioitem)
   {
      outer = audio15;
      item = audioitem;
   }
   
   @Override
   public final void onShoutcastInfo(ShoutcastInfo icyInfo)
   {
      outer.showTrackInfo(item, icyInfo);
   }
   
   @Override
   public final void onStatus(String info, int statusCode)
   {
      // Keep the info for these error codes
      if(statusCode == -3 || statusCode == -1) {
         outer.lastBadHtml = info;
      }
   }
}
