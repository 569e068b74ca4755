// Stand-in for com.crashlytics.android.answers.Answers (Answers kit of the Fabric SDK, not served).
// Only the members CrashlyticsHelper calls. Logged events are kept in memory; nothing is sent.
package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {

    private static volatile Answers instance;

    private final List<CustomEvent> customEvents = new CopyOnWriteArrayList<>();

    /** Null until Fabric.with has installed an enabled Crashlytics kit, which brings Answers. */
    public static Answers getInstance() {
        return instance;
    }

    /** Called when Fabric.with installs the Crashlytics kit. */
    public static void install(Answers answers) {
        instance = answers;
    }

    public void logCustom(CustomEvent event) {
        customEvents.add(event);
    }
}
