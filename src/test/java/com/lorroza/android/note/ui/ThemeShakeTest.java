package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.internal.InternalDepot;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.TabletMainActivity;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.MainContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.List;

/** Shaking the device switches light and dark, and the screen restarts in the new theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeShakeTest {

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void deviceHasAnAccelerometer() {
        shadowOf(InternalDepot.get().getSensorManager()).addSensor(accelerometer);
    }

    @Test
    public void phoneShakeSwitchesToDarkAndBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(dark(controller.get()));
        shadowOf(controller.get()).clearNextStartedActivities();
        shake(0, 0, SensorManager.GRAVITY_EARTH);  // held still: gravity only, no shake
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Shaken on the services page with a draft: the restarted screen keeps both.
        ((EditText) controller.get().findViewById(R.id.label)).setText("Draft");
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(MainActivity.POSITION_SERVICES);
        Screens.frames(controller.get().findViewById(R.id.pager), 1000);
        controller = shakeAndRestart(controller, ThemeEnum.DARK);
        assertEquals("Draft", ((EditText) controller.get().findViewById(R.id.label)).getText().toString());
        assertEquals(MainActivity.POSITION_SERVICES, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        controller = shakeAndRestart(controller, ThemeEnum.LIGHT);

        // Shaken while another screen (e.g. about) covers it: back on it, it is dark too.
        controller.pause().stop();
        shake(30, 30, 30);
        controller.restart().resume();
        Screens.idle(1000);
        assertTrue(dark(controller.get()));
        assertEquals("Draft", ((EditText) controller.get().findViewById(R.id.label)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletShakeKeepsTheOpenServicesPanel() throws Exception {
        Service email = Screens.addEmailService("jo@example.com", "Jo");
        ActivityController<TabletMainActivity> controller = Robolectric.buildActivity(TabletMainActivity.class).setup();
        MainContainerView container = (MainContainerView) controller.get().findViewById(R.id.tablet_main_container_view);
        Screens.drag(container, container.getWidth() - 40, 300, container.getWidth() - 400, 300);
        assertTrue(container.isOpened());
        controller = shakeAndRestart(controller, ThemeEnum.DARK);
        assertTrue(((MainContainerView) controller.get().findViewById(R.id.tablet_main_container_view)).isOpened());

        // Shaken while the tutorial covers it, it is rebuilt from its saved state; its list still works.
        controller.pause();
        shake(30, 30, 30);
        controller.resume();
        Screens.idle(1000);
        TabletMainActivity main = controller.get();
        assertFalse(dark(main));
        assertTrue(((MainContainerView) main.findViewById(R.id.tablet_main_container_view)).isOpened());
        EditText label = (EditText) main.findViewById(R.id.label);
        label.setText("Draft");
        ListView list = (ListView) main.findViewById(R.id.channels);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertFalse(ServiceDepot.getInstance().isActive(email));
        // Its note heard of that too: with no service chosen, a pull keeps the draft.
        Screens.pull(main, true);
        Screens.idle(1000);
        assertEquals("Draft", label.getText().toString());

        // Turned without a shake, the old screen no longer listens for shakes.
        controller.recreate();
        Field listeners = ShakeManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(BusinessDepot.get().shakeManager)).contains(main));
    }

    /** The host sends an accelerometer reading to the listeners (a second apart, as shakes count once a second). */
    private void shake(float x, float y, float z) throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(InternalDepot.get().getSensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
        Screens.idle(500);
    }

    /** A strong shake: the theme toggles, the screen finishes and starts again with THEME_CHANGED, in the new theme. */
    private <A extends Activity> ActivityController<A> shakeAndRestart(ActivityController<A> controller, ThemeEnum expected)
            throws InterruptedException {
        shake(30, 30, 30);
        assertEquals(expected, BusinessDepot.get().themeManager.getSavedTheme());
        A old = controller.get();
        assertTrue(old.isFinishing());
        Intent restart = shadowOf(old).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("THEME_CHANGED", false));
        // As the system does: the old screen pauses, the new one starts, then the old one ends.
        controller.pause();
        @SuppressWarnings("unchecked")
        ActivityController<A> next = Robolectric.buildActivity((Class<A>) old.getClass(), restart).setup();
        controller.stop().destroy();
        Screens.idle(1000);
        assertEquals(expected == ThemeEnum.DARK, dark(next.get()));
        return next;
    }

    private static boolean dark(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, false);
        return value.data == R.color.panel_background_dark;
    }
}
