package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorroza.android.note.AppLauncher;
import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.fragment.ImageChooserDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.EmailRelay;
import standin.Standin;

/** The phone's note screen driven as a user drives it, and waits for the app's background work. */
final class NoteScreen {
    final Activity activity;

    private NoteScreen(Activity activity) {
        this.activity = activity;
    }

    /** Starts the app from the launcher (tutorial seen, storage allowed) and waits for its retry of unsent notes. */
    static NoteScreen open() throws Exception {
        Standin.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceAccessor.getInstance().setTutorialShown(true);
        NoteScreen screen = new NoteScreen(AppLauncher.follow(Robolectric.buildActivity(StartActivity.class)));
        Screens.waitFor(() -> !PreferenceAccessor.getInstance().isSendingInProgress());
        return screen;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    Dialog dialog(String tag) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    void type(String text) {
        ((EditText) view(R.id.label)).setText(text);
    }

    String label() {
        return ((EditText) view(R.id.label)).getText().toString();
    }

    void pull() {
        Screens.pull(activity, true);
    }

    /** Pulls (or pushes) and returns the "sent <date>" line the page shows a moment later. */
    String pullAndReadSentOn(boolean down) {
        Screens.pull(activity, down);
        Screens.idle(400);
        return ((TextView) view(down ? R.id.sent_on_top : R.id.sent_on_bottom)).getText().toString();
    }

    /** Attaches the file through the image chooser's device choice, answering the document picker. */
    void attachFromDevice(File image) throws Exception {
        Intent started = choose(R.id.device);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Screens.waitFor(() -> view(R.id.selected_image_container).getVisibility() == View.VISIBLE);
    }

    /** Clicks a choice of the image chooser and returns the intent it started for a result. */
    Intent choose(int choice) {
        view(R.id.select_image).performClick();
        Screens.idle(0);
        dialog(ImageChooserDialogFragment.TAG).findViewById(choice).performClick();
        Screens.idle(0);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static List<EmailRelay.Message> mailTo(String address) {
        return Standin.relay().messages().stream().filter(m -> address.equals(m.to)).collect(Collectors.toList());
    }

    static List<Note> unsent() {
        return DaoDepot.get().getNoteDao().getUnsentNotes();
    }

    /** Width and height of an image as a JVM decoder reads it. */
    static int[] size(byte[] image) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        return new int[]{decoded.getWidth(), decoded.getHeight()};
    }
}
