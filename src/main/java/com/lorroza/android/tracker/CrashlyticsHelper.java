/*
 * Wraps Crashlytics and Answers calls so that failures are logged instead of reaching the caller;
 * entry points also check that Crashlytics is initialized. init sets up Fabric and installs a
 * process-wide uncaught-exception handler. That handler first records a "crash" event through
 * Tracker, then delegates to the handler that was in place before. init also registers a Logger
 * listener that forwards any logged Throwable to logException. KPI events are converted into
 * Answers custom events, and empty or email-like string values are dropped.
 */
package com.lorroza.android.tracker;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.lorroza.android.commons.util.LogListener;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.tracker.model.Event;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class CrashlyticsHelper {
    private static final Logger LOG = new Logger(CrashlyticsHelper.class.getSimpleName());
    /**
     * The handler that was in place before init, kept so crashes still reach it. It is null until
     * init runs, or if none was set.
     */
    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    private static final Thread.UncaughtExceptionHandler internalCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The crash event is recorded before delegating, because the default Android handler
            // may end the process.
            reportCrashEventToTracker(ex);
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Only the message is stored; a null message leaves the key unset, since put with a null value
     * removes it. Any failure here is logged so the crash still reaches the previous handler.
     */
    private static void reportCrashEventToTracker(Throwable ex) {
        try {
            JSONObject errorData = new JSONObject();
            if (ex != null) {
                errorData.put("error", ex.getMessage());
            }
            final Event mobileCrashEvent = new Event.Builder()
                    .name("crash")
                    .timestamp(new Date())
                    .data(errorData)
                    .build();
            Tracker.track(mobileCrashEvent);
        } catch (Exception e) {
            LOG.error("Failed to report crash event to tracker", e);
        }
    }

    /**
     * The null check keeps calls made before init from reaching Crashlytics.
     */
    public static void setCustomAttribute(String key, String value) {
        try {
            if (Crashlytics.getInstance() != null) {
                Crashlytics.setString(key, value);
            } else {
                LOG.error("Set custom attr called before init");
            }
        } catch (Exception e) {
            LOG.error("Failed to set custom attribute: " + key, e);
        }
    }

    /**
     * Order matters here. Fabric is set up first, so the setCustomAttribute at the end finds an
     * instance. The previous default handler is read before ours replaces it; reading it
     * afterwards would make our handler delegate to itself. When isEnabled is false the core is
     * built disabled, but the handler and the listener are still installed.
     */
    static void init(Application application, String installationId, boolean isEnabled) {
        try {
            Fabric.with(application,
                    new Crashlytics.Builder()
                            .core(new CrashlyticsCore.Builder()
                                    .disabled(!isEnabled)
                                    .build())
                            .build());
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(internalCaughtExceptionHandler);
            // Only log entries that carry a Throwable are forwarded; plain messages are not sent.
            Logger.setLogListener(new LogListener() {
                @Override
                public void onLogEvent(int priority, String tag, String msg, Throwable e) {
                    if (e != null) {
                        logException(e);
                    }
                }
            });

            setCustomAttribute("installationId", installationId);
        } catch (Exception e) {
            LOG.error("Crashlytics init issue", e);
        }
    }

    public static void logCustomKPI(Event customEvent) {
        try {
            CustomEvent fabricEvent = getCustomEventFromAnalyticsEvent(customEvent);
            logCustomEvent(fabricEvent);
        } catch (Exception e) {
            LOG.error("Unable to send KPI", e);
        }
    }

    private static void logCustomEvent(CustomEvent customEvent) {
        try {
            Answers answers = Answers.getInstance();
            // Does nothing when Answers has no instance or the conversion produced null.
            if (answers != null && customEvent != null) {
                answers.logCustom(customEvent);
            }
        } catch (Exception e) {
            LOG.error("Unable to send KPI", e);
        }
    }

    /**
     * The state word ("started", "resumed" and so on) doubles as the custom key. Each key
     * therefore holds the class name of the activity that last reached that state. A null activity
     * throws, and the catch logs it.
     */
    static void logScreenVisitEvent(Activity activity, String state) {
        try {
            if (Crashlytics.getInstance() != null) {
                String activityName = activity.getClass().getSimpleName();
                String message = " Screen " + state + ": " + activityName;
                Crashlytics.log(message);
                setCustomAttribute(state, activityName);
            } else {
                LOG.error("Crashlytics log called before init.");
            }
        } catch (Exception e) {
            LOG.error("Error logging screen visits", e);
        }
    }

    /**
     * Only String, Boolean and Number values are copied; nested objects, arrays and JSON null are
     * skipped. Empty strings and strings matching Android's email pattern are not sent and log an
     * error. Booleans become "true" or "false" strings, while numbers keep their numeric type. If
     * a failure happens part-way, the event is returned with the attributes added so far.
     */
    private static CustomEvent getCustomEventFromAnalyticsEvent(Event analyticsEvent) {
        CustomEvent fabricEvent = new CustomEvent(analyticsEvent.getName());
        try {
            JSONObject data = analyticsEvent.getData();
            if (data != null) {
                final Iterator<String> iter = data.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    final Object value = data.get(key);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        if (!TextUtils.isEmpty(stringValue) && !Patterns.EMAIL_ADDRESS.matcher(stringValue).matches()) {
                            fabricEvent.putCustomAttribute(key, stringValue);
                        } else {
                            LOG.error("Trying to log email to a KPI event: " + analyticsEvent.getName());
                        }
                    } else if (value instanceof Boolean) {
                        Boolean booleanValue = (Boolean) value;
                        fabricEvent.putCustomAttribute(key, Boolean.toString(booleanValue));
                    } else if (value instanceof Number) {
                        Number numberValue = (Number) value;
                        fabricEvent.putCustomAttribute(key, numberValue);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Error logging fabric event", e);
        }

        return fabricEvent;
    }

    public static void logException(Throwable throwable) {
        try {
            if (Crashlytics.getInstance() != null) {
                Crashlytics.logException(throwable);
            } else {
                // Failures here are written with android.util.Log, which has no tie to the Logger
                // listener set in init.
                Log.e("CrashlyticsHelper", "Crashlytics log called before init.");
            }
        } catch (Exception e) {
            Log.e("CrashlyticsHelper", "Error trying to log to crashlytics");
        }
    }
}
