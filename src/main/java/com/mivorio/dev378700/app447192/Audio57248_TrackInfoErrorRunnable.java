/*
 * Removes dialog 3 from the outer activity, then shows a long toast saying the track info could
 * not be got.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57248_TrackInfoErrorRunnable implements Runnable {
    /**
     * The activity whose dialog is removed; it also serves as the toast's context.
     */
    final Audio57248 outer;

    Audio57248_TrackInfoErrorRunnable(final Audio57248 audio57248) {
        this.outer = audio57248;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
