package com.mivorio.dev378700.app447192;

import android.widget.Toast;

/**
 * Closes dialog 0x3 and shows a toast that the track info is unavailable.
 */
final class Audio57242$19 implements Runnable {
    final Audio57242 owner;

    Audio57242$19(Audio57242 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(0x3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
