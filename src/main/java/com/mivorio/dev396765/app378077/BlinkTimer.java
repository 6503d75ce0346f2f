package com.mivorio.dev396765.app378077;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped. The stations use it to blink the
 * elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
