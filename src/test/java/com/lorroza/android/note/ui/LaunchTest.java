package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorroza.android.note.AppLauncher;
import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.activity.TabletMainActivity;
import com.lorroza.android.note.ui.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** Launch (the tutorial on the first plain launch) and text shared into the app (a shared image: MainScreensTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void firstLaunchOpensMainScreenAndTutorial() throws Exception {
        launchTwice(MainActivity.class);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletOpensTabletMainScreen() throws Exception {
        launchTwice(TabletMainActivity.class);
    }

    /** The first plain launch opens the main screen and then the tutorial; the next one only the main screen. */
    private void launchTwice(Class<? extends Activity> main) throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Screens.idle(100);
        // The last started comes first: the tutorial, over the main screen.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertTrue(PreferenceAccessor.getInstance().isTutorialShown());

        Activity top = AppLauncher.follow(Robolectric.buildActivity(StartActivity.class));
        assertEquals(main, top.getClass());
    }

    @Test
    public void sharedTextIsAppendedToTheDraft() throws Exception {
        PreferenceAccessor.getInstance().saveTextFromLabel("old");
        Activity top = AppLauncher.follow(Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "new")));

        assertEquals(MainActivity.class, top.getClass());
        assertEquals("old\nnew", ((EditText) top.findViewById(R.id.label)).getText().toString());
        // Shared content skips the tutorial without marking it shown.
        assertFalse(PreferenceAccessor.getInstance().isTutorialShown());
    }
}
