/*
 * Walks an image through the note screen in one test. It fakes a camera capture by writing a PNG
 * into the capture intent's output URI, then checks the thumbnail and the full-screen view and
 * removes the image. It then opens a device image while its background task is held back. Last, it
 * shows that a cancelled capture leaves the next sent note without attachments. Each step removes
 * its image before the next, so the steps depend on that order.
 */
package com.lorroza.android.note.ui;

import static com.lorroza.android.note.ui.Screens.png;
import static com.lorroza.android.note.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A photo from the camera shows as a thumbnail, opens full screen and can be removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    @Test
    public void cameraPhotoShowsAsThumbnailOpensFullScreenAndIsRemoved() throws Exception {
        // Registers a camera activity for the capture action on the Robolectric package manager,
        // so the capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Screens.addEmailService("jo@example.com", null);
        NoteScreen screen = NoteScreen.open();
        // Made 800 pixels wide so the full-screen check can tell it apart from the 40-pixel device
        // image used later.
        File photo = png(800, 600);

        Intent started = screen.choose(R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // The camera writes its photo into the MediaStore entry it was handed.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Files.copy(photo.toPath(), out);
        }
        // The result carries no data, so the app can only find the photo through the output URI it
        // handed out.
        shadowOf(screen.activity).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> screen.view(R.id.selected_image_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.view(R.id.select_image).getVisibility());
        assertNotNull(((ImageView) screen.view(R.id.selected_image)).getDrawable());

        screen.view(R.id.selected_image_container).performClick();
        Screens.idle(300);
        ImageView full = screen.view(R.id.anim_image);
        assertEquals(View.VISIBLE, full.getVisibility());
        // The full-screen bitmap keeps the photo's 800-pixel width.
        assertEquals(800, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        full.performClick();
        Screens.idle(500);
        assertEquals(View.GONE, full.getVisibility());

        screen.view(R.id.remove_selected_image).performClick();
        assertEquals(View.GONE, screen.view(R.id.selected_image_container).getVisibility());
        assertEquals(View.VISIBLE, screen.view(R.id.select_image).getVisibility());
        // Removing the image also clears the image URI kept in the preferences.
        assertNull(PreferenceAccessor.getInstance().getCurrentImageUri());

        // Another image opened full screen before its full-size copy is ready shows that image.
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work is collected in held instead of run, so the test decides which
        // task runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(screen.activity).receiveResult(screen.choose(R.id.device), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(40, 30))));
        // Only the first held task runs; any later ones stay queued while the thumbnail is opened.
        held.remove(0).run();
        Screens.idle(0);
        screen.view(R.id.selected_image_container).performClick();
        Screens.idle(300);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // 40 is the device image's width, not the removed 800-pixel photo's.
        assertEquals(40, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        full.performClick();
        Screens.idle(500);
        // Removes the image so the cancelled capture below starts with none.
        screen.view(R.id.remove_selected_image).performClick();

        // The camera cancelled leaves no image on the next note.
        shadowOf(screen.activity).receiveResult(screen.choose(R.id.camera), Activity.RESULT_CANCELED, null);
        Screens.idle(600);
        screen.type("Hi");
        screen.pullAndReadSentOn(true);
        waitFor(() -> NoteScreen.mailTo("jo@example.com").size() == 1);
        assertTrue(NoteScreen.mailTo("jo@example.com").get(0).attachments.isEmpty());
    }
}
