package com.mivorio.dev378700.app447192;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that the track info is unavailable.
 */
final class Audio57242_TrackInfoErrorRunnable implements Runnable {
    final Audio57242 owner;

    Audio57242_TrackInfoErrorRunnable(Audio57242 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
