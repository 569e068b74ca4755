/*
 * Central entry for recording events. track looks up the singleton from TrackerFactory, merges the
 * shared attribute map into the event through addMetaData, and queues the result on the
 * StoreQueue. Before TrackerFactory.initialize finishes, getTracker logs an error and the event is
 * dropped. The attribute setters keep values here, where they ride along with every later event.
 * Website id, installation id and member account id are also mirrored to Crashlytics; the email
 * and the website identifier are not.
 */
package com.lorroza.android.tracker;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.tracker.business.StoreQueue;
import com.lorroza.android.tracker.model.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {
    private static final Logger LOG = new Logger(Tracker.class);

    // These values are sent to the backend, changing them would alter
    // things on the backend.
    private static final String WEBSITE_ID = "websiteId";
    private static final String WEBSITE_IDENTIFIER = "websiteIdentifier";
    private static final String INSTALLATION_ID = "installationId";
    private static final String MEMBER_ACCOUNT_ID = "memberAccountId";
    private static final String MEMBER_ACCOUNT_EMAIL = "memberAccountEmail";

    /**
     * Static and concurrent, so attributes set from any thread, before or after initialization,
     * apply to every event tracked afterward. ConcurrentHashMap rejects null keys and values,
     * which setCustomAttribute filters out.
     */
    private static final ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<>();

    private final StoreQueue storeQueue;

    Tracker(StoreQueue storeQueue) {
        this.storeQueue = storeQueue;
    }

    private void record(Event event) {
        storeQueue.queue(event);
    }

    // This shall be the only way of adding events to tracker
    public static void track(Event event) {
        // Errors from merging or queueing are sent to Crashlytics and logged instead of reaching
        // the caller.
        try {
            Tracker tracker = TrackerFactory.getTracker();
            if (tracker != null) {
                event = addMetaData(event);
                tracker.record(event);
            }
        } catch (Exception e) {
            CrashlyticsHelper.logException(e);
            LOG.error("Error tracking an event", e);
        }
    }

    /**
     * Attributes overwrite event keys with the same name, and blank values are skipped. Name,
     * identifier, timestamp and data are copied into the new event.
     */
    private static Event addMetaData(Event event) throws JSONException {
        JSONObject data = event.getData();
        if (data == null) {
            data = new JSONObject();
        }
        // Example: data {"status":"reachable","websiteId":"a"} with the attribute websiteId="b"
        // ends as {"status":"reachable","websiteId":"b"}.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (!Utils.isBlank(entry.getValue())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        return new Event.Builder()
                .name(event.getName())
                .identifier(event.getIdentifier())
                .timestamp(event.getTimestamp())
                .data(data)
                .build();
    }

    /**
     * A null value removes the key, so passing null clears an attribute. A null key is ignored.
     */
    public static void setCustomAttribute(String key, String value) {
        if (key != null && value != null) {
            attributes.put(key, value);
        } else if (key != null) {
            attributes.remove(key);
        }
    }

    public static void setWebsiteId(String websiteId) {
        Tracker.setCustomAttribute(WEBSITE_ID, websiteId);
        CrashlyticsHelper.setCustomAttribute(WEBSITE_ID, websiteId);
    }

    public static void setInstallationId(String installationId) {
        Tracker.setCustomAttribute(INSTALLATION_ID, installationId);
        CrashlyticsHelper.setCustomAttribute(INSTALLATION_ID, installationId);
    }

    public static void setMemberAccountId(String memberAccountId) {
        Tracker.setCustomAttribute(MEMBER_ACCOUNT_ID, memberAccountId);
        CrashlyticsHelper.setCustomAttribute(MEMBER_ACCOUNT_ID, memberAccountId);
    }

    /**
     * The email goes only into the tracker map. On the KPI path, getCustomEventFromAnalyticsEvent
     * drops email-like strings.
     */
    public static void setMemberAccountEmail(String memberAccountEmail) {
        Tracker.setCustomAttribute(MEMBER_ACCOUNT_EMAIL, memberAccountEmail);
    }

    public static void setWebsiteIdentifier(String websiteIdentifier) {
        Tracker.setCustomAttribute(WEBSITE_IDENTIFIER, websiteIdentifier);
    }

    /**
     * Does nothing before initialization, since getTracker returns null.
     */
    public static void clearExistingEvents() {
        final Tracker tracker = TrackerFactory.getTracker();
        if (tracker != null) {
            tracker.storeQueue.clearExistingEvents();
        }
    }

    /**
     * The same event is sent to the tracker queue and, as an Answers KPI, through
     * CrashlyticsHelper. Both calls catch their own errors.
     */
    public static void trackNonIdentifiableAppUsageMetric(Event event) {
        try {
            Tracker.track(event);
            CrashlyticsHelper.logCustomKPI(event);
            LOG.info("Tracking non-identifiable message: " + event.toString());
        } catch (Exception e) {
            LOG.error("Error creating post refresh event", e);
        }
    }
}
