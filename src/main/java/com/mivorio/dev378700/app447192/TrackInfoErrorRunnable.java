/*
 * Removes dialog 3 from the Audio57243 instance and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audio57243 outer;

    TrackInfoErrorRunnable(final Audio57243 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
