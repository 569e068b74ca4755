package com.lorroza.android.tracker.business;

import android.os.Handler;
import android.os.Looper;

/**
 * While running, asks Marshall every PERIOD_MS to send the stored events. The ticks only post work
 * onto the queue thread, so they run on the main looper.
 */
public class Scheduler {

    static final long PERIOD_MS = 30 * 1000;

    private final Marshall marshall;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            marshall.loadUnsentEvents();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Scheduler(final Marshall marshall) {
        this.marshall = marshall;
    }

    /**
     * Sends at once, then every PERIOD_MS. A call while running changes nothing.
     */
    public synchronized void run() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /**
     * Sends what is stored once more, so the events tracked up to now go out, then stops.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            marshall.loadUnsentEvents();
        }
    }
}
