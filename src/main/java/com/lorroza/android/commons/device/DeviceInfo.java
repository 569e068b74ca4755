/*
 * Immutable snapshot of a device's manufacturer, market name, codename and model. The values are
 * copied once from the DeviceName library's result, then handed to a DeviceInfoListener.
 */
package com.lorroza.android.commons.device;

import com.jaredrummler.android.device.DeviceName;

public class DeviceInfo {

    private final String manufacturer;
    private final String marketName;
    private final String codename;
    private final String model;

    public DeviceInfo(DeviceName.DeviceInfo deviceInfo) {
        manufacturer = deviceInfo.manufacturer;
        // The market name comes from getName() rather than a field, unlike the other three values.
        marketName = deviceInfo.getName();
        codename = deviceInfo.codename;
        model = deviceInfo.model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getCodename() {
        return codename;
    }

    public String getModel() {
        return model;
    }
}
