/*
 * Checks that notes sent by a pull on the note screen reach EmailRelay as mail, in four cases: the
 * subject, body and image options of one Email service; each service's own image size; a note
 * queued offline and sent once NoteScreen opens online; and the NoConnectedServicesDialogFragment
 * after the last service is removed. Screens.addEmailService sets up the services. NoteScreen
 * drives the screen, and mailTo and unsent read what reached the relay and what is still waiting.
 * Native graphics mode lets the tests decode and measure real image files.
 */
package com.lorroza.android.note.ui;

import static com.lorroza.android.note.ui.NoteScreen.mailTo;
import static com.lorroza.android.note.ui.Screens.png;
import static com.lorroza.android.note.ui.NoteScreen.size;
import static com.lorroza.android.note.ui.NoteScreen.unsent;
import static com.lorroza.android.note.ui.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.ui.fragment.EmailBodyDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailSubjectLineDetailsFragment;
import com.lorroza.android.note.ui.fragment.RemoveAccountDialogFragment;
import com.lorroza.android.note.ui.fragment.ServicesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.EmailRelay;

/** Notes pulled off the note screen reach the email relay, now or once online. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendNoteTest {

    /** A note pulled down and one with an image pushed up reach the relay as the service's options say. */
    @Test
    public void pullSendsNotesWithTheSubjectBodyAndImageSizeOfTheService() throws Exception {
        String to = "send@example.com";
        // A null name leaves the service without a name.
        EmailService email = Screens.addEmailService(to, null);
        // With the entire-note option the subject is the whole note with its newline turned into a
        // space, as asserted below.
        email.setSubjectLineOption(EmailSubjectLineDetailsFragment.OPTION_ENTIRE_NOTE);
        NoteScreen screen = NoteScreen.open();

        screen.type("Shopping\nmilk and eggs");
        // true pulls down from the top; the returned text is the label shown after the pull, e.g.
        // "Sent …".
        String sentOn = screen.pullAndReadSentOn(true);
        assertTrue(sentOn, sentOn.matches("Sent \\S.*"));
        assertEquals("", screen.label());
        // Sending happens off the test's path, so waitFor runs the main looper until the relay
        // holds one message, failing after 30 s.
        waitFor(() -> mailTo(to).size() == 1);
        EmailRelay.Message first = mailTo(to).get(0);
        assertEquals("Shopping milk and eggs", first.subject);
        assertEquals("Shopping\nmilk and eggs", first.text);
        // The HTML part carries the note's newline as a br tag, and the text part keeps it as
        // typed.
        assertEquals("Shopping<br/>milk and eggs", first.html);
        assertTrue(first.attachments.isEmpty());
        Screens.idle(2000);

        // The options are changed on the same service object between sends and take effect on the
        // next note: the prefix is joined to the text with a space, there is no body, and the
        // image is LARGE.
        email.setSubjectLineOption(EmailSubjectLineDetailsFragment.OPTION_CUSTOM_PREFIX);
        email.setCustomPrefix("[note]");
        email.setBodyOption(EmailBodyDetailsFragment.BODY_OPTION_NONE);
        email.setImageSize(ImageResizer.ImageSize.LARGE);
        // A 2400×1800 PNG comes out of LARGE as a 1600×1200 JPEG, keeping the 4:3 ratio, as
        // asserted below.
        screen.attachFromDevice(png(2400, 1800));
        screen.type("Garden photo");
        // false pushes up from the bottom instead of pulling down.
        assertTrue(screen.pullAndReadSentOn(false).startsWith("Sent "));
        waitFor(() -> mailTo(to).size() == 2);
        EmailRelay.Message second = mailTo(to).get(1);
        assertEquals("[note] Garden photo", second.subject);
        assertEquals("", second.text);
        assertArrayEquals(new int[]{1600, 1200}, size(second.attachments.get(0).data));
        assertEquals("image/jpeg", second.attachments.get(0).contentType);
        // Once nothing is left unsent, the screen hides the attached image and forgets its stored
        // URI.
        waitFor(() -> unsent().isEmpty());
        assertEquals(View.GONE, screen.view(R.id.selected_image_container).getVisibility());
        assertNull(PreferenceAccessor.getInstance().getCurrentImageUri());
    }

    /** Each service gets the image at its own size; Original sends the picked file as it is. */
    @Test
    public void eachServiceGetsTheImageAtItsOwnSize() throws Exception {
        // This service keeps its default size, and the byte comparison below shows it sends the
        // picked file unchanged.
        EmailService originalSize = Screens.addEmailService("original@example.com", null);
        EmailService small = Screens.addEmailService("small@example.com", null);
        small.setImageSize(ImageResizer.ImageSize.SMALL);
        NoteScreen screen = NoteScreen.open();
        // A 1000×750 image, which SMALL reduces to 600×450.
        File photo = png(1000, 750);
        screen.attachFromDevice(photo);
        screen.pullAndReadSentOn(true);
        waitFor(() -> mailTo("original@example.com").size() == 1 && mailTo("small@example.com").size() == 1);

        EmailRelay.Message original = mailTo("original@example.com").get(0);
        // With no text typed, the subject falls back to "Image from NOTE".
        assertEquals("Image from NOTE", original.subject);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), original.attachments.get(0).data);
        assertArrayEquals(new int[]{600, 450}, size(mailTo("small@example.com").get(0).attachments.get(0).data));

        // resizing, at either size, keeps no file of the image open
        Note note = new Note("", Uri.fromFile(photo));
        // The image is copied into the files directory so that note.getImage() names the copy the
        // resizer is then called on directly.
        note.setImage(StorageAccessor.getInstance().copyImageToFilesDir(note));
        ImageResizer.getInstance().getResizedImage(note, originalSize);
        ImageResizer.getInstance().getResizedImage(note, small);
        int open = 0;
        // /proc/self/fd lists this process's open descriptors as links, and getCanonicalPath
        // resolves each one to its file, so any match means the copy was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().contains(note.getImage()) ? 1 : 0;
        }
        assertEquals(0, open);
    }

    /** Offline the note is queued; it goes out when the note screen next opens online. */
    @Test
    public void offlineNoteIsQueuedAndSentWhenTheNoteScreenOpensOnline() throws Exception {
        String to = "offline@example.com";
        Screens.addEmailService(to, null);
        NoteScreen screen = NoteScreen.open();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The online NetworkInfo is saved so it can be restored; a null active network makes the
        // app see no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);

        screen.type("Written on the train");
        String sentOn = screen.pullAndReadSentOn(true);
        // Offline, the label starts with "Queued " instead of "Sent ".
        assertTrue(sentOn, sentOn.startsWith("Queued "));
        waitFor(() -> unsent().size() == 1);
        Screens.idle(2000);
        // Reopening the screen while still offline must not send the queued note.
        NoteScreen.open();
        assertTrue(mailTo(to).isEmpty());

        network.setActiveNetworkInfo(online);
        // Opening the note screen with the network back is what sends the queue.
        NoteScreen.open();
        waitFor(() -> unsent().isEmpty());
        List<EmailRelay.Message> mail = mailTo(to);
        assertEquals(1, mail.size());
        assertEquals("Written on the train", mail.get(0).text);
    }

    /** A note sent once the last service is gone (removed in the tablet's side panel) shows NoConnectedServicesDialogFragment. */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void sendingWithNoServiceLeftShowsTheNoConnectedServicesDialog() throws Exception {
        Screens.addEmailService("removed@example.com", null);
        NoteScreen screen = NoteScreen.open();
        screen.type("Nowhere to go");

        // On this tablet configuration editMenu brings up the ServicesFragment beside the note, so
        // it is found by tag in the same activity.
        screen.view(R.id.editMenu).performClick();
        ServicesFragment services = (ServicesFragment) screen.activity.getFragmentManager().findFragmentByTag(ServicesFragment.TAG);
        android.widget.ListView list = services.getView().findViewById(R.id.channels);
        // The removed-to-be Email service is the only one, at row 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.idle(1000);
        screen.view(R.id.option_remove_container).performClick();
        Screens.idle(500);
        // Removing it leaves no connected service before the pull.
        screen.dialog(RemoveAccountDialogFragment.TAG).findViewById(R.id.remove).performClick();
        Screens.idle(1000);

        screen.pull();
        Screens.idle(500);
        // The dialog is looked up by its class name used as the tag.
        DialogFragment dialog = (DialogFragment) screen.activity.getFragmentManager()
                .findFragmentByTag("NoConnectedServicesDialogFragment");
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.ok).performClick();
        Screens.idle(500);
        // Confirming the dialog queues nothing and sends nothing.
        assertTrue(unsent().isEmpty());
        assertTrue(mailTo("removed@example.com").isEmpty());
    }
}
