package com.lorroza.android.note.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteOAuthHelper;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.lorroza.android.note.AppLauncher;
import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.activity.AddServiceActivity;
import com.lorroza.android.note.ui.activity.EvernoteNotebookListActivity;
import com.lorroza.android.note.ui.activity.EvernoteTitleChooserActivity;
import com.lorroza.android.note.ui.activity.ImageSizeChooserActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.fragment.ServiceAuthErrorDialogFragment;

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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.vrallev.android.task.Task;
import net.vrallev.android.task.TaskExecutor;
import standin.Standin;

/**
 * J13 Evernote in the host against the stand-in server. The sign-in is not rebuilt: the SDK's own
 * login dialog and task run, ShadowOAuthHelper stands in for Evernote's OAuth exchange (the
 * request token, and the access token that a real login gets after the sign-in page), and the test
 * plays the sign-in page by answering EvernoteOAuthActivity's result as that page does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EvernoteServiceTest.ShadowOAuthHelper.class, instrumentedPackages = "com.evernote.client.android")
public class EvernoteServiceTest {

    private String token;

    @Before
    public void setUp() {
        Standin.start();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        token = "S=s1:U=3e9:E=" + UUID.randomUUID() + ":A=note";
        ShadowOAuthHelper.token = token;
        // The user has let the app keep images (MainActivity asks for it).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void addSetOptionsAndSendNotes() throws Exception {
        ActivityController<ServiceDetailsActivity> details = addEvernote();
        assertEquals("JOWRITER", text(details.get(), R.id.evernote_user_fullname));
        assertEquals("First Notebook", text(details.get(), R.id.option_notebook_name));

        // notebook from the list
        Activity list = open(details, R.id.evernote_notebook_container, EvernoteNotebookListActivity.class);
        ListView notebooks = list.findViewById(R.id.evernote_notebook_list);
        waitFor(() -> notebooks.getAdapter() != null);
        ListAdapter adapter = notebooks.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Notebook) adapter.getItem(i)).getName().equals("Journal")) {
                adapter.getView(i, null, notebooks).performClick();
            }
        }
        list.findViewById(R.id.upCaret).performClick();
        details.resume();
        // custom title
        Activity chooser = open(details, R.id.evernote_custom_title_container, EvernoteTitleChooserActivity.class);
        chooser.findViewById(R.id.custom_title_container).performClick();
        ((EditText) chooser.findViewById(R.id.custom_title_edittext)).setText("Trip log");
        chooser.findViewById(R.id.ok).performClick();
        chooser.findViewById(R.id.upCaret).performClick();
        details.resume();
        // image size: small (600 px)
        Activity sizes = open(details, R.id.option_image_size_container, ImageSizeChooserActivity.class);
        sizes.findViewById(R.id.size_small_container).performClick();
        sizes.findViewById(R.id.upCaret).performClick();
        details.resume();

        details.recreate();
        assertEquals("Journal", text(details.get(), R.id.option_notebook_name));
        assertEquals("Trip log", text(details.get(), R.id.option_custom_title_name));

        int before = Standin.evernote().notes().size();
        details.get().findViewById(R.id.editMenu).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                next(details.get(), MainActivity.class)).setup();
        send(main.get(), "Packed the tent");
        waitFor(() -> Standin.evernote().notes().size() == before + 1);
        main.pause().stop();

        // the second note with an image, shared into the app
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        ImageIO.write(new BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Activity shared = AppLauncher.follow(Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "Lake at dawn")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg))));
        send(shared, null);
        waitFor(() -> Standin.evernote().notes().size() == before + 2);

        String journal = Standin.evernote().notebooks().get(1).getGuid();
        Note first = Standin.evernote().notes().get(before);
        Note second = Standin.evernote().notes().get(before + 1);
        for (Note note : new Note[]{first, second}) {
            assertEquals("Trip log", note.getTitle());
            assertEquals(journal, note.getNotebookGuid());
        }
        assertTrue(first.getContent().contains("Packed the tent"));
        assertNull(first.getResources());
        assertTrue(second.getContent().contains("Lake at dawn"));
        assertEquals(1, second.getResources().size());
        Resource image = second.getResources().get(0);
        assertEquals("image/jpeg", image.getMime());
        assertTrue(second.getContent().contains("<en-media"));
        assertTrue(second.getContent().contains(EvernoteUtil.bytesToHex(EvernoteUtil.hash(image.getData().getBody()))));
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(image.getData().getBody()));
        assertEquals(600, sent.getWidth(), 1); // 599: ImageResizer scales by the smaller of the two ratios
        assertEquals(428, sent.getHeight());
    }

    @Test
    public void expiredSignInOffersRemoval() throws Exception {
        ActivityController<ServiceDetailsActivity> details = addEvernote();
        details.get().findViewById(R.id.editMenu).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                next(details.get(), MainActivity.class)).setup().get();
        int before = Standin.evernote().notes().size();
        Standin.expire(token);

        send(main, "Too late");
        waitFor(() -> main.getFragmentManager().findFragmentByTag(ServiceAuthErrorDialogFragment.TAG) != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag(ServiceAuthErrorDialogFragment.TAG);
        assertEquals(String.format(main.getString(R.string.service_error), "EVERNOTE"),
                ((TextView) dialog.getDialog().findViewById(R.id.error_title)).getText().toString());
        dialog.getDialog().findViewById(R.id.ok).performClick();
        idle();

        assertEquals(before, Standin.evernote().notes().size());
        for (Service service : ServiceDepot.getInstance().getConfiguredServices()) {
            assertFalse(service.getServiceType() == ServiceType.EVERNOTE);
        }
        assertFalse(EvernoteSession.getInstance().isLoggedIn());
    }

    /** Adds Evernote from the add-service screen and returns its details screen (setup). */
    private ActivityController<ServiceDetailsActivity> addEvernote() throws Exception {
        Activity add = Robolectric.buildActivity(AddServiceActivity.class).setup().get();
        ListView services = add.findViewById(R.id.add_service_list);
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (services.getAdapter().getItem(i) == ServiceType.EVERNOTE) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, 0);
            }
        }
        ShadowActivity shadow = shadowOf(add);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent signInPage = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EvernoteOAuthActivity.class.getName(), signInPage.getComponent().getClassName());
        // The user signs in only after the SDK's login task waits for the page (it misses an earlier result).
        Field key = EvernoteLoginFragment.class.getDeclaredField("mTaskKey");
        key.setAccessible(true);
        Task<?> login = TaskExecutor.getInstance().getTask(key.getInt(((FragmentActivity) add)
                .getSupportFragmentManager().findFragmentByTag("EvernoteDialogFragment")));
        Field latch = login.getClass().getDeclaredField("mResultCountDownLatch");
        latch.setAccessible(true);
        waitFor(() -> {
            try {
                return latch.get(login) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The sign-in page ends on the callback URL with the verifier; EvernoteOAuthActivity returns it.
        shadow.receiveResult(signInPage, Activity.RESULT_OK, new Intent().putExtra("oauth_callback_url",
                "en-oauth://callback?oauth_token=standin&oauth_verifier=signed-in"));
        ActivityController<ServiceDetailsActivity> details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                next(add, ServiceDetailsActivity.class)).setup();
        waitFor(() -> text(details.get(), R.id.evernote_user_fullname).equals("JOWRITER")
                && !text(details.get(), R.id.option_notebook_name).equals(details.get().getString(R.string.loading)));
        return details;
    }

    /** Clicks a row of the details screen and returns the screen it opens (the details screen pauses). */
    private static Activity open(ActivityController<?> from, int row, Class<? extends Activity> screen) throws Exception {
        from.get().findViewById(row).performClick();
        Intent intent = next(from.get(), screen);
        from.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the text (if any) into the note and pulls the note down to send it. */
    private static void send(Activity main, String text) {
        if (text != null) {
            ((EditText) main.findViewById(R.id.label)).setText(text);
        }
        idle();
        View content = main.findViewById(R.id.main_content);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 10; y <= 1210; y += 40) {
            content.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 10, 1210, 0));
        idle();
    }

    private static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Stand-in for Evernote's OAuth exchange: the authorization intent opens the SDK's sign-in page
     * (EvernoteOAuthActivity), and a callback carrying a verifier yields the token of the stand-in's
     * account with the note store URL its user store gives, kept as the SDK keeps a login.
     */
    @Implements(EvernoteOAuthHelper.class)
    public static class ShadowOAuthHelper {
        static String token;

        @Implementation
        public Intent startAuthorization(Activity activity) {
            return EvernoteUtil.createAuthorizationIntent(activity,
                    "https://www.evernote.com/OAuth.action?oauth_token=standin", true);
        }

        @Implementation
        public boolean finishAuthorization(Activity activity, int resultCode, Intent data) throws Exception {
            System.out.println("DEBUG finish " + resultCode + " " + data + " " + Thread.currentThread());
            if (resultCode != Activity.RESULT_OK || data == null
                    || Uri.parse(data.getStringExtra("oauth_callback_url")).getQueryParameter("oauth_verifier") == null) {
                return false;
            }
            EvernoteSession session = EvernoteSession.getInstance();
            String noteStoreUrl = session.getEvernoteClientFactory()
                    .getUserStoreClient("https://www.evernote.com/edam/user", token).getNoteStoreUrl();
            Constructor<AuthenticationResult> create = AuthenticationResult.class.getDeclaredConstructor(
                    String.class, String.class, String.class, String.class, int.class, boolean.class);
            create.setAccessible(true);
            AuthenticationResult result = create.newInstance(token, noteStoreUrl,
                    noteStoreUrl.replace("notestore", ""), "www.evernote.com", 1001, false);
            Method persist = AuthenticationResult.class.getDeclaredMethod("persist");
            persist.setAccessible(true);
            persist.invoke(result);
            Method set = EvernoteSession.class.getDeclaredMethod("setAuthenticationResult", AuthenticationResult.class);
            set.setAccessible(true);
            set.invoke(session, result);
            System.out.println("DEBUG finished " + noteStoreUrl);
            return true;
        }
    }
}
