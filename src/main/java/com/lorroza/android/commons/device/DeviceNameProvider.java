/*
 * Asks the DeviceName library for the device's details and reports back through a
 * DeviceInfoListener. A result is wrapped in DeviceInfo, and an error is logged and passed on.
 */
package com.lorroza.android.commons.device;

import android.content.Context;

import com.jaredrummler.android.device.DeviceName;
import com.lorroza.android.commons.util.Logger;

/**
 * A class that exposes a callback to return a device's full marketing name and codename in-app.
 */
public class DeviceNameProvider {

    private static final Logger LOG = new Logger(DeviceNameProvider.class.getSimpleName());

    private final Context applicationContext;

    public DeviceNameProvider(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void retrieveDeviceName(DeviceInfoListener deviceInfoListener) {
        try {
            // The callback gets either a device result or an error, and a null result is treated
            // as failure.
            DeviceName.with(applicationContext).request((deviceInfo, error) -> {
                try {
                    if (deviceInfo != null) {
                        deviceInfoListener.onDeviceInfoRetrieved(new DeviceInfo(deviceInfo));
                    } else {
                        LOG.error("Error fetching device information", error);
                        deviceInfoListener.onDeviceInfoRetrievalError(error);
                    }
                } catch (Exception e) {
                    LOG.error("Error in device name callback", e);
                    deviceInfoListener.onDeviceInfoRetrievalError(e);
                }
            });
        } catch (Exception e) {
            // A failure while starting the request is only logged, and the listener is never
            // called in that case.
            LOG.error("Error initializing device information", e);
        }
    }
}
