package com.beldalia.cg_app;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (README): there is no device here, so Robolectric plays Android. It creates
 * the manifest's Application and launcher activity from the built resources and prints what started.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName()
                + " (" + app.getString(R.string.app_name) + ")");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launcher: " + activity.getClass().getName() + " resumed, under "
                + activity.getApplication().getClass().getName());
    }
}
