/*
 * A self-rescheduling Runnable on a main-looper Handler gives the repeating tick, and start() and
 * stop() share that one Runnable, so removing it ends the loop.
 */
package com.mivorio.dev378700.app447192;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action every half second on the main thread, from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {

        tick = new Runnable() {

            @Override
            public void run() {
                action.run();
                // Rescheduled after the action runs, so each gap of half a second is counted from
                // the end of the action.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {

        // Removing the tick first keeps a second start() from running two loops, and the first
        // tick runs right away.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {

        handler.removeCallbacks(tick);
    }
}
