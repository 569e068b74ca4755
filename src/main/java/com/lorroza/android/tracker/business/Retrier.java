/*
 * Keeps the local store of unsent events in step with send results. An event whose id is 0 has not
 * been stored yet. A stored event is counted up on each failure and deleted on success or once it
 * runs out of retries.
 */
package com.lorroza.android.tracker.business;

import com.lorroza.android.tracker.db.dao.EventDao;
import com.lorroza.android.tracker.model.Event;

import java.sql.SQLException;
import java.util.List;

public class Retrier {

    static final int RETRY_LIMIT = 2;

    private final EventDao eventDao;

    public Retrier(final EventDao eventDao) {
        this.eventDao = eventDao;
    }

    /**
     * Only stored rows, whose id is positive, are deleted. An event that was never stored needs no
     * cleanup.
     */
    public void cancelRetries(final Event event) {
        if (event.getId() > 0) {
            eventDao.delete(event);
        }
    }

    public void cancelRetries(final List<Event> events) {
        for (final Event event : events) {
            cancelRetries(event);
        }
    }

    /**
     * A new event is stored with retryCount 0. Later failures raise the count 0→1, then 1→2, and
     * the next failure at 2 deletes it. After the first store, an event therefore gets at most
     * RETRY_LIMIT more failures before it is dropped.
     */
    public void handleRetry(final Event event) {
        if (event.getId() == 0) {
            store(event);
        }
        else if (event.getRetryCount() < RETRY_LIMIT) {
            event.setRetryCount(event.getRetryCount() + 1);
            eventDao.update(event);
        }
        else {
            eventDao.delete(event);
        }
    }

    public void handleRetry(final List<Event> events) {
        for (final Event event : events) {
            handleRetry(event);
        }
    }

    /**
     * A null event is ignored.
     */
    public void store(final Event event) {
        if (event != null) {
            eventDao.insert(event);
        }
    }

    public void clearAllEvents() throws SQLException {
        eventDao.deleteAll();
    }
}
