/*
 * Feeds per-request network statistics from an OkHttp stats interceptor into a caller-supplied
 * NetworkEventTrackerBridge as JSON. buildNetworkStatsInterceptor wires a persistent stats handler
 * to a listener. On each success or error callback, the listener skips event-recording calls,
 * fills the cached carrier name, builds a NetworkEvent from the request stats and connectivity
 * info, and passes its JSON object to the bridge. NetworkEvent derives the site id, templated
 * endpoint, duration, connection type and radio type, and ConnectivityType holds the connection
 * labels.
 */
package com.lorroza.android.squarespaceapi.interceptors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.flipkart.okhttpstats.NetworkInterceptor;
import com.flipkart.okhttpstats.handler.OnResponseListener;
import com.flipkart.okhttpstats.handler.PersistentStatsHandler;
import com.flipkart.okhttpstats.interpreter.DefaultInterpreter;
import com.flipkart.okhttpstats.interpreter.NetworkInterpreter;
import com.flipkart.okhttpstats.model.RequestStats;
import com.flipkart.okhttpstats.reporter.NetworkEventReporterImpl;
import com.lorroza.android.commons.util.Logger;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatsEventTracker {

    private final static Logger LOG = new Logger(NetworkStatsEventTracker.class.getSimpleName());
    /**
     * Carrier name shared by every listener this class builds. It is filled lazily from
     * TelephonyManager on the first tracked response, and looked up again on later responses while
     * it is null or empty.
     */
    private static String carrierName;
    /**
     * Host suffix that getSquarespaceSubDomain uses to cut the site id out of request hosts.
     */
    private static final String SQUARESPACE_DOMAIN = "sitehost.example";

    /**
     * Builds an {@link com.flipkart.okhttpstats.NetworkInterceptor} which will
     * track network stats and pass them to the custom {@link NetworkEventTrackerBridge} implementation
     */
    public static NetworkInterceptor buildNetworkStatsInterceptor(Context context, NetworkEventTrackerBridge networkEventTrackerBridge) {

        // The handler receives reported stats and notifies the listener added on the next line;
        // that listener also keeps the context for the telephony lookup.
        PersistentStatsHandler networkRequestStatsHandler = new PersistentStatsHandler(context);
        networkRequestStatsHandler.addListener(getStatsResponseListener(context, networkEventTrackerBridge));

        // Chain of delivery: the interceptor reports through the interpreter to the reporter,
        // which forwards to the handler and so to the listener.
        NetworkInterpreter networkInterpreter = new DefaultInterpreter(new NetworkEventReporterImpl(networkRequestStatsHandler));
        return new NetworkInterceptor.Builder()
                .setNetworkInterpreter(networkInterpreter)
                .setEnabled(true).build();
    }


    /**
     * Gets the response listener which will build a {@link NetworkEvent} from the output of the stats reporter and
     * deliver it to the passed in network event tracker bridge
     */
    @NonNull
    private static OnResponseListener getStatsResponseListener(final Context context, final NetworkEventTrackerBridge networkEventTrackerBridge) {
        return new OnResponseListener() {
            @Override
            public void onResponseSuccess(NetworkInfo networkInfo, RequestStats requestStats) {
                trackResponseEvent(networkInfo, requestStats, null, true);
            }

            @Override
            public void onResponseError(NetworkInfo networkInfo, RequestStats requestStats, Exception e) {
                trackResponseEvent(networkInfo, requestStats, e, false);
            }

            /**
             * Builds a {@link NetworkEvent} with the given params and delivers it to the {@link NetworkEventTrackerBridge}
             */
            private void trackResponseEvent(final NetworkInfo networkInfo,
                                            final RequestStats requestStats,
                                            final Exception error,
                                            final boolean isSuccess) {
                // Everything below, including the bridge call, is wrapped so that a failure is
                // only logged and never propagates back to the stats handler that invoked the
                // listener.
                try {
                    // Don't track the calls that record events themselves
                    if (!isATrackerCall(requestStats)) {

                        // An empty operator name is not cached as final, so the lookup repeats on
                        // later responses until a non-empty name is stored.
                        if (carrierName == null || carrierName.isEmpty()) {
                            final TelephonyManager manager =
                                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            carrierName = manager.getNetworkOperatorName();
                        }

                        // The constructor can throw MalformedURLException and getEventJSONObject
                        // can throw JSONException; both end in the catch below.
                        NetworkEvent networkEvent = new NetworkEvent(carrierName, networkInfo, requestStats, error, isSuccess);
                        networkEventTrackerBridge.onNetworkEvent(networkEvent.getEventJSONObject());
                    }
                } catch (Exception e) {
                    LOG.error("Error collecting network stats", e);
                }
            }

            private boolean isATrackerCall(RequestStats requestStats) {
                // Matches by path suffix only, so these two event paths are excluded on any host,
                // which keeps the event upload from producing events about itself.
                return requestStats.url.getPath().endsWith("/api/2/events/RecordEvent") || requestStats.url.getPath().endsWith("/api/2/events/RecordEvents");
            }
        };
    }


    /**
     * Class for passing back a network event to the custom network event tracker bridge
     */
    private static class NetworkEvent {
        /**
         * Placeholder written into the endpoint wherever a 24-character hex id was found in the
         * path.
         */
        private final static String ID_STUB = "{objectid}";
        /**
         * Matches any run of 24 hex digits, case-insensitive, with no word boundaries. A 30-digit
         * run loses only its first 24 digits, and a 48-digit run becomes two stubs.
         */
        private final static Pattern PATH_ID_STRIP_PATTERN = Pattern.compile("([a-f0-9]){24}", Pattern.CASE_INSENSITIVE);

        private String siteId;
        private String methodType;
        private String path;
        private String endpoint;
        private Long duration;
        private long requestSize;
        private long responseSize;
        private Integer statusCode;
        private String connectionType;
        private String error;
        private String cellularProvider;
        private String radioType;
        private boolean success;

        /**
         * Copies request stats and connectivity into fields; any field left unset here stays null
         * and is then absent from the JSON.
         */
        private NetworkEvent(String carrierName, NetworkInfo networkInfo, RequestStats requestStats, Exception error, boolean success) throws MalformedURLException {

            this.success = success;

            // Pull the siteId from the url host
            this.siteId = getSquarespaceSubDomain(requestStats.url.getHost());

            // Get the method type - usually GET, PUT, DELETE
            this.methodType = requestStats.methodType;
            this.path = requestStats.url.getPath();
            // Get the endpoint from the path
            this.endpoint = buildEndpointFromPath(path);

            this.requestSize = requestStats.requestSize;
            this.responseSize = requestStats.responseSize;
            // A status code of 0 is stored as null. Likewise, duration is null unless startTime is
            // positive; a start of 1000 and an end of 1250 give 250.
            this.statusCode = requestStats.statusCode != 0 ? requestStats.statusCode : null;

            // Get the time duration
            this.duration = (requestStats.startTime > 0) ? (requestStats.endTime - requestStats.startTime) : null;

            // Determine the connection type
            if (networkInfo != null && networkInfo.isConnected()) {
                // Only a connected network is classified. Wi-Fi gives "wifi"; mobile gives "wwan"
                // plus the carrier name and radio generation; any other connected type leaves
                // connectionType null.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    this.connectionType = ConnectivityType.WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    this.connectionType = ConnectivityType.WWAN;
                    this.cellularProvider = carrierName;
                    this.radioType = getNetworkType(networkInfo.getSubtype());
                } else {
                    this.connectionType = null;
                }
            } else {
                // A null or disconnected NetworkInfo is reported as "offline", which also leaves
                // cellularProvider and radioType null.
                this.connectionType = ConnectivityType.OFFLINE;
            }

            // Only the exception's message is kept, and that message can itself be null.
            if(error != null) {
                this.error = error.getMessage();
            }

        }


        /**
         * Builds an endpoint based on the request path.
         * Since the path contains object ids, this method will strip most ids and replace with the ID_STUB
         */
        private String buildEndpointFromPath(String path) {
            // Strip the id's from the path for the endpoint
            Matcher m = PATH_ID_STRIP_PATTERN.matcher(path);
            // For example, "/api/content/" followed by 24 hex characters and "/items" becomes
            // "/api/content/{objectid}/items", so requests to the same route share one endpoint
            // value.
            return m.replaceAll(ID_STUB);
        }

        /**
         * Parses the site subdomain from a host string
         * @param host The host name
         * @return The subdomain
         */
        private static String getSquarespaceSubDomain(final String host) {
            // For a host of "mysite." followed by SQUARESPACE_DOMAIN, lastIndexOf returns 7 and
            // substring(0, 6) yields "mysite", dropping the dot before the domain.
            if (host != null && host.contains(SQUARESPACE_DOMAIN)) {
                final int index = host.lastIndexOf(SQUARESPACE_DOMAIN);
                // An index of 0 means the host is the bare domain with no subdomain, which falls
                // through to null.
                if (index > 0) {
                    return host.substring(0, index - 1);
                }
            }
            return null;
        }

        /**
         * Gets the network type
         */
        private static String getNetworkType(final int subType) {
            String networkType;
            // Maps TelephonyManager subtypes to a generation label; subtypes not listed, such as
            // NETWORK_TYPE_UNKNOWN, produce null.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkType = "2g";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "3g";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4g";
                    break;

                default:
                    networkType = null;
            }

            return networkType;
        }

        /**
         * Gets a {@link JSONObject} for this network event
         * @return JSONObject which represents this network event
         */
        private JSONObject getEventJSONObject() throws JSONException {
            // Android's JSONObject.put removes the key when the value is null, so a null siteId,
            // statusCode, duration, connection field or error is simply omitted from the event.
            JSONObject networkEventObj = new JSONObject();
            networkEventObj.put("siteId", siteId);
            networkEventObj.put("methodType", methodType);
            networkEventObj.put("path", path);
            networkEventObj.put("endpoint", endpoint);
            networkEventObj.put("requestSize", requestSize);
            networkEventObj.put("responseSize", responseSize);
            networkEventObj.put("statusCode", statusCode);
            networkEventObj.put("duration", duration);
            networkEventObj.put("connectionType", connectionType);
            networkEventObj.put("error", error);
            networkEventObj.put("cellularProvider", cellularProvider);
            networkEventObj.put("radioType", radioType);
            networkEventObj.put("success", success);

            return networkEventObj;
        }
    }


    /**
     * Class for holding constants correlating to mobile connectivity types
     */
    private static class ConnectivityType {
        /**
         * Labels written to the event's connectionType field.
         */
        final static String WWAN = "wwan";
        final static String WIFI = "wifi";
        final static String OFFLINE = "offline";
    }
}
