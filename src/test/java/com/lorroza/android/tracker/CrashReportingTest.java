/*
 * Throws an uncaught exception on a worker thread and checks that each crash handler in the chain
 * records it: Crashlytics, a HockeyApp report file, the application's lastCrash and a tracker
 * "crash" event. It then checks that a logged error becomes a non-fatal Crashlytics report, that
 * AnalyticUtils writes a report only when neither the exception nor its cause is an IOException,
 * and that building a new HockeyManager uploads the saved reports and deletes their files.
 */
package com.lorroza.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.lorroza.android.commons.util.AnalyticUtils;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.TestNoteApplication;
import com.lorroza.android.note.external.HockeyManager;
import com.lorroza.android.note.ui.Screens;
import com.lorroza.android.tracker.db.TrackingDatabaseHelper;
import com.lorroza.android.tracker.db.dao.EventDao;
import com.lorroza.android.tracker.model.Event;

import net.hockeyapp.android.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import standin.Hockey;
import standin.Standin;

/** Crash reporting through the Crashlytics handler and log listener, and HockeyApp with its upload. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void uncaughtExceptionIsSavedByTheCrashHandlersAndUploadedAtTheNextStart() throws Exception {
        Standin.start();
        Throwable crash = new IllegalStateException("Crash in a worker");
        // crash is typed Throwable, and a Runnable lambda cannot throw a checked exception, so it
        // is cast to IllegalStateException.
        Thread worker = new Thread(() -> {
            throw (IllegalStateException) crash;
        });
        // join returns only after the uncaught exception handlers have run on the worker thread,
        // so the checks below see their results.
        worker.start();
        worker.join();

        // Crashlytics' handler, HockeyApp's handler, then the platform's, which would end the process.
        assertTrue(Crashlytics.getInstance().getCore().getCrashes().contains(crash));
        // Exactly one .stacktrace file is present, and it holds the crash message.
        assertEquals(1, hockeyReports().length);
        assertTrue(new String(Files.readAllBytes(hockeyReports()[0].toPath()), "UTF-8").contains("Crash in a worker"));
        // The very same exception object reaches the application's own handler.
        assertSame(crash, TestNoteApplication.lastCrash);
        // The tracker's handler stored a crash event first.
        EventDao eventDao = new EventDao(TrackingDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).dao(Event.class));
        // Searches the oldest 1000 events for a "crash" event whose "error" field holds the
        // worker's message.
        Screens.waitFor(() -> eventDao.findOldest(1000).stream().anyMatch(e -> e.getName().equals("crash")
                && "Crash in a worker".equals(e.getData().optString("error"))));

        // The log listener makes a logged throwable a non-fatal Crashlytics report.
        Exception logged = new IllegalArgumentException("Logged failure");
        new Logger("Test").error("Something failed", logged);
        assertTrue(Crashlytics.getInstance().getLoggedExceptions().contains(logged));

        // AnalyticUtils saves reports through HockeyManager, leaving out the ignored kinds.
        AnalyticUtils.log(new IOException("Ignored network failure"));
        // Wrapping the IOException does not get it reported either; the count stays at one.
        AnalyticUtils.log(new RuntimeException(new IOException("Ignored as a cause")));
        assertEquals(1, hockeyReports().length);
        // An exception with no IOException in it is written, so the count goes from one to two.
        AnalyticUtils.log(new IllegalStateException("Reported failure"));
        assertEquals(2, hockeyReports().length);

        // The next start registers HockeyApp again, which uploads the saved reports and deletes them.
        List<Hockey.Crash> crashes = Standin.hockey().crashes();
        int before = crashes.size();
        // Building a new HockeyManager registers HockeyApp again, as at the next start.
        new HockeyManager(RuntimeEnvironment.getApplication());
        // Waits until both saved reports appear among the platform's crashes and their files are
        // gone.
        Screens.waitFor(() -> crashes.size() == before + 2 && hockeyReports().length == 0);
        String appId = RuntimeEnvironment.getApplication().getString(R.string.hockey_app_id);
        // Both uploaded crashes carry the app id from resources, and one has the worker's message
        // in its "raw" field.
        assertTrue(crashes.subList(before, before + 2).stream().allMatch(c -> c.appId.equals(appId)));
        assertTrue(crashes.subList(before, before + 2).stream().anyMatch(c -> c.fields.get("raw").contains("Crash in a worker")));
    }

    private static File[] hockeyReports() {
        // Lists only the files ending in ".stacktrace" in HockeyApp's files directory.
        return new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".stacktrace"));
    }
}
