/*
 * Covers the main screen on a phone and on a tablet, with three email services created before each
 * test. It checks the draft and a shared image across restarts, and the services list: turning
 * services off, dragging rows, edit mode and opening details. It also checks the help menu and the
 * tutorial. Private helpers run the steps both layouts share. They read rows by on-screen child
 * index, so they expect the list order the caller has left, which is ALPHA, BETA, GAMMA at first.
 */
package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.activity.AboutActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.activity.TabletMainActivity;
import com.lorroza.android.note.ui.activity.TutorialActivity;
import com.lorroza.android.note.ui.fragment.EmailDetailsFragment;
import com.lorroza.android.note.ui.view.MainContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A shared image, the draft kept, the services list, the help menu, the tutorial and the about screen, on a phone and a tablet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

    /**
     * Kept so later checks can compare each service's active state and the details intent's id
     * against it.
     */
    private Service alpha;
    private Service beta;
    private Service gamma;

    @Before
    public void threeEmailServices() throws Exception {
        // Marked shown so launches go straight to the main screen.
        PreferenceAccessor.getInstance().setTutorialShown(true);
        // Created in this order, which the list shows as ALPHA, BETA, GAMMA.
        alpha = Screens.addEmailService("alpha@example.com", "Alpha");
        beta = Screens.addEmailService("beta@example.com", "Beta");
        gamma = Screens.addEmailService("gamma@example.com", "Gamma");
    }

    /** An image shared into the app, then text typed to it; both are back after a restart and a turn of the screen. */
    @Test
    public void sharedImageAndTypedTextSurviveRestart() throws Exception {
        Uri image = Uri.fromFile(Screens.png(40, 30));
        Activity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)).setup().get();
        // The intent StartActivity started is replayed into MainActivity, carrying the shared
        // image on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        // Pass 0 types the text and rebuilds the activity from scratch. Pass 1 checks the text in
        // the fresh activity and recreates it. Pass 2 checks again after the recreate.
        for (int run = 0; run < 3; run++) {
            // Copied to a final local because the lambda cannot capture controller, which is
            // reassigned.
            final MainActivity main = controller.get();
            Screens.idleUntil(() -> main.findViewById(R.id.selected_image_container).getVisibility() == View.VISIBLE);
            assertEquals(image, PreferenceAccessor.getInstance().getCurrentImageUri());
            EditText label = (EditText) main.findViewById(R.id.label);
            if (run == 0) {
                label.append("Buy milk");
                // Pause, stop and destroy end the first activity fully before the new one is
                // built.
                controller.pause().stop().destroy();
                // Built with no intent, so the image and the text can only come from what the app
                // kept.
                controller = Robolectric.buildActivity(MainActivity.class).setup();
            } else {
                assertEquals("Buy milk", label.getText().toString());
                controller.recreate();
            }
        }
    }

    @Test
    public void phoneServicesChooseReorderEditAndHelp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        swipeLeft(pager);
        assertEquals(MainActivity.POSITION_SERVICES, pager.getCurrentItem());
        chooseAndReorder(controller.get());
        controller.pause().stop().destroy();
        // A new process reads the services from the database: the order is kept.
        Field instance = ServiceDepot.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceDepot.getInstance().initialize(RuntimeEnvironment.getApplication());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = (ViewPager) main.findViewById(R.id.pager);
        swipeLeft(pager);
        ListView list = (ListView) main.findViewById(R.id.channels);
        assertEquals(Arrays.asList("BETA", "ALPHA", "GAMMA"), titles(list));
        editMode(main, list);
        shadowOf(main).clearNextStartedActivities();
        // After the reorder row 1 is ALPHA, so the intent must carry alpha's id; -1 is only the
        // default when the extra is missing.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(alpha.getId(), details.getLongExtra("SERVICE_ID", -1));
        // Back to the note with the back arrow; edit mode ends on the way.
        main.findViewById(R.id.upCaret).performClick();
        Screens.frames(pager, 1000);
        assertEquals(MainActivity.POSITION_NOTE, pager.getCurrentItem());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.toggle_button).getVisibility());

        // After edit mode, a row is still dragged by its handle.
        swipeLeft(pager);
        // Row 0 is BETA here, so this drag restores ALPHA, BETA, GAMMA.
        dragFirstBelowSecond(list);
        assertEquals(Arrays.asList("ALPHA", "BETA", "GAMMA"), titles(list));
        helpMenu(main, "https://android-beta.example/feedback");
        main.onBackPressed();
        Screens.idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.help_menu_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletServicesPanelChooseReorderEditAndHelp() throws Exception {
        TabletMainActivity main = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
        EditText label = (EditText) main.findViewById(R.id.label);
        label.setText("Hello");
        MainContainerView container = (MainContainerView) main.findViewById(R.id.tablet_main_container_view);
        View note = main.findViewById(R.id.note_container);
        View panel = main.findViewById(R.id.service_container);
        assertFalse(container.isOpened());
        // Starts 40 pixels inside the right edge and moves left by the panel's width.
        Screens.drag(container, container.getWidth() - 40, 300, container.getWidth() - 40 - panel.getWidth(), 300);
        assertTrue(container.isOpened());
        // The panel's left edge must meet the note's right edge to within 2 pixels.
        assertEquals(panel.getLeft(), note.getRight(), 2);

        // Leaves only GAMMA on, still at row 2, so the next tap turns the last service off.
        ListView list = chooseAndReorder(main);
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertFalse(ServiceDepot.getInstance().isAtLeastOneServiceSelected());
        editMode(main, list);
        // Row 1 is ALPHA; on a tablet its details open as a fragment inside the services panel.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Screens.idle(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.service_container) instanceof EmailDetailsFragment);
        // The first up press leaves the details and the second closes the panel, after which the
        // note spans the container's full width.
        main.findViewById(R.id.upCaret).performClick();
        Screens.idle(1000);
        main.findViewById(R.id.upCaret).performClick();
        Screens.idle(1000);
        assertFalse(container.isOpened());
        assertEquals(container.getWidth(), note.getWidth());
        // With no service chosen, pulling the note sends nothing and keeps the draft.
        View content = main.findViewById(R.id.main_content);
        // A drag from 10 pixels below the top down to the content's full height, at its horizontal
        // middle, pulls the note down.
        Screens.drag(main.getWindow().getDecorView(), content.getWidth() / 2f, 10, content.getWidth() / 2f, content.getHeight());
        assertEquals("Hello", label.getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.sent_on_top)).getText().toString());

        Screens.drag(container, container.getWidth() - 40, 300, container.getWidth() - 40 - panel.getWidth(), 300);
        helpMenu(main, "https://beta.example/feedback");

        // The tutorial turned with the screen is rebuilt in its frame and still closes.
        TutorialActivity turned = Robolectric.buildActivity(TutorialActivity.class).setup().recreate().get();
        turned.onBackPressed();
        Screens.idle(1000);
        assertTrue(turned.isFinishing());
    }

    /** Taps the first row off, the second's check box off, and drags the first row below the second. */
    private ListView chooseAndReorder(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.channels);
        assertEquals(Arrays.asList("ALPHA", "BETA", "GAMMA"), titles(list));
        ServiceDepot depot = ServiceDepot.getInstance();
        // Precondition: all three services start active and in ALPHA, BETA, GAMMA order, as the
        // setup leaves them.
        assertTrue(depot.isActive(alpha) && depot.isActive(beta) && depot.isActive(gamma));
        // A tap on the row and a tap on the check box are two ways of turning a service off, and
        // both are checked here.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.getChildAt(1).findViewById(R.id.toggle_button).performClick();
        Screens.idle(500);
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(depot.isActive(alpha), depot.isActive(beta), depot.isActive(gamma)));
        assertFalse(list.getChildAt(0).isActivated());

        dragFirstBelowSecond(list);
        assertEquals(Arrays.asList("BETA", "ALPHA", "GAMMA"), titles(list));
        // Returned so the tablet test can keep clicking its rows.
        return list;
    }

    /** Drags the first row by its handle below the second. */
    private static void dragFirstBelowSecond(ListView list) {
        float x = list.getChildAt(0).findViewById(R.id.service_item_container).getWidth() / 2f;
        float y = list.getChildAt(0).getHeight() / 2f;
        // The pointer moves 1.6 row heights down: with 100-pixel rows it goes from y 50 to y 210.
        Screens.drag(list, x, y, x, y + list.getChildAt(0).getHeight() * 1.6f);
    }

    /** Edit mode: the check boxes give way to the detail arrows and an "add service" row. */
    private void editMode(Activity main, ListView list) {
        main.findViewById(R.id.editMenu).performClick();
        Screens.idle(1000);
        // Three service rows plus the "add service" row at index 3.
        assertEquals(4, list.getChildCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.toggle_button).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.service_indicator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());
    }

    /** The help menu opens the tutorial and the about screen, the knowledge base and feedback in a browser. */
    private void helpMenu(Activity main, String feedbackUrl) throws Exception {
        main.findViewById(R.id.overflow_menu_container).performClick();
        Screens.idle(1000);
        assertTrue(Screens.visibleTexts(main.findViewById(R.id.help_menu)).containsAll(
                Arrays.asList("Tutorial", "Knowledge base", "Contact customer care", "Feedback", "About")));
        // Clears starts left from earlier steps, so each getNextStartedActivity below returns the
        // start caused by the click just before it.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.menu_knowledge_base).performClick();
        // The knowledge-base address is the same on both layouts; only the feedback address
        // differs and is passed in.
        assertEquals("https://support.help.example/hc/en-us/articles/206544767", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.menu_feedback).performClick();
        assertEquals(feedbackUrl, shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.menu_tutorial).performClick();
        tutorial(Screens.start(shadowOf(main).getNextStartedActivity(), TutorialActivity.class));
        main.findViewById(R.id.menu_about).performClick();
        Activity about = Screens.start(shadowOf(main).getNextStartedActivity(), AboutActivity.class);
        assertTrue(Screens.visibleTexts(about.getWindow().getDecorView()).contains("Version 1.0 (1)"));
    }

    /** The tutorial's three pages, swiped through, then Close. */
    private void tutorial(Activity tutorial) {
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(3, pager.getAdapter().getCount());
        String[] titles = {"Write", "Choose services", "Send"};
        // The swipe after each check also runs on the last page, which leaves the pager on page 2,
        // as checked after the loop.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            List<String> shown = Screens.visibleTexts(tutorial.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains(titles[page]));
            swipeLeft(pager);
        }
        assertEquals(2, pager.getCurrentItem());
        tutorial.findViewById(R.id.close).performClick();
        Screens.idle(1000);
        assertTrue(tutorial.isFinishing());
    }

    private static void swipeLeft(View pager) {
        // Swipes from 90% to 10% of the width at half height; on a 1000-pixel view that is from x
        // 900 to x 100.
        Screens.drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads only the first three visible rows, so in edit mode the "add service" row at index
        // 3 is left out.
        for (int i = 0; i < 3; i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.channel_title)).getText().toString());
        }
        return out;
    }
}
