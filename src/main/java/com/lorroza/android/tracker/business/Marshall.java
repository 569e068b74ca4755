package com.lorroza.android.tracker.business;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.tracker.db.dao.EventDao;
import com.lorroza.android.tracker.model.Event;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Moves stored events into a batch for the SendQueue. The loading runs on the queue thread, after
 * the stores queued before it.
 */
public class Marshall {

    private static final Logger LOG = new Logger(Marshall.class);

    static final int BATCH_SIZE = 50;

    private final SendQueue sendQueue;
    private final EventDao eventDao;
    private final Queue queue;

    /**
     * Set while a load waits on the queue, so a second load cannot pick up the same events before
     * the first batch is sent.
     */
    private final AtomicBoolean loadPending = new AtomicBoolean(false);

    public Marshall(final SendQueue sendQueue, final EventDao eventDao, final Queue queue) {
        this.sendQueue = sendQueue;
        this.eventDao = eventDao;
        this.queue = queue;
    }

    void loadUnsentEvents() {
        if (!loadPending.compareAndSet(false, true)) {
            return;
        }
        queue.queue(new Runnable() {
            @Override
            public void run() {
                loadPending.set(false);
                final List<Event> events = eventDao.findOldest(BATCH_SIZE);
                if (!events.isEmpty()) {
                    LOG.debug("Loaded " + events.size() + " unsent events");
                    sendQueue.queue(events);
                }
            }
        });
    }
}
