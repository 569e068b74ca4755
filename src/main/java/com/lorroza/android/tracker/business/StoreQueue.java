package com.lorroza.android.tracker.business;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.tracker.model.Event;

import java.sql.SQLException;

/**
 * Stores tracked events in the database on the queue thread. Marshall later loads them from there
 * and sends them in batches.
 */
public class StoreQueue {

    private static final Logger LOG = new Logger(StoreQueue.class);

    private final Queue queue;
    private final Retrier retrier;

    public StoreQueue(final Queue queue, final Retrier retrier) {
        this.queue = queue;
        this.retrier = retrier;
    }

    public void queue(final Event event) {
        queue.queue(new Runnable() {
            @Override
            public void run() {
                retrier.store(event);
            }
        });
    }

    /**
     * Runs after the stores already queued, so it removes every event tracked before this call and
     * none tracked after it.
     */
    public void clearExistingEvents() {
        queue.queue(new Runnable() {
            @Override
            public void run() {
                try {
                    retrier.clearAllEvents();
                } catch (SQLException e) {
                    LOG.error("Could not clear events", e);
                }
            }
        });
    }
}
