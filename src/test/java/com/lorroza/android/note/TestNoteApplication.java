package com.lorroza.android.note;

import com.lorroza.android.note.otto.BusProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric creates the Application anew for each test but keeps static fields within a run: this
 * clears the app's singletons and the bus's subscribers first, as a new process would have them.
 */
public class TestNoteApplication extends NoteApplication {

    private static final String[] SINGLETONS = {
            "com.lorroza.android.note.db.PreferenceAccessor",
            "com.lorroza.android.note.db.dao.DaoDepot",
            "com.lorroza.android.note.internal.InternalDepot",
            "com.lorroza.android.note.internal.StorageAccessor",
            "com.lorroza.android.note.external.ExternalDepot",
            "com.lorroza.android.note.service.ServiceDepot",
            "com.lorroza.android.note.service.ServiceRemover",
            "com.lorroza.android.note.business.BusinessDepot",
            "com.lorroza.android.note.business.NoteManager",
            "com.lorroza.android.note.business.ImageResizer",
            "com.lorroza.android.note.business.NoteSubjectBuilder",
            "com.lorroza.android.note.business.NoteContentBuilder",
            "com.lorroza.android.note.ui.auth.ServiceAuthenticator",
            "com.lorroza.android.squarespaceapi.PostForge",
            "com.lorroza.android.tracker.TrackerFactory",
            "com.lorroza.android.tracker.db.TrackingDatabaseHelper",
    };

    /**
     * Stands for the platform's uncaught-exception handler (which would end the process) and keeps
     * the last crash it got. Set anew before each start: the app's crash handlers wrap the handler
     * they find, and wrapping the previous test's chain would loop.
     */
    public static volatile Throwable lastCrash;
    private static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = (thread, e) -> {
        lastCrash = e;
        e.printStackTrace();
    };

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                Field field = BusProvider.getBus().getClass().getSuperclass().getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(BusProvider.getBus())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
