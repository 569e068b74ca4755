/*
 * Turns activity lifecycle callbacks into session and screen events. A count of
 * started-but-not-stopped activities marks the app as in the foreground. The first start after a
 * count of zero may open a session through the tracker. The stop that brings the count to zero
 * posts a delayed check that ends the session only if the count is still zero then. Each start
 * also records a screen event pairing the new activity's class name with the previous one. Start,
 * resume, pause and stop also write a Crashlytics breadcrumb.
 */
package com.lorroza.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.lorroza.android.commons.util.Logger;

/* package */ class AppEventCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final Logger LOG = new Logger(AppEventCallbacks.class);

    /**
     * A session ends only if no activity starts within 5000 ms after the count drops to zero. A
     * new session begins if more than 5000 ms have passed since the last activity was destroyed,
     * or if no session is open.
     */
    private static final long SESSION_THRESHOLD = 5 * 1000;
    /**
     * -1 means "no session open" for sessionStartedTime and "nothing destroyed yet" for
     * lastDestroyedTime.
     */
    private static final long INITIAL_SESSION_VALUE = -1;

    private final AppEventTracker tracker;
    private int activeActivities = 0;
    private long lastDestroyedTime = INITIAL_SESSION_VALUE;
    private long sessionStartedTime = INITIAL_SESSION_VALUE;
    /**
     * A Handler built without a Looper argument binds to the constructing thread's looper, so the
     * delayed session-end runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Class simple name of the last started activity, sent as the exited screen on the next start.
     * It is null before the first start.
     */
    private String lastActivityName;

    /* package */ AppEventCallbacks(AppEventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        CrashlyticsHelper.logScreenVisitEvent(activity, "started");

        incrementActiveActivities();
        if (activity != null) {
            String startingActivityName = activity.getClass().getSimpleName();
            // On the first start lastActivityName is still null, so the event carries only
            // screen_enter.
            AppEventTracker.activityStarted(startingActivityName, lastActivityName);
            lastActivityName = startingActivityName;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CrashlyticsHelper.logScreenVisitEvent(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CrashlyticsHelper.logScreenVisitEvent(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CrashlyticsHelper.logScreenVisitEvent(activity, "stopped");
        decrementActiveActivities();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the time is kept; the count is not touched here, because it follows start and stop.
        lastDestroyedTime = System.currentTimeMillis();
    }

    /**
     * The count is raised in every case; only a rise from zero can start a session. Example: the
     * last destroy was at t=1000 and a start comes at t=3000 while a session is still open. The
     * gap is 2000 ms, which is not over the threshold, and sessionStartedTime is not -1, so the
     * existing session continues.
     */
    private synchronized void incrementActiveActivities() {
        if (activeActivities == 0) {
            if (checkIfNewSession() || sessionStartedTime == INITIAL_SESSION_VALUE) {
                tracker.sessionStarted();
                sessionStartedTime = System.currentTimeMillis();
                LOG.info("session started!");
            }
        }
        activeActivities++;
    }

    private synchronized void decrementActiveActivities() {
        activeActivities--;
        if (activeActivities == 0 && sessionStartedTime != INITIAL_SESSION_VALUE) {
            // Duration is measured at the stop, not when the runnable fires, so the 5000 ms wait
            // is not counted.
            final long duration = System.currentTimeMillis() - sessionStartedTime;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If an activity started during the wait, the count is no longer zero and the
                    // runnable does nothing.
                    if (activeActivities == 0) {
                        sessionStartedTime = INITIAL_SESSION_VALUE;
                        tracker.sessionEnded(duration);
                        LOG.info("session ended!");
                    }
                }
            }, SESSION_THRESHOLD);
        }
    }

    /**
     * Before any destroy, lastDestroyedTime is -1, so the difference is the whole epoch time and
     * far exceeds the threshold.
     */
    private boolean checkIfNewSession() {
        long duration = System.currentTimeMillis() - lastDestroyedTime;
        LOG.verbose("Last activity destroyed, duration: " + duration);
        return duration > SESSION_THRESHOLD;
    }

}
