/*
 * Created once at startup and then read through get. It holds the shared PreferenceAccessor and
 * the system SensorManager, which is taken from the application context.
 */
package com.lorroza.android.note.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.lorroza.android.note.db.PreferenceAccessor;

/**
 * Hands out the app-wide parts that need the application context. initialize must run once,
 * after PreferenceAccessor.initialize and before BusinessDepot is first used.
 */
public class InternalDepot {

    private static InternalDepot instance;

    private final PreferenceAccessor preferenceAccessor;

    private final SensorManager sensorManager;

    private InternalDepot(Context context) {
        preferenceAccessor = PreferenceAccessor.getInstance();
        // The application context is used, so the static instance does not keep a passed Activity
        // alive.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized void initialize(Context context) {
        // A second call throws instead of replacing parts that callers may already hold.
        if (instance != null) {
            throw new IllegalStateException("Already initialized!");
        }
        instance = new InternalDepot(context);
    }

    /**
     * Returns null until initialize has run.
     */
    public static InternalDepot get() {
        return instance;
    }

    public PreferenceAccessor getPreferencesAccessor() {
        return preferenceAccessor;
    }

    public SensorManager getSensorManager() {
        return sensorManager;
    }
}
