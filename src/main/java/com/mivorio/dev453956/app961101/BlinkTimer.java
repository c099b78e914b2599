package com.mivorio.dev453956.app961101;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time of a track.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * A timer already running keeps its pace.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
