/*
 * Wraps a list of events in one task for Queue, and Sender sends that list as one batch only when
 * the task runs. The list is captured by reference, not copied.
 */
package com.lorroza.android.tracker.business;

import com.lorroza.android.tracker.model.Event;

import java.util.List;

/**
 * Sends batches of stored events on the queue thread.
 */
public class SendQueue {

    private final Queue queue;
    private final Sender sender;

    public SendQueue(final Queue queue, final Sender sender) {
        this.queue = queue;
        this.sender = sender;
    }

    void queue(final List<Event> events) {
        queue.queue(new Runnable() {
            @Override
            public void run() {
                sender.sendBatch(events);
            }
        });
    }
}
