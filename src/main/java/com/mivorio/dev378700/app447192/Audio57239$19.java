package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57239$19
    implements Runnable
{
    final Audio57239 outer;

    Audio57239$19(Audio57239 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
