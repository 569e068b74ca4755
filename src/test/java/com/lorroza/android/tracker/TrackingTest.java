/*
 * Drives the app as a user would (sending a note through an Email service, a shake, theme toggles,
 * a call passed to NetworkTracker) and checks two sides: the rows the tracking code writes, read
 * straight from the database through EventDao, and the events Standin.platform() receives. Sending
 * happens in scheduler rounds on the main looper, so tests move its clock on by 30 seconds with
 * idleFor to start a round, then poll with waitFor until rows appear, change or go. The helpers
 * tie the sides together: find locates a stored row by id, and received locates its sent copy by
 * name and timestamp.
 */
package com.lorroza.android.tracker;

import static com.lorroza.android.note.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.Screens;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.tracker.business.Retrier;
import com.lorroza.android.tracker.business.Sender;
import com.lorroza.android.tracker.db.TrackingDatabaseHelper;
import com.lorroza.android.tracker.db.dao.EventDao;
import com.lorroza.android.tracker.model.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.Platform;
import standin.Standin;

/** Events are stored in the tracking database, then sent in batches, with retries. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application app;
    /**
     * Reads the tracking table directly, so a test sees what is stored, updated and deleted
     * without going through the sending code.
     */
    private EventDao eventDao;

    @Before
    public void setUp() {
        Standin.start();
        // 0 is the setting under which the first test expects events to arrive; setUp and tearDown
        // both restore it, so a 503 or 400 set by one test cannot affect the next.
        Standin.platform().refuseEvents(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built on the helper's DAO for Event, the table the tracking code writes to, which is
        // what stored() and find() read.
        eventDao = new EventDao(TrackingDatabaseHelper.getInstance(app).dao(Event.class));
        // The scheduler's first round, queued at start, runs before anything below is tracked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Standin.platform().refuseEvents(0);
    }

    @Test
    public void sentNoteAndThemeSwitchAreStoredThenSentInABatch() throws Exception {
        // An Email service, added as EmailServiceConfigFragment adds it.
        Service email = ServiceDepot.getInstance().createService(ServiceType.EMAIL);
        email.initialize(app);
        // The username saved under this service's id is the address the relay is later checked
        // for.
        PreferenceAccessor.getInstance().setEmailUsername("reader@example.com", email.getId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) main.findViewById(R.id.label)).setText("A tracked note");
        shadowOf(Looper.getMainLooper()).idle();
        Screens.pull(main, true);
        // The note has gone out once the relay holds a message to that address; only then are the
        // tracked rows awaited.
        waitFor(() -> Standin.relay().messages().stream().anyMatch(m -> "reader@example.com".equals(m.to)));

        // A shake, as the accelerometer reports it.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30, 30, 30}).build());

        waitFor(() -> stored().keySet().containsAll(java.util.Arrays.asList("note_send", "update", "theme_change")));
        // A snapshot taken once, because its rows are still needed after the database rows are
        // deleted, to match them against what was received.
        Map<String, Event> stored = stored();
        JSONObject update = stored.get("update").getData();
        assertEquals("Email", update.getString("service_name"));
        assertEquals("sent", update.getString("service_status"));
        assertTrue(stored.get("theme_change").getData().getBoolean("dark_mode"));
        assertEquals(PreferenceAccessor.getInstance().getSquarespaceInstallationId(),
                update.getString("installationId"));

        // The next scheduler round sends what is stored in one batch, then deletes the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Each stored row is matched by its name with a mobile_ prefix and an equal timestamp,
        // e.g. theme_change stored at t=1000 must come back as mobile_theme_change with t=1000.
        waitFor(() -> received("mobile_theme_change", stored.get("theme_change")) != null
                && received("mobile_update", stored.get("update")) != null
                && received("mobile_note_send", stored.get("note_send")) != null);
        // The received data, parsed back to JSON, must print the same as the stored payload, so
        // the update's fields are sent unchanged.
        assertEquals(new JSONObject(received("mobile_update", stored.get("update")).data).toString(), update.toString());
        assertEquals("www", received("mobile_note_send", stored.get("note_send")).identifier);
        waitFor(() -> find(stored.get("theme_change")) == null && find(stored.get("update")) == null);
    }

    @Test
    public void failingEndpointLeavesEventsForRetryAsRetrierSays() throws Exception {
        // A 5xx: the event stays with its retry count raised each round, and goes after the limit.
        Standin.platform().refuseEvents(503);
        BusinessDepot.get().themeManager.toggleTheme();
        waitFor(() -> stored().containsKey("theme_change"));
        Event event = stored().get("theme_change");
        // Trace: round 1 leaves the row with retry count 1, round 2 with 2, and round 3 deletes
        // it, so three failed sends in all before the event is dropped.
        for (int round = 1; round <= 3; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // A final copy of the loop counter, since the lambda may only capture effectively
            // final variables.
            final int retries = round;
            waitFor(() -> retries <= 2 ? find(event) != null && find(event).getRetryCount() == retries : find(event) == null);
        }

        // A 4xx: dropped after the first refusal.
        Standin.platform().refuseEvents(400);
        BusinessDepot.get().themeManager.toggleTheme();
        waitFor(() -> stored().containsKey("theme_change"));
        Event refused = stored().get("theme_change");
        // One round is enough: a 400 removes the row at once, with no retry count kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> find(refused) == null);
        assertNull(received("mobile_theme_change", event));
        assertNull(received("mobile_theme_change", refused));

        // Tracking off (TrackerFactory.initialize(..., false) builds this Sender): stored events are deleted.
        Standin.platform().refuseEvents(0);
        BusinessDepot.get().themeManager.toggleTheme();
        waitFor(() -> stored().containsKey("theme_change"));
        Event unsent = stored().get("theme_change");
        // Called directly rather than in a scheduler round, so the rows are gone when sendBatch
        // returns and no waitFor is needed; findOldest(50) passes at most the 50 oldest rows.
        new Sender(false, new Retrier(eventDao), null, null).sendBatch(eventDao.findOldest(50));
        assertNull(find(unsent));
        assertNull(received("mobile_theme_change", unsent));
    }

    @Test
    public void networkEventKeepsItsSite() throws Exception {
        JSONObject call = new JSONObject().put("siteId", "mysite").put("url", "/api/posts");
        NetworkTracker.track(call);
        waitFor(() -> stored().containsKey("network"));
        assertEquals("mysite", stored().get("network").getIdentifier());
    }

    /** The stored events by name (the latest of each name). */
    private Map<String, Event> stored() {
        Map<String, Event> byName = new HashMap<>();
        // Rows come oldest first, so a later row of the same name overwrites an earlier one; only
        // the first 1000 rows are read, and an empty table gives an empty map.
        for (Event event : eventDao.findOldest(1000)) {
            byName.put(event.getName(), event);
        }
        return byName;
    }

    /**
     * Re-reads a row by id to see its current retry count; null once the row has been deleted.
     */
    private Event find(Event event) {
        for (Event row : eventDao.findOldest(1000)) {
            if (row.getId() == event.getId()) {
                return row;
            }
        }
        return null;
    }

    /**
     * Callers pass the name with its mobile_ prefix; t must equal the row's timestamp in
     * milliseconds, and null means nothing matched.
     */
    private static Platform.Event received(String name, Event stored) {
        for (Platform.Event event : Standin.platform().events()) {
            if (event.event.equals(name) && event.t == stored.getTimestamp().getTime()) {
                return event;
            }
        }
        return null;
    }

}
