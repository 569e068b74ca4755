package com.lorroza.android.commons.util;

/**
 * Receives every {@link Logger} call, with its android.util.Log priority.
 */
public interface LogListener {

    void onLogEvent(int priority, String tag, String msg, Throwable e);
}
