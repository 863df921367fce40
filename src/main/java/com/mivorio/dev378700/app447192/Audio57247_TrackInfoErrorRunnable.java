/*
 * Ends a failed track-info request: it removes the owner's dialog 3, then shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57247_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio57247 owner;

  Audio57247_TrackInfoErrorRunnable(Audio57247 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
