/*
 * Drives the note screen through one test. Three pulls leave three unsent notes, and the
 * failed-notes marker opens a dialog that lists them. The test then deletes one row, reopens
 * another into the draft, gives the service a real address and retries the last note. The helpers
 * share only the app's database and the dialog found by its tag, so rows must be called while that
 * dialog is showing.
 */
package com.lorroza.android.note.ui;

import static com.lorroza.android.note.ui.NoteScreen.mailTo;
import static com.lorroza.android.note.ui.Screens.png;
import static com.lorroza.android.note.ui.NoteScreen.unsent;
import static com.lorroza.android.note.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.service.EmailService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Notes the relay refuses are marked failed; the failed notes dialog retries, deletes and reopens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FailedNotesTest {

    @Test
    public void refusedNotesCanBeDeletedReopenedAndTriedAgain() throws Exception {
        // The service starts with "failed" as its username; notes only reach the relay after the
        // username is set to a real address further down.
        EmailService email = Screens.addEmailService("failed", null);
        NoteScreen screen = NoteScreen.open();
        send(screen, "first", 1);
        // The image is attached before "second" is typed, so only the second note carries it,
        // which the row checks below rely on.
        screen.attachFromDevice(png(300, 200));
        send(screen, "second", 2);
        send(screen, "third", 3);
        View marker = screen.view(R.id.failed_notes);
        assertEquals(View.VISIBLE, marker.getVisibility());

        marker.performClick();
        Screens.idle(100);
        ListView list = rows(screen);
        assertEquals(3, list.getChildCount());
        // Rows follow the order the notes were stored: row 0 is "first" with no image, row 1 is
        // "second" with one.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.failed_note_image_attachment).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.failed_note_image_attachment).getVisibility());
        list.getChildAt(0).findViewById(R.id.failed_note_delete).performClick();
        Screens.idle(500);
        assertEquals("[second, third]", contents());

        // The delete shifts the list up, so row 0 now holds "second".
        assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.failed_note_content)).getText().toString());
        list.getChildAt(0).performClick();
        waitFor(() -> screen.view(R.id.selected_image_container).getVisibility() == View.VISIBLE);
        assertEquals("second", screen.label());
        assertNull(screen.activity.getFragmentManager().findFragmentByTag("failedNotesView"));
        assertEquals("[third]", contents());
        assertEquals(View.GONE, marker.getVisibility());

        // Setting the username on this service's id lets the next pull deliver the reopened draft
        // to this address.
        PreferenceAccessor.getInstance().setEmailUsername("failed@example.com", email.getId());
        screen.pull();
        waitFor(() -> mailTo("failed@example.com").size() == 1);
        assertEquals("second", mailTo("failed@example.com").get(0).text);
        assertEquals(1, mailTo("failed@example.com").get(0).attachments.size());
        Screens.idle(2000);

        assertEquals(View.VISIBLE, marker.getVisibility());
        marker.performClick();
        Screens.idle(100);
        screen.dialog("failedNotesView").findViewById(R.id.failed_notes_try_again).performClick();
        waitFor(() -> unsent().isEmpty());
        // Index 1 because the earlier pull delivered "second" first.
        assertEquals("third", mailTo("failed@example.com").get(1).text);
        Screens.idle(100);
        assertEquals(View.GONE, marker.getVisibility());
    }

    /** Types and pulls a note, then waits until it is stored as the n-th unsent one. */
    private static void send(NoteScreen screen, String text, int unsentCount) throws Exception {
        screen.type(text);
        screen.pull();
        // The wait only ends when the unsent total equals unsentCount, so calls must pass 1, 2, 3
        // in order.
        waitFor(() -> unsent().size() == unsentCount);
        Screens.idle(2000);
    }

    private static ListView rows(NoteScreen screen) {
        // If no fragment carries the tag, the lookup throws a NullPointerException before the
        // assertion runs.
        Dialog dialog = screen.dialog("failedNotesView");
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.failed_notes_list);
    }

    private static String contents() {
        StringBuilder out = new StringBuilder();
        for (Note note : unsent()) {
            // Joins contents with ", " and no leading separator: unsent notes "second" and "third"
            // give "[second, third]", and none gives "[]".
            out.append(out.length() == 0 ? "" : ", ").append(note.getContent());
        }
        return "[" + out + "]";
    }
}
