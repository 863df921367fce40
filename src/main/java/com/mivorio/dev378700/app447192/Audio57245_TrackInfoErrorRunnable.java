/*
 * Runnable that removes dialog 3 of the outer object and then shows a long toast saying the track
 * info was unavailable.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57245_TrackInfoErrorRunnable implements Runnable
{
   
   final Audio57245 outer;
   
   Audio57245_TrackInfoErrorRunnable(Audio57245 audio)
   {
      outer = audio;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
