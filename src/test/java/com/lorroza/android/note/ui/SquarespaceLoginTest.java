/*
 * Runs the Squarespace service flows on Robolectric activities. The main test adds the service,
 * logs in, picks a site, changes site, picks a blog online and then offline, switches between
 * published and draft, sends two notes and removes the account, checking each step against the
 * tokens, posts and images that Standin.platform() records. The other tests cover a forged login
 * state, the progress bar after redirected pages, and a member with only a cover page. Each screen
 * is reached by reading the intent the previous activity started and building that activity from
 * it, and start() keeps each controller in CONTROLLERS so controller() can later pause and resume
 * it.
 */
package com.lorroza.android.note.ui;

import static com.lorroza.android.note.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.NoteManager;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.activity.AddServiceActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;
import com.lorroza.android.note.ui.activity.SquarespaceBlogChooserActivity;
import com.lorroza.android.note.ui.activity.SquarespaceLoginActivity;
import com.lorroza.android.note.ui.activity.SquarespacePublishTypeChooserActivity;
import com.lorroza.android.note.ui.activity.SquarespaceSiteChooserActivity;
import com.lorroza.android.note.ui.fragment.NoValidBlogFoundDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.Platform;
import standin.Standin;

/** The blog/website service, from adding it to sending notes to it and removing it. */
@RunWith(RobolectricTestRunner.class)
public class SquarespaceLoginTest {

    /**
     * Every test reads tokens, posts and images from Standin.platform(), so Standin is started
     * again before each one.
     */
    @Before
    public void startStandin() {
        Standin.start();
    }

