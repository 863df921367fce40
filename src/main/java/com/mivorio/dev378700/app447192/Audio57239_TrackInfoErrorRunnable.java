/*
 * Ends a failed track info request by removing dialog 3 from the activity and showing a long toast
 * saying the info could not be read.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57239_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio57239 outer;

    Audio57239_TrackInfoErrorRunnable(Audio57239 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
