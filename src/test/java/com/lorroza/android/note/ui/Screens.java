package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the screen tests do the way a user (or the system) does it, and waits for the app's background work. */
public final class Screens {

    private Screens() {
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the given time pass frame by frame, drawing the window each frame as a device does
     * (the host draws nothing by itself, and scrolls such as a pager's settle only while drawn).
     */
    static void frames(View view, long millis) {
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Runs the main looper, without moving its clock, until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        until(condition, 0);
    }

    /** Idles the main looper, moving its clock, until the condition holds, for background and delayed work. */
    public static void idleUntil(BooleanSupplier condition) {
        until(condition, 50);
    }

    private static void until(BooleanSupplier condition, long step) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger drag on the view, in its own coordinates, in ten steps. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            frames(view, 16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        frames(view, 1000);
    }

    /** Pulls the note down from its top (down) or pushes it up from its bottom with a finger, past the header, and lets go. */
    public static void pull(Activity activity, boolean down) {
        View content = activity.findViewById(R.id.main_content);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        float x = at[0] + content.getWidth() / 2f;
        float y = down ? at[1] + 10 : at[1] + content.getHeight() - 10;
        int step = down ? 10 : -10;
        long start = SystemClock.uptimeMillis();
        touch(activity, start, MotionEvent.ACTION_DOWN, x, y);
        for (int moved = step; Math.abs(moved) <= content.getHeight(); moved += step) {
            touch(activity, start, MotionEvent.ACTION_MOVE, x, y + moved);
        }
        touch(activity, start, MotionEvent.ACTION_UP, x, y + step * (content.getHeight() / 10));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Adds an Email service the way EmailServiceConfigFragment does on confirm (a null name sets none). */
    public static EmailService addEmailService(String address, String name) {
        EmailService service = (EmailService) ServiceDepot.getInstance().createService(ServiceType.EMAIL);
        service.initialize(RuntimeEnvironment.getApplication());
        PreferenceAccessor.getInstance().setEmailUsername(address, service.getId());
        PreferenceAccessor.getInstance().setEmailServiceName(name, service.getId());
        return service;
    }

    /** Starts the activity the intent names, as the system does for startActivity. */
    static Activity start(Intent intent, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts of the text views shown at least partly on the screen, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static File png(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
