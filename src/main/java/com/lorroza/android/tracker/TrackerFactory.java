/*
 * Builds and wires the tracking pipeline once per process. initialize sets the singleton and
 * starts device-info and Crashlytics setup. It then opens the event DAO and builds a retrier and
 * sender over it. Next it starts the shared Queue and puts store and send queues on top. It runs a
 * Scheduler over a Marshall that joins the send queue, the DAO and the queue. Only then does it
 * publish the Tracker and register lifecycle callbacks. getTracker is the lookup used by Tracker's
 * static methods; it returns null until the tracker is assigned.
 */
package com.lorroza.android.tracker;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.j256.ormlite.dao.Dao;
import com.lorroza.android.commons.internal.NetworkConnector;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.squarespaceapi.tracking.TrackingClient;
import com.lorroza.android.tracker.business.Marshall;
import com.lorroza.android.tracker.business.Queue;
import com.lorroza.android.tracker.business.Retrier;
import com.lorroza.android.tracker.business.Scheduler;
import com.lorroza.android.tracker.business.SendQueue;
import com.lorroza.android.tracker.business.Sender;
import com.lorroza.android.tracker.business.StoreQueue;
import com.lorroza.android.tracker.db.TrackingDatabaseHelper;
import com.lorroza.android.tracker.db.dao.EventDao;
import com.lorroza.android.tracker.model.Event;

public class TrackerFactory {

    private static final Logger LOG = new Logger(TrackerFactory.class);
    private static TrackerFactory instance;

    private Tracker tracker;

    public static void initialize(Application application, TrackingClient trackingClient, String installationId, boolean enabled) {
        // A second call only logs; its arguments, including a different enabled flag, are ignored.
        if (instance != null) {
            LOG.error("Already initialized!");
            return;
        }

        // instance is set before its tracker, so getTracker keeps returning null until the
        // assignment below, and Tracker.track drops events sent during setup.
        instance = new TrackerFactory();

        DeviceInformationHelper.initializeDeviceInformation(application);
        initializeCrashlytics(application, installationId, enabled);

        // Placed after the Crashlytics setup, so the Crashlytics half of this call finds an
        // instance.
        Tracker.setInstallationId(installationId);

        LOG.info("Initializing database...");
        EventDao eventDao = initEventDao(application);

        LOG.info("Initializing sender...");
        final Retrier retrier = new Retrier(eventDao);
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        Sender sender = new Sender(enabled, retrier, trackingClient, new NetworkConnector(cm));

        LOG.info("Starting queues...");

        Queue queue = new Queue();
        // Processing starts before the store and send queues are built on the same Queue.
        queue.startQueueProcessing();

        SendQueue sendQueue = new SendQueue(queue, sender);
        StoreQueue storeQueue = new StoreQueue(queue, retrier);

        LOG.info("Loading unsent events into queue...");
        Marshall marshall = new Marshall(sendQueue, eventDao, queue);
        final Scheduler scheduler = new Scheduler(marshall);
        // The scheduler runs from startup. AppEventTracker stops it when a session ends and runs
        // it again when one starts.
        scheduler.run();

        LOG.info("Initializing app tracker...");
        instance.tracker = new Tracker(storeQueue);
        final AppEventTracker appTracker = new AppEventTracker(scheduler);

        LOG.info("Registering listeners...");
        registerListeners(application, appTracker);

        LOG.info("Initialization complete!");
    }

    private static void initializeCrashlytics(Application application, String installationId, boolean enabled) {
        CrashlyticsHelper.init(application, installationId, enabled);
    }

    static Tracker getTracker() {
        final Tracker tracker;
        if (instance != null && instance.tracker != null) {
            tracker = instance.tracker;
        } else {
            // The new Throwable only captures the caller's stack trace for the log.
            LOG.error("get Tracker called before initialize. ", new Throwable());
            tracker = null;
        }
        return tracker;
    }

    private static void registerListeners(Application application, AppEventTracker tracker) {
        application.registerActivityLifecycleCallbacks(new AppEventCallbacks(tracker));
    }

    /**
     * Uses the shared TrackingDatabaseHelper instance to get a DAO of Event keyed by Long.
     */
    private static EventDao initEventDao(Context application) {
        TrackingDatabaseHelper dbHelper = TrackingDatabaseHelper.getInstance(application);
        Dao<Event, Long> eventLongDao = dbHelper.dao(Event.class);
        return new EventDao(eventLongDao);
    }
}
