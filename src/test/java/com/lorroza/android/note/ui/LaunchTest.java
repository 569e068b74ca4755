package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import android.app.Activity;

import com.lorroza.android.note.AppLauncher;
import com.lorroza.android.note.ui.activity.StartActivity;
import com.lorroza.android.note.ui.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchOpensMainScreenAndTutorial() throws Exception {
        Activity top = AppLauncher.follow(Robolectric.buildActivity(StartActivity.class));
        assertEquals(TutorialActivity.class, top.getClass());
    }
}
