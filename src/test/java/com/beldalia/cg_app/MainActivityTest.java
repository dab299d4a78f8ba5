/*
 * Launches MainActivity under Robolectric and checks that it runs inside MyApplication, and that
 * the application the activity sees is the very object MyApplication.getInstance returns.
 */
package com.beldalia.cg_app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.cg_app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsUnderMyApplication() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertSame(activity.getApplication(), MyApplication.getInstance());
    }
}
