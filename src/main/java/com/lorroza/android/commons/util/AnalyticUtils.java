package com.lorroza.android.commons.util;

import android.util.Log;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.transport.TTransportException;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.external.HockeyManager;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class AnalyticUtils {

    private static final Logger LOG = new Logger(AnalyticUtils.class.getSimpleName());
    /**
     * Looked up once when the class loads, so ExternalDepot must be ready before this class is
     * first used.
     */
    private static final HockeyManager HOCKEY_MANAGER = ExternalDepot.get().getHockeyManager();
    /**
     * Matching is by exact class. Subclasses of listed types, such as FileNotFoundException, are
     * still reported.
     */
    private static final Set<Class> IGNORED_THROWABLES = new HashSet<Class>();

    // Throwables (directly or as cause) that are not reported to Hockey.
    static {
        IGNORED_THROWABLES.add(IOException.class);
        IGNORED_THROWABLES.add(SquarespaceAuthException.class);
        IGNORED_THROWABLES.add(OutOfMemoryError.class);
        IGNORED_THROWABLES.add(JSONException.class);
        IGNORED_THROWABLES.add(EDAMUserException.class);
        IGNORED_THROWABLES.add(EDAMNotFoundException.class);
        IGNORED_THROWABLES.add(TTransportException.class);
    }

    private AnalyticUtils() {
        //Not intended for instantiation.
    }

    public static void log(final String tag, final String message, final Throwable exception) {
        Log.e(tag, message, exception);
        log(exception);
    }

    public static void log(final Logger log, final String message, final Throwable exception) {
        log.error(message, exception);
        log(exception);
    }

    /**
     * Null throwables are skipped. Any failure while reporting is logged and swallowed, so this
     * method never throws to its caller.
     */
    public static void log(final Throwable throwable) {
        try {
            if (shouldLogException(throwable)) {
                HOCKEY_MANAGER.logException(throwable);
            }
        } catch (final Exception exception) {
            LOG.error("Could not log to Hockey!", exception);
        }
    }

    /**
     * Checks only the throwable and its direct cause; deeper causes in the chain are not checked.
     */
    private static boolean shouldLogException(final Throwable throwable) {
        return throwable != null
                && !IGNORED_THROWABLES.contains(throwable.getClass())
                && (throwable.getCause() == null || !IGNORED_THROWABLES.contains(throwable.getCause().getClass()));
    }
}
