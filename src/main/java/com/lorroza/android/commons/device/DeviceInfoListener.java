/*
 * Receives either the retrieved device details or the failure that prevented them.
 */
package com.lorroza.android.commons.device;

public interface DeviceInfoListener {
    void onDeviceInfoRetrieved(DeviceInfo deviceInfo);
    void onDeviceInfoRetrievalError(Exception exception);
}
