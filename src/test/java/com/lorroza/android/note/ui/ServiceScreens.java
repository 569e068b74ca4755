/*
 * Drives the service screens under Robolectric as a user would, keeping its own stack of
 * ActivityControllers in place of the activity back stack. click, tapRow, tapDialog and recreate
 * each end in settle. settle runs the main looper, pushes activities the app started, closes
 * finished ones and resumes the new top, repeating until nothing changes. Every view lookup goes
 * through current, the fragment shown by the top activity. restart closes the whole stack and
 * re-runs Application.onCreate to start a new process over the same storage.
 */
package com.lorroza.android.note.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.TabletMainActivity;
import com.lorroza.android.note.ui.fragment.ServicesFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Standin;

/**
 * Drives the service screens as a user does. A phone shows one activity a screen (started activities
 * are followed, finished ones closed, the one below resumed); a tablet shows them as fragments in
 * TabletMainActivity's service_container.
 */
final class ServiceScreens {
    static final String TABLET = "sw600dp-w960dp-h600dp-land";

    /**
     * Read once from the resources for the running qualifiers; it decides which main activity
     * opens and which container current searches.
     */
    final boolean tablet = RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTablet);
    /**
     * The head (peek) is the most recently pushed activity, the one in front.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Activities paused by push and not yet resumed; settle resumes the top one only if it is in
     * this set.
     */
    private final Set<Activity> paused = new HashSet<>();

    /** Opens the main screen, the storage and location permissions granted. */
    ServiceScreens() {
        Standin.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        open();
    }

    private void open() {
        // Opening the main screen also settles, so any activity it starts at once is followed.
        push(new Intent(RuntimeEnvironment.getApplication(), tablet ? TabletMainActivity.class : MainActivity.class));
        settle();
    }

    Activity top() {
        return stack.peek().get();
    }

    /** The fragment of the current screen (on the phone's main screen its services page). */
    Fragment current() {
        // On a tablet this is the fragment in service_container, on a phone the one in the content
        // view; if that is null, the loop takes the first ServicesFragment the manager lists and
        // keeps it.
        Fragment current = top().getFragmentManager()
                .findFragmentById(tablet ? R.id.service_container : android.R.id.content);
        for (Fragment each : top().getFragmentManager().getFragments()) {
            current = current == null && each instanceof ServicesFragment ? each : current;
        }
        return current;
    }

    View screen() {
        return current().getView();
    }

    /** Opens a service's details from the services list in edit mode (its footer offers to add one). */
    void details(String name, Class<? extends Fragment> screen) {
        // The "Add service" footer row only exists in edit mode, so editMenu is tapped only when
        // it is missing.
        if (row(R.id.channels, "Add service") < 0) {
            click(R.id.editMenu);
        }
        tapRow(R.id.channels, name);
        assertTrue(screen.getSimpleName(), screen.isInstance(current()));
    }

    void click(int id) {
        View view = screen().findViewById(id);
        // The failure message gives the resource name of the missing id.
        assertNotNull("no view " + RuntimeEnvironment.getApplication().getResources().getResourceName(id), view);
        view.performClick();
        settle();
    }

    /**
     * Sets the text directly, without key events.
     */
    void type(int id, String text) {
        ((TextView) screen().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Turns the location switch on, denies the permission it asks for, and gives the switch's state. */
    boolean locationSwitchAfterDenial() {
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // Denying first makes the switch's click start a permission request instead of turning the
        // switch on at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        click(R.id.option_location_switch);
        // Robolectric records the permission request as an activity started for result; this sends
        // back the answer the system's request screen would, with the permission's name and
        // PERMISSION_DENIED.
        shadowOf(top()).receiveResult(shadowOf(top()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{location})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        settle();
        // Granting again restores the constructor's grants for the steps that follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        return ((Switch) screen().findViewById(R.id.option_location_switch)).isChecked();
    }

    /** The position of the list's row that shows the text, or -1. */
    int row(int listId, String text) {
        // getView(i, null, list) builds a new row for each adapter position, so rows scrolled off
        // screen are searched too. A row matches when its text contains the given text, and the
        // first match wins.
        ListView list = screen().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (textOf(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row of a list that shows the text. */
    void tapRow(int listId, String text) {
        int position = row(listId, text);
        assertTrue("no row " + text, position >= 0);
        ListView list = screen().findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        // Rows with their own click listener get that listener; the others go through the list's
        // item click, as a tapped list item would.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        settle();
    }

    /**
     * Gathers the text of a row: a TextView gives its text, a group joins its children's text each
     * followed by a newline, and any other view gives nothing.
     */
    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** The dialog shown under the tag, or null. */
    DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) top().getFragmentManager().findFragmentByTag(tag);
        // A dialog fragment still attached but not showing counts as absent.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    void tapDialog(String tag, int id) {
        DialogFragment dialog = dialog(tag);
        assertNotNull("no dialog " + tag, dialog);
        dialog.getDialog().findViewById(id).performClick();
        settle();
    }

    void recreate() {
        stack.peek().recreate();
        settle();
    }

    /** Ends the process's state and starts the app again over the same storage, at its main screen. */
    void restart() {
        // Closes every activity, the front one first, so none survives into the new start.
        while (!stack.isEmpty()) {
            stack.pop().close();
        }
        // The closed activities can no longer be resumed, so nothing should remain marked as
        // paused.
        paused.clear();
        RuntimeEnvironment.getApplication().onCreate();
        open();
    }

    private void push(Intent intent) {
        if (!stack.isEmpty()) {
            // The current top is paused and recorded before the new activity is built, so settle
            // can resume it once the new one finishes.
            stack.peek().pause();
            paused.add(top());
        }
        try {
            // setup creates, starts and resumes the activity named by the intent's component;
            // settle only pushes intents that have one.
            stack.push(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app is still: follows the activities started, closes the finished. */
    void settle() {
        for (boolean changed = true; changed; ) {
            // Moves the looper clock 2 s each round, so work posted with a delay within that
            // window runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            List<Intent> started = new ArrayList<>();
            for (ActivityController<? extends Activity> controller : stack) {
                // Drains every activity's queue of started intents; intents without a component
                // are dropped rather than pushed.
                for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null) {
                        started.add(next);
                    }
                }
            }
            // The intents are pushed after the loop over the stack, because push changes the
            // stack.
            started.forEach(this::push);
            changed = !started.isEmpty();
            // Iterates over a copy so that finished controllers can be removed from the stack
            // during the loop.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    stack.remove(controller);
                    paused.remove(controller.get());
                    controller.close();
                    changed = true;
                }
            }
            // Fails if every activity has finished, since there would be no screen left to drive.
            assertFalse("every screen closed", stack.isEmpty());
            // Resumes the new top if a push had paused it; the loop ends only after a round that
            // starts, closes and resumes nothing.
            if (paused.remove(top())) {
                stack.peek().resume();
                changed = true;
            }
        }
    }
}
