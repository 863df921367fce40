package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57247$19
  implements Runnable
{
  final Audio57247 this$0;

  Audio57247$19(Audio57247 paramAudio57247)
  {
    this.this$0 = paramAudio57247;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
