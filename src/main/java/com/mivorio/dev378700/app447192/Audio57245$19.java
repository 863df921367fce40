package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57245$19 implements Runnable
{
   
   final Audio57245 outer;
   
   Audio57245$19(Audio57245 audio15)
   {
      outer = audio15;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
