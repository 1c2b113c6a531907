/*
 * Repeats a given tick on the main thread. The loop runs the tick and then reposts itself 500 ms
 * later, so each gap is measured from the end of the previous tick.
 */
package com.ixlerel.dev6716.app753441;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkHandler {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkHandler(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Because the loop reposts after the tick returns, a slow tick delays the next one
                // and ticks do not pile up.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Any pending run is cleared first, so calling start twice never runs two loops at once.
        stop();
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
