/*
 * Registers crash reporting at construction, using the app id from string resources, and lets
 * callers record handled exceptions. Both paths share one listener, which turns on automatic crash
 * upload.
 */
package com.lorroza.android.note.external;

import android.content.Context;

import com.lorroza.android.note.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

/**
 * Handles connections to HockeyApp, used for crash reporting.
 */
public class HockeyManager {

    /**
     * Returning true makes the crash manager send stored crash reports without asking the user
     * first.
     */
    private CrashManagerListener crashManagerListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    };

    public HockeyManager(Context context) {

        // initialize crash reporting
        CrashManager.register(context, context.getString(R.string.hockey_app_id), crashManagerListener);
    }

    /**
     * Stores the throwable through the library's exception handler with the shared listener, so it
     * is handled like a crash report.
     */
    public void logException(Throwable throwable) {
        ExceptionHandler.saveException(throwable, crashManagerListener);
    }
}
