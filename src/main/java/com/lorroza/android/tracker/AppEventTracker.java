package com.lorroza.android.tracker;

import com.lorroza.android.tracker.business.Scheduler;
import com.lorroza.android.tracker.model.Event;

/**
 * Our internal event tracker for common app lifecycle events.
 */
class AppEventTracker {

    private final Scheduler scheduler;

    /**
     * The scheduler is run on every session start and stopped on every session end.
     */
    AppEventTracker(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    void connected() {
        track(AppEventBuilder.connectivityChanged(true));
    }

    void disconnected() {
        track(AppEventBuilder.connectivityChanged(false));
    }

    void sessionStarted() {
        // Enable scheduling right now as we start to track the first event.
        scheduler.run();

        track(AppEventBuilder.sessionStarted());
    }

    void sessionEnded(long duration) {
        track(AppEventBuilder.sessionEnded(duration));

        // Stop scheduling right after marking the end of our sessions.
        scheduler.stop();
    }

    /**
     * This one is static, unlike the others, so screen events go straight to Tracker without this
     * instance or its scheduler.
     */
    static void activityStarted(String startingActivityName, String endingActivityName) {
        Tracker.track(AppEventBuilder.screenEntered(startingActivityName, endingActivityName));
    }

    void orientationChanged(int orientation) {
        track(AppEventBuilder.orientationChanged(orientation));
    }

    /**
     * Tracker.track adds the shared attributes and drops the event if the factory is not yet
     * initialized.
     */
    private void track(Event event) {
        Tracker.track(event);
    }
}
