package com.lorroza.android.note.service;

import static com.lorroza.android.note.ui.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorroza.android.note.AppLauncher;
import com.lorroza.android.note.R;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.ui.activity.AddServiceActivity;
import com.lorroza.android.note.ui.activity.ImageSizeChooserActivity;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.ServiceDetailsActivity;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.fragment.ServiceAuthErrorDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The user's steps the Dropbox and Google Drive tests share, on the app's real screens. */
final class ServiceSteps {
    static final int[] OPTIONS = {R.id.option_filename_switch, R.id.option_append_switch, R.id.option_location_switch};
    /** What the body of a note sent with the date and location options holds. */
    static final String BODY = "(?s).*\\d{4} \\d{1,2}:\\d{2}.*\n%s\n\nGoogle map: https://maps\\.google\\.com/maps\\?q=52\\.37,4\\.89";
    /** The name of a note's file with the date option: yyyy-MM-dd-HHmmss-slug. */
    static final String DATED = "\\d{4}-\\d{2}-\\d{2}-\\d{6}-";

    private ServiceSteps() {
    }

    /** The device: location known and allowed, storage and accounts allowed. */
    static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        Location here = new Location("gps");
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        LocationAccessor.setLastKnownLocation(here);
    }

    /** Opens the add-service screen and taps the service. */
    static ActivityController<AddServiceActivity> pick(ServiceType type) {
        ActivityController<AddServiceActivity> add = Robolectric.buildActivity(AddServiceActivity.class).setup();
        ListView services = add.get().findViewById(R.id.add_service_list);
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (services.getAdapter().getItem(i) == type) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, 0);
            }
        }
        return add;
    }

    /** Turns on date in file name, append date and send location, picks the small image size, and checks a new details screen shows them. */
    static void setOptions(ActivityController<ServiceDetailsActivity> details) {
        for (int option : OPTIONS) {
            details.get().findViewById(option).performClick();
        }
        details.get().findViewById(R.id.option_image_size_container).performClick();
        Intent intent = next(details.get(), ImageSizeChooserActivity.class);
        details.pause();
        Activity sizes = Robolectric.buildActivity(ImageSizeChooserActivity.class, intent).setup().get();
        sizes.findViewById(R.id.size_small_container).performClick();
        sizes.findViewById(R.id.upCaret).performClick();
        details.resume();

        Activity reopened = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent(details.get().getIntent()).putExtra(ServiceDetailsActivity.SETUP, false)).setup().get();
        for (int option : OPTIONS) {
            assertTrue(((Switch) reopened.findViewById(option)).isChecked());
        }
        assertEquals("Small", text(reopened, R.id.option_image_size_description));
    }

    /** Confirms the details screen, sends a text note, then shares an image with text in and sends it. */
    static MainActivity sendTwoNotes(ActivityController<ServiceDetailsActivity> details, BooleanSupplier firstArrived)
            throws Exception {
        ActivityController<MainActivity> main = done(details);
        send(main.get(), "Hello from the trail");
        idleUntil(firstArrived);
        main.pause().stop();
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Activity shared = AppLauncher.follow(Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "Lake at dawn")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg))));
        send(shared, null);
        return main.get();
    }

    /** The details screen's OK: back on the note screen. */
    static ActivityController<MainActivity> done(ActivityController<ServiceDetailsActivity> details) {
        details.get().findViewById(R.id.editMenu).performClick();
        return Robolectric.buildActivity(MainActivity.class, next(details.get(), MainActivity.class)).setup();
    }

    /** The image size chooser's small size: 1600x1200 goes out as 600x450. */
    static void assertSmall(byte[] jpeg) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(600, image.getWidth());
        assertEquals(450, image.getHeight());
    }

    /** Waits for the auth error dialog, checks it names the service and takes its offer to remove it. */
    static void removeOnAuthError(Activity main, ServiceType type) {
        idleUntil(() -> main.getFragmentManager().findFragmentByTag(ServiceAuthErrorDialogFragment.TAG) != null);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag(ServiceAuthErrorDialogFragment.TAG);
        assertEquals(String.format(main.getString(R.string.service_error), type.getTextRepresentation().toUpperCase()),
                ((TextView) dialog.getDialog().findViewById(R.id.error_title)).getText().toString());
        dialog.getDialog().findViewById(R.id.ok).performClick();
        idle();
        for (Service service : ServiceDepot.getInstance().getConfiguredServices()) {
            assertNotEquals(type, service.getServiceType());
        }
    }

    /** Types the text (if any) into the note and pulls the note down to send it. */
    static void send(Activity main, String text) {
        if (text != null) {
            ((EditText) main.findViewById(R.id.label)).setText(text);
        }
        idle();
        View content = main.findViewById(R.id.main_content);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 10; y <= 1210; y += 40) {
            content.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 10, 1210, 0));
        idle();
    }

    /** The next activity of this class the screen started. */
    static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
