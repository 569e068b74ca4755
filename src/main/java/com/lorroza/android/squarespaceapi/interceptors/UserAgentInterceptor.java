/*
 * Adds four identification headers to every outgoing request: the JVM's http.agent property, an
 * app string supplied by the caller, the Android SDK level and a hardware description. The
 * hardware value starts as product and model. It is replaced with manufacturer and market name if
 * the DeviceNameProvider later reports both.
 */
package com.lorroza.android.squarespaceapi.interceptors;

import android.os.Build;

import com.lorroza.android.commons.device.DeviceInfo;
import com.lorroza.android.commons.device.DeviceInfoListener;
import com.lorroza.android.commons.device.DeviceNameProvider;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private static final String HARDWARE_STRING_FORMAT = "%s,%s";
    /**
     * Read once when the interceptor is created, so later changes to the property are not seen.
     */
    private final String agentHeader = System.getProperty("http.agent");
    private final String appHeader;
    private final String osHeader;
    /**
     * Not final because the device-name callback may overwrite it after construction; requests
     * sent before that use the Build.PRODUCT,Build.MODEL fallback.
     */
    private String hardwareHeader;

    public UserAgentInterceptor(final DeviceNameProvider deviceNameProvider, final String appHeader) {
        this.appHeader = appHeader;
        this.osHeader = "android/" + Build.VERSION.SDK_INT;
        this.hardwareHeader = String.format(HARDWARE_STRING_FORMAT, Build.PRODUCT, Build.MODEL);
        this.retrieveAndSetDeviceName(deviceNameProvider);
    }

    private void retrieveAndSetDeviceName(final DeviceNameProvider deviceNameProvider) {
        deviceNameProvider.retrieveDeviceName(new DeviceInfoListener() {
            @Override
            public void onDeviceInfoRetrieved(final DeviceInfo deviceInfo) {
                // Both parts must be non-null, or the fallback stays in place; a retrieval error
                // also keeps it.
                if (deviceInfo != null && deviceInfo.getManufacturer() != null && deviceInfo.getMarketName() != null) {
                    hardwareHeader = String.format(HARDWARE_STRING_FORMAT, deviceInfo.getManufacturer(), deviceInfo.getMarketName());
                }
            }

            @Override
            public void onDeviceInfoRetrievalError(final Exception error) {
                // no-op
            }
        });
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();

        // Starts from the request's existing headers and uses add, so any same-named headers
        // already present are kept alongside these.
        Headers.Builder headerBuilder = request.headers().newBuilder();
        headerBuilder.add("User-Agent", agentHeader);
        headerBuilder.add("X-MOBILE-APP", appHeader);
        headerBuilder.add("X-MOBILE-OS", osHeader);
        headerBuilder.add("X-MOBILE-HW", hardwareHeader);

        Request requestWithUserAgent = request.newBuilder().headers(headerBuilder.build()).build();
        return chain.proceed(requestWithUserAgent);
    }
}
