package com.lorroza.android.note.service;

import static com.lorroza.android.note.service.ServiceSteps.next;
import static com.lorroza.android.note.service.ServiceSteps.send;
import static com.lorroza.android.note.service.ServiceSteps.text;
import static com.lorroza.android.note.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.activity.EvernoteNotebookListActivity;
import com.lorroza.android.note.ui.activity.EvernoteTitleChooserActivity;
import com.lorroza.android.note.ui.activity.ImageSizeChooserActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.vrallev.android.task.Task;
import net.vrallev.android.task.TaskExecutor;
import standin.Standin;

/**
 * Evernote in the host against the stand-in server. The sign-in is not rebuilt: the SDK's own
 * login dialog, task, OAuth exchange and sign-in page (EvernoteOAuthActivity) run as the app starts
 * them; the test plays only the page, which ends on the callback URL the stand-in's page redirects to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvernoteServiceTest {

    @Before
    public void setUp() {
        Standin.start();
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
        idleUntil(() -> notebooks.getAdapter() != null);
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
        // image size: small
        Activity sizes = open(details, R.id.option_image_size_container, ImageSizeChooserActivity.class);
        sizes.findViewById(R.id.size_small_container).performClick();
        sizes.findViewById(R.id.upCaret).performClick();
        details.resume();

        Activity reopened = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent(details.get().getIntent()).putExtra(ServiceDetailsActivity.SETUP, false)).setup().get();
        assertEquals("Journal", text(reopened, R.id.option_notebook_name));
        assertEquals("Trip log", text(reopened, R.id.option_custom_title_name));
        assertEquals("Small", text(reopened, R.id.option_image_size_description));

        List<Note> notes = Standin.evernote().notes();
        int before = notes.size();
        ServiceSteps.sendTwoNotes(details, () -> notes.size() == before + 1);
        idleUntil(() -> notes.size() == before + 2);

        String journal = Standin.evernote().notebooks().get(1).getGuid();
        Note first = notes.get(before);
        Note second = notes.get(before + 1);
        for (Note note : new Note[]{first, second}) {
            assertEquals("Trip log", note.getTitle());
            assertEquals(journal, note.getNotebookGuid());
        }
        assertTrue(first.getContent().contains("Hello from the trail"));
        assertNull(first.getResources());
        assertTrue(second.getContent().contains("Lake at dawn"));
        assertEquals(1, second.getResources().size());
        Resource image = second.getResources().get(0);
        assertEquals("image/jpeg", image.getMime());
        // the note shows its resource: an en-media tag with the hash of the data sent
        assertTrue(second.getContent().matches("(?s).*<en-media[^>]*" + EvernoteUtil.bytesToHex(
                EvernoteUtil.hash(image.getData().getBody())) + ".*"));
        ServiceSteps.assertSmall(image.getData().getBody());
    }

    @Test
    public void defaultOptionsThenExpiredSignInOffersRemoval() throws Exception {
        // backing out of the sign-in page adds nothing
        FragmentActivity add = ServiceSteps.pick(ServiceType.EVERNOTE).get();
        leaveSignInPage(add, false);
        idleUntil(() -> add.getSupportFragmentManager().findFragmentByTag("EvernoteDialogFragment") == null);
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());

        ActivityController<ServiceDetailsActivity> details = addEvernote();
        MainActivity main = ServiceSteps.done(details).get();
        List<Note> notes = Standin.evernote().notes();
        int before = notes.size();
        // with no options set: the first notebook the list gives, and an excerpt as title
        send(main, "Long day on the ridge,\nthen the long walk down to the lake before dark");
        idleUntil(() -> notes.size() == before + 1);
        assertEquals("Long day on the ridge, then the long walk down to", notes.get(before).getTitle());
        assertEquals(Standin.evernote().notebooks().get(0).getGuid(), notes.get(before).getNotebookGuid());
        // markup characters in the text go into the note's ENML as text
        send(main, "Fish & chips <3");
        idleUntil(() -> notes.size() == before + 2);
        assertTrue(notes.get(before + 1).getContent().contains("Fish &amp; chips &lt;3"));

        Standin.expire(EvernoteSession.getInstance().getAuthToken());
        send(main, "Too late");
        ServiceSteps.removeOnAuthError(main, ServiceType.EVERNOTE);
        assertEquals(before + 2, notes.size());
        assertFalse(EvernoteSession.getInstance().isLoggedIn());
    }

    /** Adds Evernote from the add-service screen and returns its details screen (setup). */
    private ActivityController<ServiceDetailsActivity> addEvernote() throws Exception {
        Activity add = ServiceSteps.pick(ServiceType.EVERNOTE).get();
        leaveSignInPage(add, true);
        ActivityController<ServiceDetailsActivity> details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                next(add, ServiceDetailsActivity.class)).setup();
        idleUntil(() -> text(details.get(), R.id.evernote_user_fullname).equals("JOWRITER")
                && !text(details.get(), R.id.option_notebook_name).equals(details.get().getString(R.string.loading)));
        return details;
    }

    /**
     * Plays the sign-in page the SDK opened: signed in, it ends on the callback URL with the verifier
     * that the stand-in's page redirects to, as EvernoteOAuthActivity returns it; else the user backs out.
     */
    private static void leaveSignInPage(Activity add, boolean signIn) throws Exception {
        ShadowActivity shadow = shadowOf(add);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent page = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EvernoteOAuthActivity.class.getName(), page.getComponent().getClassName());
        // The user is done only after the SDK's login task waits for the page (it misses an earlier result).
        Field key = EvernoteLoginFragment.class.getDeclaredField("mTaskKey");
        key.setAccessible(true);
        Task<?> login = TaskExecutor.getInstance().getTask(key.getInt(((FragmentActivity) add)
                .getSupportFragmentManager().findFragmentByTag("EvernoteDialogFragment")));
        Field latch = login.getClass().getDeclaredField("mResultCountDownLatch");
        latch.setAccessible(true);
        idleUntil(() -> {
            try {
                return latch.get(login) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Intent result = null;
        if (signIn) {
            HttpURLConnection browser = (HttpURLConnection) new URL(
                    page.getStringExtra(EvernoteUtil.EXTRA_AUTHORIZATION_URL)).openConnection();
            browser.setInstanceFollowRedirects(false);
            assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, browser.getResponseCode());
            result = new Intent().putExtra(EvernoteUtil.EXTRA_OAUTH_CALLBACK_URL, browser.getHeaderField("Location"));
        }
        // The SDK's task counts its latch down before it keeps the result, so its thread can read none (a race
        // of the SDK's own): the same result is put in the task first, where the SDK then puts it.
        int code = signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Field resultCode = login.getClass().getDeclaredField("mResultCode");
        Field data = login.getClass().getDeclaredField("mData");
        resultCode.setAccessible(true);
        data.setAccessible(true);
        resultCode.setInt(login, code);
        data.set(login, result);
        shadow.receiveResult(page, code, result);
    }

    /** Clicks a row of the details screen and returns the screen it opens (the details screen pauses). */
    private static Activity open(ActivityController<?> from, int row, Class<? extends Activity> screen) {
        from.get().findViewById(row).performClick();
        Intent intent = next(from.get(), screen);
        from.pause();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
