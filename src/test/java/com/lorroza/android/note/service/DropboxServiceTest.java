/*
 * Each test starts Standin, prepares the device through ServiceSteps and makes a fresh token.
 * addDropbox drives the add-service screen through AuthActivity and the browser's reply to the
 * details screen, then checks the account and the stored token. The tests check the files
 * Standin's Dropbox receives, removal after the token expires, naming of repeated and accented
 * titles, and a sign-in left unanswered.
 */
package com.lorroza.android.note.service;

import static com.lorroza.android.note.service.ServiceSteps.BODY;
import static com.lorroza.android.note.service.ServiceSteps.DATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dropbox.core.android.AuthActivity;
import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.ui.Screens;
import com.lorroza.android.note.ui.activity.AddServiceActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Dropbox;
import standin.Standin;

/**
 * Dropbox in the host against the stand-in server. The sign-in is not rebuilt: the SDK's own
 * AuthActivity runs and opens the sign-in page in the browser; the test plays the browser, which
 * comes back to AuthActivity on the app's db-<key> address with the token for the stand-in's account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxServiceTest {

    /**
     * A random suffix makes each test's token unique, so Standin.expire affects only this test's
     * sign-in.
     */
    private String token;

    @Before
    public void setUp() {
        Standin.start();
        ServiceSteps.device();
        token = "sl.standin-" + UUID.randomUUID();
    }

    @After
    public void tearDown() {
        // Static state outlives each test within a run, so the last known location is cleared
        // before the next test.
        LocationAccessor.setLastKnownLocation(null);
    }

    @Test
    public void addSetOptionsAndSendNotes() throws Exception {
        ActivityController<ServiceDetailsActivity> details = addDropbox();
        ServiceSteps.setOptions(details);

        // files is Standin's live map, so the size checks below see uploads as they arrive; before
        // snapshots the keys already there.
        Map<String, Dropbox.File> files = Standin.dropbox().files();
        List<String> before = new ArrayList<>(files.keySet());
        // The first note is text only and makes one file. The second has an image and makes two, a
        // .jpg and a .txt, hence before + 3.
        ServiceSteps.sendTwoNotes(details, () -> files.size() == before.size() + 1);
        Screens.idleUntil(() -> files.size() == before.size() + 3);

        List<Dropbox.File> sent = new ArrayList<>(files.values());
        sent.removeIf(file -> before.contains(file.path.toLowerCase()));
        // Sorting on the name with the DATED prefix removed gives hello-from-the-trail.txt,
        // lake-at-dawn.jpg, lake-at-dawn.txt, since "j" sorts before "t".
        sent.sort((a, b) -> a.path.replaceFirst(DATED, "").compareTo(b.path.replaceFirst(DATED, "")));
        assertTrue(sent.get(0).path, sent.get(0).path.matches("/" + DATED + "hello-from-the-trail\\.txt"));
        assertTrue(sent.get(1).path, sent.get(1).path.matches("/" + DATED + "lake-at-dawn\\.jpg"));
        assertTrue(sent.get(2).path, sent.get(2).path.matches("/" + DATED + "lake-at-dawn\\.txt"));
        // BODY is a format whose result is used as a regular expression, so the note text is put
        // into it before matching.
        assertTrue(new String(sent.get(0).data, StandardCharsets.UTF_8).matches(String.format(BODY, "Hello from the trail")));
        assertTrue(new String(sent.get(2).data, StandardCharsets.UTF_8).matches(String.format(BODY, "Lake at dawn")));
        ServiceSteps.assertSmall(sent.get(1).data);
    }

    @Test
    public void expiredSignInOffersRemoval() throws Exception {
        MainActivity main = ServiceSteps.done(addDropbox()).get();
        // Once expired, the next send fails authorisation and the app offers removal; the wait
        // ends when the stored token is null.
        Standin.expire(token);

        ServiceSteps.send(main, "Too late");
        ServiceSteps.removeOnAuthError(main, ServiceType.DROPBOX);
        Screens.idleUntil(() -> PreferenceAccessor.getInstance().getDropboxAccessToken() == null);
    }

    @Test
    public void sameNameTwiceKeepsBothAndAccentsLeaveTheName() throws Exception {
        MainActivity main = ServiceSteps.done(addDropbox()).get();
        Map<String, Dropbox.File> files = Standin.dropbox().files();
        ServiceSteps.send(main, "Café at the pass");
        // "Café" loses its accent and becomes lowercase with dashes; the same name again gets "
        // (1)" rather than replacing the first file.
        Screens.idleUntil(() -> files.containsKey("/cafe-at-the-pass.txt"));
        ServiceSteps.send(main, "Café at the pass");
        Screens.idleUntil(() -> files.containsKey("/cafe-at-the-pass (1).txt"));
    }

    @Test
    public void abandonedSignInAddsNothing() {
        ActivityController<AddServiceActivity> add = ServiceSteps.pick(ServiceType.DROPBOX);
        ActivityController<AuthActivity> authActivity = signInPage(add);
        // Back from the browser without signing in.
        authActivity.pause().resume();
        // Resumed with no reply, AuthActivity finishes; the add screen then shows the service
        // error, adds no service and stays open.
        assertTrue(authActivity.get().isFinishing());
        add.resume();

        assertEquals(String.format(add.get().getString(R.string.service_error_description), "Dropbox"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());
        assertFalse(add.get().isFinishing());
    }

    /** Follows the SDK from the add-service screen to the sign-in page it opens in the browser. */
    private static ActivityController<AuthActivity> signInPage(ActivityController<AddServiceActivity> add) {
        Intent auth = ServiceSteps.next(add.get(), AuthActivity.class);
        // The add screen pauses, as it would when AuthActivity covers it.
        add.pause();
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // Idling lets AuthActivity start the browser intent that the callers read.
        ServiceSteps.idle();
        return authActivity;
    }

    /** Adds Dropbox from the add-service screen and returns its details screen (setup). */
    private ActivityController<ServiceDetailsActivity> addDropbox() {
        ActivityController<AddServiceActivity> add = ServiceSteps.pick(ServiceType.DROPBOX);
        ActivityController<AuthActivity> authActivity = signInPage(add);
        // The browser intent's data is the sign-in page URL, whose k parameter becomes the app's
        // db- scheme.
        Uri page = shadowOf(authActivity.get()).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", page.getHost());
        assertEquals("/1/connect", page.getPath());
        // The browser, signed in, goes back to the app's address with the OAuth 2 token.
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token + "&uid=1001&state="
                + page.getQueryParameter("state"))));
        // The reply carries the token in oauth_token_secret with oauth_token set to oauth2:, and
        // copies state back from the page; after taking it, AuthActivity finishes.
        assertTrue(authActivity.get().isFinishing());
        // Resuming lets the add screen act on the stored sign-in and start the details screen that
        // next returns.
        add.resume();

        ActivityController<ServiceDetailsActivity> details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                ServiceSteps.next(add.get(), ServiceDetailsActivity.class)).setup();
        // The account loads in the background, so the test waits for the display name; the full
        // name shows upper-case.
        Screens.idleUntil(() -> ServiceSteps.text(details.get(), R.id.dropbox_user_name).equals(Dropbox.DISPLAY_NAME));
        assertEquals(Dropbox.DISPLAY_NAME.toUpperCase(), ServiceSteps.text(details.get(), R.id.dropbox_user_fullname));
        assertEquals(token, PreferenceAccessor.getInstance().getDropboxAccessToken());
        return details;
    }
}
