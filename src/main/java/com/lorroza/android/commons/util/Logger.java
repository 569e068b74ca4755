/*
 * Each level method goes through log, which writes one line to the platform log and then passes
 * the raw message and throwable to a listener. That listener sits in a static field shared by
 * every Logger. The tag is fixed per instance, taken from a class's simple name or from a given
 * string.
 */
package com.lorroza.android.commons.util;

import android.util.Log;

/**
 * Logs through android.util.Log under a fixed tag and hands each call on to the shared
 * {@link LogListener}, if one is set.
 */
public class Logger {

    /**
     * volatile so that a listener set on one thread is seen by loggers on other threads; null
     * means nothing is passed on.
     */
    private static volatile LogListener logListener;

    private final String tag;

    public Logger(Class<?> clazz) {
        this(clazz.getSimpleName());
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public void verbose(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public void info(String msg) {
        log(Log.INFO, msg, null);
    }

    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public void warn(String msg, Throwable e) {
        log(Log.WARN, msg, e);
    }

    public void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    public void error(String msg, Throwable e) {
        log(Log.ERROR, msg, e);
    }

    private void log(int priority, String msg, Throwable e) {
        // With a throwable, its stack trace goes after a newline; String.valueOf keeps a null
        // message printable.
        Log.println(priority, tag, e == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(e));
        // The field is read once into a local, so a concurrent setLogListener(null) cannot clear
        // it between the check and the call.
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLogEvent(priority, tag, msg, e);
        }
    }
}
