/*
 * Drives Google Drive through the app's real screens against the Standin server, with
 * GooglePlayServicesUtil and GoogleAuthUtil shadowed. setUp starts the server, prepares the
 * device, resets the token shadow's static state and adds the Google account. addDrive answers the
 * account picker and the consent screen in turn and returns the details screen. One test sends
 * notes and reads the uploaded files back from the server's Drive; the other expires the token and
 * takes the removal the app then offers.
 */
package com.lorroza.android.note.service;

import static com.lorroza.android.note.service.ServiceSteps.BODY;
import static com.lorroza.android.note.service.ServiceSteps.DATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.ui.Screens;
import com.lorroza.android.note.ui.activity.AddServiceActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;
import com.lorroza.android.note.ui.auth.GoogleDriveAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.Drive;
import standin.Standin;

/**
 * Google Drive in the host against the stand-in server. The account choice and the token are
 * sign-in, not rebuilt: the device has the Google account, the test answers the account picker as
 * the picker does, and ShadowGoogleAuth stands in for Play services' token service. The device
 * has Play services (ShadowPlayServices).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GoogleDriveServiceTest.ShadowPlayServices.class, GoogleDriveServiceTest.ShadowGoogleAuth.class})
public class GoogleDriveServiceTest {

    // Added to AccountManager, returned by the picker and expected on the details screen, both as
    // is and upper-cased as the full name.
    private static final String ACCOUNT = "jo.writer@gmail.com";

    @Before
    public void setUp() {
        Standin.start();
        ServiceSteps.device();
        // A fresh grant gives every test different token strings, so a token left in the
        // never-cleared invalidated set by an earlier test cannot refuse a later one.
        ShadowGoogleAuth.grant = UUID.randomUUID().toString();
        // With consent off, the first getToken throws UserRecoverableAuthException, which addDrive
        // expects and answers.
        ShadowGoogleAuth.consented = false;
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() {
        // Clears the location ServiceSteps.device set, since it is held statically and would
        // otherwise carry into other tests.
        LocationAccessor.setLastKnownLocation(null);
    }

    @Test
    public void addSetOptionsAndSendNotes() throws Exception {
        ActivityController<ServiceDetailsActivity> details = addDrive();
        ServiceSteps.setOptions(details);

        List<Drive.File> files = Standin.drive().files();
        // The count of files already stored, so sentFiles looks only at files added by this test.
        int before = files.size();
        List<Drive.File> sent = new ArrayList<>();
        // The first note must arrive before the image is shared, which fixes the order in sent:
        // text note first.
        ServiceSteps.sendTwoNotes(details, () -> sentFiles(files, before, sent) == 1);
        // The shared image note adds two files, the JPEG and its text, bringing the count from 1
        // to 3.
        Screens.idleUntil(() -> sentFiles(files, before, sent) == 3);

        List<Drive.File> folders = new ArrayList<>(files);
        // Keeps only folders; exactly one across all files shows the three uploads shared one
        // folder.
        folders.removeIf(file -> !GoogleDriveService.FOLDER_VND.equals(file.mimeType));
        assertEquals(1, folders.size());
        assertEquals(GoogleDriveService.FOLDER_NAME, folders.get(0).title);
        // Expected order: the text note, then the image, then the image's own text, each named as
        // a dated prefix plus its slug.
        String[] titles = {"hello-from-the-trail", "lake-at-dawn", "lake-at-dawn"};
        String[] types = {"text/plain", "image/jpeg", "text/plain"};
        for (int i = 0; i < 3; i++) {
            assertTrue(sent.get(i).title, sent.get(i).title.matches(DATED + titles[i]));
            assertEquals(types[i], sent.get(i).mimeType);
            assertEquals(Collections.singletonList(folders.get(0).id), sent.get(i).parents);
        }
        // BODY holds the date line, the note text and the map link for 52.37,4.89 from
        // ServiceSteps.device.
        assertTrue(new String(sent.get(0).content, StandardCharsets.UTF_8).matches(String.format(BODY, "Hello from the trail")));
        assertTrue(new String(sent.get(2).content, StandardCharsets.UTF_8).matches(String.format(BODY, "Lake at dawn")));
        // The 1600x1200 JPEG must arrive resized to the small size, 600x450.
        ServiceSteps.assertSmall(sent.get(1).content);
    }

    @Test
    public void expiredSignInOffersRemoval() throws Exception {
        MainActivity main = ServiceSteps.done(addDrive()).get();
        // The only configured service, so index 0 is the Drive just added.
        long id = ServiceDepot.getInstance().getConfiguredServices().get(0).getId();
        // token(ACCOUNT) is exactly the string getToken handed the app, so the server now refuses
        // the app's next upload.
        Standin.expire(ShadowGoogleAuth.token(ACCOUNT));

        ServiceSteps.send(main, "Too late");
        ServiceSteps.removeOnAuthError(main, ServiceType.GOOGLEDRIVE);
        // Removing the service from the dialog also drops its stored account name.
        assertNull(PreferenceAccessor.getInstance().getGoogleDriveAccountName(id));
    }

    /** Adds Google Drive from the add-service screen and returns its details screen (setup). */
    private ActivityController<ServiceDetailsActivity> addDrive() {
        ActivityController<AddServiceActivity> add = ServiceSteps.pick(ServiceType.GOOGLEDRIVE);
        ShadowActivity shadow = shadowOf(add.get());
        // Waits for the account picker, which is started for a result.
        Screens.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // Answers as the picker does, with the chosen name under KEY_ACCOUNT_NAME.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // The first token asks the user to allow the app; the user allows it.
        Screens.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleDriveAuthenticator.AUTHORIZATION_REQUEST, consent.requestCode);
        // Nothing is configured until consent comes back.
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());
        // Must be set before the result is delivered, so the retried getToken returns a token
        // instead of throwing again.
        ShadowGoogleAuth.consented = true;
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);

        ActivityController<ServiceDetailsActivity> details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                ServiceSteps.next(add.get(), ServiceDetailsActivity.class)).setup();
        assertEquals(ACCOUNT, ServiceSteps.text(details.get(), R.id.googledrive_user_name));
        assertEquals(ACCOUNT.toUpperCase(), ServiceSteps.text(details.get(), R.id.googledrive_user_fullname));
        return details;
    }

    /** Collects the files (not folders) stored since before, in the order they came; returns how many. */
    private static int sentFiles(List<Drive.File> files, int before, List<Drive.File> sent) {
        // Rebuilt on every call because idleUntil polls it repeatedly.
        sent.clear();
        for (Drive.File file : files.subList(before, files.size())) {
            if (!GoogleDriveService.FOLDER_VND.equals(file.mimeType)) {
                sent.add(file);
            }
        }
        return sent.size();
    }

    /** The device has Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Reporting SUCCESS lets the app go on to the account picker.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Stand-in for Play services' token service: once the user has allowed the app, the account's
     * sign-in gives one token. Once the app invalidates it (after the server refused it), the
     * sign-in needs the user again.
     */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuth {
        /**
         * Part of every token string; setUp gives it a new random value per test.
         */
        static String grant;
        static boolean consented;
        /**
         * Concurrent set, as getToken and invalidateToken may be called off the test thread.
         */
        private static final Set<String> invalidated = ConcurrentHashMap.newKeySet();

        static String token(String accountName) {
            // Deterministic, so the test can compute the token the app holds without intercepting
            // it.
            return "ya29.standin-" + grant + "-" + accountName;
        }

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
            // Either no consent yet or this token was refused and invalidated; both send the app
            // back to the user.
            if (!consented || invalidated.contains(token(accountName))) {
                throw new UserRecoverableAuthException("NeedPermission", new Intent().setPackage("com.google.android.gms"));
            }
            return token(accountName);
        }

        @Implementation
        protected static void invalidateToken(Context context, String token) {
            invalidated.add(token);
        }
    }
}
