/*
 * launch picks the starting intent and hands it to follow, which sets up each activity and keeps
 * idling the main looper and building the activities started in the app until none are left. The
 * final screen's views are then walked for their text and drawn into a bitmap the size of the
 * decor view. Intents with no component are printed and not followed.
 */
package com.lorroza.android.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.Standin;

/**
 * Starts the app in its host the way the launcher does: `mvn test -Dtest=AppLauncher`
 * (-Dtablet=true for a tablet, -Dshare="text" to share text into it). It follows the activities the
 * app starts, prints the visible text of the screen it reaches and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Standin.start();
        if (Boolean.getBoolean("tablet")) {
            // Qualifiers must be set before any activity is built, so its resources and layout use
            // the tablet configuration.
            RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-land");
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String share = System.getProperty("share");
        if (share != null) {
            // The share intent keeps the launcher's component, so the same first activity receives
            // ACTION_SEND with the text.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
                    .setComponent(intent.getComponent());
        }
        Activity activity = follow(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
        StringBuilder text = new StringBuilder();
        visibleText(activity.getWindow().getDecorView(), text);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + text);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Starts the activity, then the activities it starts in the order started, and returns the top one. */
    public static Activity follow(ActivityController<? extends Activity> controller) throws Exception {
        // setup takes the activity through create, start, resume and visible.
        Activity activity = controller.setup().get();
        while (true) {
            // One second of main-looper time lets posted and delayed work run, so activities
            // started from callbacks are seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Deque<Intent> started = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // An intent with no component would have to resolve to another app, so it is
                // printed instead of built.
                if (next.getComponent() != null) {
                    started.push(next);
                } else {
                    System.out.println("Started outside the app: " + next);
                }
            }
            // No new in-app start in this round means the app has settled on the current screen.
            if (started.isEmpty()) {
                return activity;
            }
            for (Intent next : started) {
                // Each built activity replaces the previous one, and the next round checks only it
                // for further starts.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
    }

    static void visibleText(View view, StringBuilder out) {
        // An INVISIBLE or GONE view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is included; empty ones add no
        // blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
