/*
 * Runs the caller's tick on the main looper every half second: start posts the first run one
 * period later, and each run reposts itself after the tick, until stop removes the pending post.
 */
package com.mivorio.dev710560.app877001;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Dropping any pending post first means a second start restarts the period instead of
        // running two chains of ticks.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
