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

    @Override
    public void onCreate() {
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
