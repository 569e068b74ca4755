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

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.internal.InternalDepot;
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
import org.robolectric.shadows.ShadowSensorManager;

/** J22: shaking the device switches light and dark, and the screen restarts in the new theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeShakeTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void accelerometer() {
        SensorManager sensorManager = InternalDepot.get().getSensorManager();
        sensors = shadowOf(sensorManager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @Test
    public void phoneShakeSwitchesToDarkAndBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(R.color.panel_background_light, background(controller.get()));

        shadowOf(controller.get()).clearNextStartedActivities();
        // Holding the phone still (gravity only) is no shake.
        shake(0, 0, SensorManager.GRAVITY_EARTH);
        assertEquals(ThemeEnum.LIGHT, BusinessDepot.get().themeManager.getSavedTheme());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Shaken on the services page with a draft: the restarted screen keeps both.
        ((EditText) controller.get().findViewById(R.id.label)).setText("Draft");
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(MainActivity.POSITION_SERVICES);
        Screens.frames(controller.get().findViewById(R.id.pager), 1000);
        controller = shakeAndRestart(controller, ThemeEnum.DARK);
        assertEquals(R.color.panel_background_dark, background(controller.get()));
        assertEquals("Draft", ((EditText) controller.get().findViewById(R.id.label)).getText().toString());
        assertEquals(MainActivity.POSITION_SERVICES, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        Screens.shot(controller.get(), "services-phone-dark");

        Thread.sleep(1100);
        controller = shakeAndRestart(controller, ThemeEnum.LIGHT);
        assertEquals(R.color.panel_background_light, background(controller.get()));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletShakeKeepsTheOpenServicesPanel() throws Exception {
        ActivityController<TabletMainActivity> controller = Robolectric.buildActivity(TabletMainActivity.class).setup();
        MainContainerView container = (MainContainerView) controller.get().findViewById(R.id.tablet_main_container_view);
        Screens.drag(container, container.getWidth() - 40, 300, container.getWidth() - 400, 300);
        assertTrue(container.isOpened());

        controller = shakeAndRestart(controller, ThemeEnum.DARK);
        assertEquals(R.color.panel_background_dark, background(controller.get()));
        assertTrue(((MainContainerView) controller.get().findViewById(R.id.tablet_main_container_view)).isOpened());
        Screens.shot(controller.get(), "services-tablet-dark");
    }

    private void shake(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
        Screens.idle(500);
    }

    /** A strong shake: the theme toggles and the screen finishes and starts itself again with THEME_CHANGED. */
    private <A extends Activity> ActivityController<A> shakeAndRestart(ActivityController<A> controller, ThemeEnum expected) {
        shake(30, 30, 30);
        assertEquals(expected, BusinessDepot.get().themeManager.getSavedTheme());
        A old = controller.get();
        assertTrue(old.isFinishing());
        Intent restart = shadowOf(old).getNextStartedActivity();
        assertEquals(old.getClass().getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("THEME_CHANGED", false));
        // As the system does: the old screen pauses, the new one starts, then the old one ends.
        controller.pause();
        @SuppressWarnings("unchecked")
        Class<A> type = (Class<A>) old.getClass();
        ActivityController<A> next = Robolectric.buildActivity(type, restart).setup();
        controller.stop().destroy();
        Screens.idle(1000);
        assertFalse(next.get().isFinishing());
        return next;
    }

    /** The colour resource the activity's theme gives as its panel background. */
    private static int background(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, false);
        return value.data;
    }
}
