/*
 * Calls a given Runnable on the main thread every 500 ms from start() until stop(). It does this
 * through a self-posting Runnable that runs the tick and then schedules itself again on a Handler
 * bound to the main looper.
 */
package net.pririvio.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop(), for example to
 * blink the time of a paused track.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Dropping any pending run first means a second start() still leaves only one chain of
        // ticks. The first tick comes 500 ms after start(), not at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
