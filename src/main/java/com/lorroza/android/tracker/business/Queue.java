/*
 * Runs submitted tasks in order on one background thread fed by a blocking queue. Any thread may
 * call queue() to add a task, and clearAllEvents() drops tasks that have not started yet, though
 * not the one already running. Nothing runs until startQueueProcessing() is called; tasks queued
 * before then wait in the queue.
 */
package com.lorroza.android.tracker.business;

import com.lorroza.android.commons.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class Queue {

    private static final Logger LOG = new Logger(Queue.class);

    private final LinkedBlockingQueue<Runnable> dispatcherQueue = new LinkedBlockingQueue<>();
    private final Object lock = new Object();

    private DispatchingThread thread;

    /**
     * May be called only once per instance; a second call throws, so one thread drains the queue.
     */
    public void startQueueProcessing() {
        if (thread != null) {
            throw new IllegalStateException("Queue processing has already begun!");
        }
        thread = new DispatchingThread();
        thread.start();
    }

    void queue(final Runnable runnable) {
        synchronized (lock) {
            dispatcherQueue.add(runnable);
        }
    }

    void clearAllEvents() {
        synchronized (lock) {
            dispatcherQueue.clear();
        }
    }

    /**
     * Runs queued tasks one at a time, waiting for the next one when the queue is empty.
     */
    private class DispatchingThread extends Thread {

        DispatchingThread() {
            super("DispatchingThread");
        }

        @Override
        public void run() {
            // The loop never exits on its own. A task that throws is logged and the next task
            // still runs.
            while(true) {
                try {
                    // Blocks until a task is available, so an idle thread waits here.
                    final Runnable runnable = dispatcherQueue.take();
                    runnable.run();
                } catch (InterruptedException e) {}
                catch (Throwable throwable) {
                    LOG.error("Error", throwable);
                }
            }
        }
    }
}
