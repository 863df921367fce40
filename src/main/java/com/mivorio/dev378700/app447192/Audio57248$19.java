package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57248$19 implements Runnable {
    final Audio57248 outer;

    Audio57248$19(final Audio57248 audio57248) {
        this.outer = audio57248;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
