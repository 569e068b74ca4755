/*
 * Reports device details and the first-install event when DeviceNameProvider delivers device
 * information. The callback stores manufacturer, market name, model and codename as Tracker
 * attributes. It then checks a private SharedPreferences flag and tracks an install event only if
 * the flag is unset. On a retrieval error, neither the attributes nor the install check run.
 */
package com.lorroza.android.tracker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorroza.android.commons.device.DeviceInfo;
import com.lorroza.android.commons.device.DeviceInfoListener;
import com.lorroza.android.commons.device.DeviceNameProvider;
import com.lorroza.android.commons.util.Logger;

class DeviceInformationHelper {
    private static final String PREFERENCES_NAME = "sqspTrackerPreferences";
    private static final String PREF_INSTALLED = "sqspIsInstalled";


    private static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    private static final String DEVICE_NAME = "deviceName";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_CODE_NAME = "deviceCodeName";
    private static final Logger LOG = new Logger(DeviceInformationHelper.class.getSimpleName());

    static void initializeDeviceInformation(final Application application) {
        DeviceNameProvider provider = new DeviceNameProvider(application);
        provider.retrieveDeviceName(new DeviceInfoListener() {
            @Override
            public void onDeviceInfoRetrieved(DeviceInfo info) {
                // A null info skips the attributes but still runs the install check.
                if(info != null) {
                    try {
                        // A null field removes that attribute, through
                        // Tracker.setCustomAttribute's null handling.
                        Tracker.setCustomAttribute(DEVICE_MANUFACTURER, info.getManufacturer());
                        Tracker.setCustomAttribute(DEVICE_NAME, info.getMarketName());
                        Tracker.setCustomAttribute(DEVICE_MODEL, info.getModel());
                        Tracker.setCustomAttribute(DEVICE_CODE_NAME, info.getCodename());
                    } catch (Exception e) {
                        LOG.error("Error in device name callback", e);
                    }
                }

                trackInstallation(application);
            }

            @Override
            public void onDeviceInfoRetrievalError(Exception error) {
                LOG.error("Error retrieving device name.", error);
            }
        });
    }

    /**
     * The flag lives in app-private preferences, so once set it stays set until the app's data is
     * cleared. apply writes it asynchronously.
     */
    private static void trackInstallation(Application application) {
        try {
            SharedPreferences preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            boolean isInstalled = preferences.getBoolean(PREF_INSTALLED, false);
            if (!isInstalled) {
                Tracker.track(AppEventBuilder.installed());
                preferences.edit().putBoolean(PREF_INSTALLED, true).apply();
            }
        } catch (Exception e) {
            LOG.error("Error tracking install event", e);
        }
    }

}
