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
   public final void onInfoReady(ShoutcastInfo icyInfo)
   {
      Audio57245.access$3300(outer, item, icyInfo);
   }
   
   @Override
   public final void onInfoError(String info, int statusCode)
   {
      // Keep the info for these error codes
      if(statusCode == -3 || statusCode == -1) {
         outer.lastBadHtml = info;
      }
   }
}