    @Test
    public void addLogInChooseSiteSetOptionsSendAndRemove() throws Exception {
        // The permission is granted on the application shadow before any activity is built, so
        // each activity built afterwards sees it as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity add = Robolectric.buildActivity(AddServiceActivity.class).setup().get();
        ListView services = add.findViewById(R.id.add_service_list);
        // Clicks each row whose adapter item is SQUARESPACE, passing a row view built fresh by
        // getView with no view to reuse and an id of 0; if no row matches, nothing starts and the
        // next line fails on a null intent.
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (services.getAdapter().getItem(i) == ServiceType.SQUARESPACE) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, 0);
            }
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each intent is
        // read once and then rebuilt into its activity.
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(SquarespaceLoginActivity.class.getName(), next.getComponent().getClassName());
        // Chains the helpers: the login activity built from the intent goes through browse and the
        // redirect, then the site chooser opens, its first site (index 0) is picked, and the
        // details screen it starts is returned.
        Activity details = chooseSite(logIn(Robolectric.buildActivity(SquarespaceLoginActivity.class, next).setup().get()), 0);
        // The OAuth token kept by the client depot must be one of the tokens the platform issued
        // during this login.
        assertTrue(Standin.platform().tokens().contains(ExternalDepot.get().getClientDepot().getOAuthToken()));
        assertEquals("My Site", text(details, R.id.squarespace_site_name));
        assertEquals("mysite.lorroza.com", text(details, R.id.squarespace_site_identifier));
        assertEquals("Journal", text(details, R.id.squarespace_publish_to_description));

        // Change website: the login runs again for the same service and ends on the chooser.
        details.findViewById(R.id.squarespace_site_container).performClick();
        // The intent started by the site container is a new login for the service that already
        // exists.
        next = shadowOf(details).getNextStartedActivity();
        // The count is checked before and after the second login: changing the website must leave
        // exactly one configured service, not add a second.
        assertEquals(1, ServiceDepot.getInstance().getConfiguredServices().size());
        details = chooseSite(logIn(Robolectric.buildActivity(SquarespaceLoginActivity.class, next).setup().get()), 1);
        assertEquals(1, ServiceDepot.getInstance().getConfiguredServices().size());
        assertEquals("My Travels", text(details, R.id.squarespace_site_name));
        assertEquals("mytravels.lorroza.com", text(details, R.id.squarespace_site_identifier));
        assertEquals("Trips", text(details, R.id.squarespace_publish_to_description));

        // Blog: fetched online, then the stored blogs offline.
        ActivityController<ServiceDetailsActivity> detailsController = controller(details);
        details.findViewById(R.id.squarespace_publish_to_container).performClick();
        // Left while the blogs load and come back to, the chooser loads them.
        List<Runnable> loading = new ArrayList<>();
        // Passing loading::add as the AsyncTask executor queues the chooser's loading tasks
        // instead of running them, so the chooser is set up, paused and stopped before any blog
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<?> chooser = Robolectric.buildActivity(SquarespaceBlogChooserActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().pause().stop();
        // The executor is reset first, so any task started while the queued ones run goes through
        // the normal executor rather than back into the list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the queued loads while the chooser is stopped; restarting and resuming it
        // afterwards must still show their result.
        loading.forEach(Runnable::run);
        Activity blogs = chooser.restart().resume().get();
        ListView blogList = blogs.findViewById(R.id.squarespace_blog_list);
        // Waits for the list to become visible, then runs the main looper's queued work so the
        // list has its rows before they are counted.
        waitFor(() -> blogList.getVisibility() == View.VISIBLE);
        idle();
        assertEquals(2, blogList.getChildCount());
        assertEquals("Gear", ((TextView) blogList.getChildAt(1).findViewById(R.id.squarespace_blog_name)).getText());
        blogList.getChildAt(1).performClick();
        // Finishing the chooser and then pausing and resuming the details screen is what brings
        // "Gear" onto the details screen.
        blogs.finish();
        detailsController.pause().resume();
        assertEquals("Gear", text(details, R.id.squarespace_publish_to_description));
        ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        details.findViewById(R.id.squarespace_publish_to_container).performClick();
        // With no network, the chooser shows the stored blogs, and the second row, "Gear", is
        // activated as the current choice.
        ListView stored = start(details, SquarespaceBlogChooserActivity.class).findViewById(R.id.squarespace_blog_list);
        idle();
        assertEquals(View.VISIBLE, stored.getVisibility());
        assertEquals(2, stored.getChildCount());
        assertTrue(stored.getChildAt(1).isActivated());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Published, then a note with an image.
        assertEquals("Draft", text(details, R.id.squarespace_post_type_description));
        // Picking "Published" in the type chooser and resuming the details screen switches the
        // label from "Draft".
        details.findViewById(R.id.squarespace_post_type_container).performClick();
        Activity types = start(details, SquarespacePublishTypeChooserActivity.class);
        types.findViewById(R.id.squarespace_publish_type_publish_container).performClick();
        types.finish();
        detailsController.pause().resume();
        assertEquals("Published", text(details, R.id.squarespace_post_type_description));

        // Writes a 40 by 30 RGB JPEG into the cache directory; its exact bytes are compared later
        // with the uploaded image.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        List<Platform.Post> posts = Standin.platform().posts();
        // Counts taken before sending, so the later checks index only the posts and images that
        // these two notes add.
        int before = posts.size();
        int imagesBefore = Standin.platform().images().size();
        // Sends with the details activity as context and waits until exactly one new post has
        // reached the platform.
        NoteManager.getInstance().sendNote(new Note("Morning walk\nby the river", Uri.fromFile(jpeg)), details);
        waitFor(() -> posts.size() == before + 1);

        // Draft, then a note without an image.
        details.findViewById(R.id.squarespace_post_type_container).performClick();
        types = start(details, SquarespacePublishTypeChooserActivity.class);
        types.findViewById(R.id.squarespace_publish_type_draft_container).performClick();
        types.finish();
        // A note with a null image URI, sent after switching to draft, must add a post but no
        // image.
        NoteManager.getInstance().sendNote(new Note("Second thought", null), details);
        waitFor(() -> posts.size() == before + 2);

        // Only the first note uploads an image, so the image count grows by one, not two.
        assertEquals(imagesBefore + 1, Standin.platform().images().size());
        Platform.Image image = Standin.platform().images().get(imagesBefore);
        assertEquals("mytravels", image.website);
        // The uploaded data must equal the bytes written to the JPEG file, byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(jpeg.toPath()), image.data));
        Platform.Post withImage = posts.get(before);
        Platform.Post plain = posts.get(before + 1);
        assertEquals("mytravels", withImage.website);
        assertEquals("blog-5", withImage.blogId);
        assertEquals("blog-5", plain.blogId);
        assertEquals(Platform.MEMBER_ID, withImage.json.get("authorId").getAsString());
        // The newline in the note text appears as "<br />" in the post body; the body is also the
        // failure message.
        assertTrue(withImage.body(), withImage.body().contains("Morning walk<br />by the river"));
        // The post body refers to the uploaded image by its id.
        assertTrue(withImage.body().contains(image.id));
        assertEquals(1, withImage.workflowState());
        assertTrue(plain.body().contains("Second thought"));
        assertFalse(plain.body().contains("image-"));
        assertEquals(4, plain.workflowState());

        // Remove: the token is deleted at the platform.
        String token = ExternalDepot.get().getClientDepot().getOAuthToken();
        assertTrue(Standin.platform().tokens().contains(token));
        // The remove option adds a dialog fragment; running the looper makes it findable by its
        // tag before its remove button is clicked.
        details.findViewById(R.id.option_remove_container).performClick();
        idle();
        DialogFragment remove = (DialogFragment) details.getFragmentManager().findFragmentByTag("RemoveAccountDialogFragment");
        remove.getDialog().findViewById(R.id.remove).performClick();
        // Waits until the platform no longer lists the token, then checks that the service list is
        // empty and that the client depot's token is cleared.
        waitFor(() -> !Standin.platform().tokens().contains(token));
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());
        assertNull(ExternalDepot.get().getClientDepot().getOAuthToken());
    }

    @Test
    public void loginWithAnotherStateIsRefused() throws Exception {
        // Builds the login screen directly, without going through the service list.
        Activity login = Robolectric.buildActivity(SquarespaceLoginActivity.class).setup().get();
        idle();
        WebView web = login.findViewById(R.id.login_view);
        String authorize = shadowOf(web).getLastLoadedUrl();
        // Fetches the real redirect, then replaces the first state value (everything up to the
        // next "&") with "forged".
        String redirect = redirectOf(authorize);
        Set<String> tokens = new HashSet<>(Standin.platform().tokens());
        // The client must take over the forged redirect (return true) rather than let the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                redirect.replaceFirst("state=[^&]+", "state=forged")));
        Screens.idle(2000);
        // After two seconds no token has been added, no screen has started, the failure dialog is
        // shown and the web view has loaded a different URL than the authorize one.
        assertEquals(tokens, Standin.platform().tokens());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotNull(login.getFragmentManager().findFragmentByTag("ConnectServiceFailedDialogFragment"));
        assertNotEquals(authorize, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageAfterARedirectedOneIsShown() throws Exception {
        Activity login = Robolectric.buildActivity(SquarespaceLoginActivity.class).setup().get();
        idle();
        WebView web = login.findViewById(R.id.login_view);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = login.findViewById(R.id.progressbar_container);
        // The second page is asked for before the first finished: a redirect, not announced.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://login.lorroza.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://login.lorroza.com/b"));
        // Finishing "b", which followed "a" unannounced, leaves the progress bar visible.
        client.onPageFinished(web, "https://login.lorroza.com/b");
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://login.lorroza.com/c"));
        // Only after "c" is requested and then finished does the progress bar go away.
        client.onPageFinished(web, "https://login.lorroza.com/c");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void memberWithOnlyACoverPageIsTold() throws Exception {
        // The flag is reset in the finally block, so it is cleared even when an assertion fails.
        Standin.platform().setCoverPageOnly(true);
        try {
            FragmentActivity login = Robolectric.buildActivity(SquarespaceLoginActivity.class).setup().get();
            browse(login);
            // Waits for the dialog fragment, then runs the looper so its dialog view exists before
            // its title is read.
            waitFor(() -> login.getSupportFragmentManager().findFragmentByTag(NoValidBlogFoundDialogFragment.TAG) != null);
            idle();
            android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                    login.getSupportFragmentManager().findFragmentByTag(NoValidBlogFoundDialogFragment.TAG);
            assertEquals(login.getString(R.string.only_cover_page_plan_title),
                    ((TextView) dialog.getDialog().findViewById(R.id.no_valid_blog_title)).getText().toString());
            // With only a cover page, no site chooser is started.
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            Standin.platform().setCoverPageOnly(false);
        }
    }

    /** Plays the browser: fetches the authorize URL the web view was given and hands the redirect back. */
    private static void browse(Activity login) throws Exception {
        // Running the looper first lets the web view load the authorize URL; the client must
        // return true for the redirect it is handed.
        idle();
        WebView web = login.findViewById(R.id.login_view);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(shadowOf(web).getLastLoadedUrl())));
    }

    private static Activity logIn(Activity login) throws Exception {
        browse(login);
        // peekNextStartedActivity leaves the intent queued, so start() can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return start(login, SquarespaceSiteChooserActivity.class);
    }

    /** The site chooser lists the two websites but not the cover page; picking one opens the details. */
    private static Activity chooseSite(Activity chooser, int index) throws Exception {
        ListView sites = chooser.findViewById(R.id.squarespace_site_list);
        idle();
        assertEquals(2, sites.getChildCount());
        // Site names are shown in upper case; only two rows exist, because the cover page is left
        // out.
        assertEquals("MY SITE", ((TextView) sites.getChildAt(0).findViewById(R.id.squarespace_site_name)).getText());
        assertEquals("MY TRAVELS", ((TextView) sites.getChildAt(1).findViewById(R.id.squarespace_site_name)).getText());
        sites.getChildAt(index).performClick();
        // Gives the click time to start the details screen before its intent is read.
        Screens.idle(600);
        Intent next = shadowOf(chooser).getNextStartedActivity();
        // The details screen is opened in setup mode, which the SETUP extra marks as true.
        assertTrue(next.getBooleanExtra(ServiceDetailsActivity.SETUP, false));
        return start(chooser, next, ServiceDetailsActivity.class);
    }

    private static String redirectOf(String authorize) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are not followed, so the 302's Location header is read here; any other
        // response code fails the assertion.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /**
     * Maps each activity built by start() to its controller; controller() returns null for an
     * activity built any other way.
     */
    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(Activity activity) {
        // The cast is unchecked; the caller's assignment chooses T.
        return (ActivityController<T>) CONTROLLERS.get(activity);
    }

    private static Activity start(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent from the queue and builds its activity.
        return start(from, shadowOf(from).getNextStartedActivity(), type);
    }

    private static Activity start(Activity from, Intent next, Class<? extends Activity> type) {
        // Fails unless the intent names the expected activity class; the built activity's queued
        // work is run before it is returned.
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView; its text is returned as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs all tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
