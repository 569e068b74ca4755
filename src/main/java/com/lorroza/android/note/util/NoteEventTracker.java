/*
 * Static entry point for app analytics. Each public method asks NoteEventBuilder for the matching
 * Event and passes it to track, which forwards it to Tracker.track. The class keeps no state apart
 * from its logger, so callers can use it from anywhere without an instance.
 */
package com.lorroza.android.note.util;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.tracker.Tracker;
import com.lorroza.android.tracker.model.Event;

public class NoteEventTracker {

    private static final Logger LOG = new Logger(NoteEventTracker.class.getSimpleName());

    public static void serviceUpdate(String serviceName, String serviceStatus) {
        Event serviceEvent = NoteEventBuilder.serviceUpdate(serviceName, serviceStatus);
        track(serviceEvent);
    }

    public static void themeChange(boolean isDarkTheme) {
        Event themeEvent = NoteEventBuilder.themeChange(isDarkTheme);
        track(themeEvent);
    }

    public static void supportEmail() {
        Event supportEmailEvent = NoteEventBuilder.supportEmail();
        track(supportEmailEvent);
    }

    /**
     * The builder turns an exception without a message into the "Unknown reason" payload.
     */
    public static void error(Exception e) {
        Event errorEvent = NoteEventBuilder.error(e);
        track(errorEvent);
    }

    public static void noteFailuresDelete() {
        Event noteFailureEvent = NoteEventBuilder.noteFailureDelete();
        track(noteFailureEvent);
    }

    public static void noteFailuresRetry(int numberOfNotes) {
        Event noteFailureEvent = NoteEventBuilder.noteFailureRetry(numberOfNotes);
        track(noteFailureEvent);
    }

    public static void noteFailuresReopen() {
        Event noteFailureEvent = NoteEventBuilder.noteFailureReopen();
        track(noteFailureEvent);
    }

    public static void noteSend() {
        Event noteSendEvent = NoteEventBuilder.noteSend();
        track(noteSendEvent);
    }

    /**
     * Single path to Tracker, so every event made here is sent the same way.
     */
    private static void track(Event event) {
        Tracker.track(event);
    }


}
