// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics core kit of the Fabric SDK,
// not served). Only the members CrashlyticsHelper calls. When enabled, installing it puts an uncaught
// exception handler in front of the existing one that keeps each crash in memory.
package com.crashlytics.android.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashlyticsCore {

    private final boolean disabled;
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Crashes seen by the handler installed through Fabric.with. */
    public List<Throwable> getCrashes() {
        return crashes;
    }

    /** Called when Fabric.with installs the Crashlytics kit. */
    public void install() {
        if (disabled) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                crashes.add(ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static class Builder {

        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
