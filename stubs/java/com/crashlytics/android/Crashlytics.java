// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the Fabric SDK, not served).
// Only the members CrashlyticsHelper calls. Nothing is sent anywhere: what the kit is given is kept in
// memory, where a test can read it.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    private static volatile Crashlytics instance;

    private final CrashlyticsCore core;
    private final Answers answers = new Answers();
    private final List<String> loggedLines = new CopyOnWriteArrayList<>();
    private final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<>();
    private final Map<String, String> strings = new ConcurrentHashMap<>();

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Null until Fabric.with has installed the kit. */
    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String msg) {
        Crashlytics crashlytics = enabledInstance();
        if (crashlytics != null) {
            crashlytics.loggedLines.add(msg);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = enabledInstance();
        if (crashlytics != null && throwable != null) {
            crashlytics.loggedExceptions.add(throwable);
        }
    }

    /** A null value removes the key. */
    public static void setString(String key, String value) {
        Crashlytics crashlytics = enabledInstance();
        if (crashlytics != null && key != null) {
            if (value == null) {
                crashlytics.strings.remove(key);
            } else {
                crashlytics.strings.put(key, value);
            }
        }
    }

    private static Crashlytics enabledInstance() {
        Crashlytics crashlytics = instance;
        return crashlytics != null && !crashlytics.core.isDisabled() ? crashlytics : null;
    }

    /** Called by Fabric.with. */
    public static void install(Crashlytics crashlytics) {
        instance = crashlytics;
        Answers.install(crashlytics.core.isDisabled() ? null : crashlytics.answers);
        crashlytics.core.install();
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    /**
     * Only in this stub: the Crashlytics class has no getter for logged exceptions; tests read
     * here what logException kept.
     */
    public List<Throwable> getLoggedExceptions() {
        return loggedExceptions;
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
