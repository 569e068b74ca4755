package com.lorroza.android.note.business;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorroza.android.note.internal.InternalDepot;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the accelerometer while it has listeners. A shake toggles the theme, then every
 * listener is told so it can restart its screen.
 */
public class ShakeManager implements SensorEventListener {

    public interface ShakeDetectListener {
        void shakeDetected();
    }

    // Acceleration, in multiples of gravity, that counts as a shake.
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    // Shakes closer together than this count as one.
    private static final long SHAKE_SLOP_TIME_MS = 1000;

    private final ThemeManager themeManager;

    private final SensorManager sensorManager;

    private final List<ShakeDetectListener> listeners = new ArrayList<ShakeDetectListener>();

    private long lastShakeTime;

    ShakeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
        this.sensorManager = InternalDepot.get().getSensorManager();
    }

    public void addListener(ShakeDetectListener listener) {
        if (listeners.isEmpty()) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }
        listeners.add(listener);
    }

    public void removeListener(ShakeDetectListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        long now = System.currentTimeMillis();
        if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShakeTime > SHAKE_SLOP_TIME_MS) {
            lastShakeTime = now;
            themeManager.toggleTheme();
            // A copy, as listeners may remove themselves while restarting.
            for (ShakeDetectListener listener : new ArrayList<ShakeDetectListener>(listeners)) {
                listener.shakeDetected();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
