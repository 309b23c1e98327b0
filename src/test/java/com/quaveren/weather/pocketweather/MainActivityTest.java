/*
 * Drives MainActivity under Robolectric against AppHost's replacement server. It checks which
 * fragment fills main_content on a first start and when locations are saved. It checks that
 * leaving and returning keeps exactly one SCREEN_ON receiver and the same number of runAdMonitor
 * threads. It also checks that destroying the activity while a thread is in pauseShort ends
 * without a crash. Thread counts come from scanning every live thread's stack for a method name.
 */
package com.quaveren.weather.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import app.weather.ForecastLocation;

import app.locationpicker.WeatherSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: with no saved location the app writes its defaults and opens the settings screen. */
    @Test
    public void firstStartOpensSettings() throws Exception {
        AppHost.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main looper and any started services run for half a second before the fragment
        // is read.
        AppHost.run(500);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(String.valueOf(shown), shown instanceof WeatherSettingsFragment);
    }

    /** J1: with saved locations the "location" extra picks the forecast; none or a bad one picks the first. */
    @Test
    @Config(shadows = AppHost.DeviceClock.class)
    public void savedLocationsOpenNamedOrFirst() throws Exception {
        ShadowChoreographer.setPaused(true);
        AppHost.startServer();
        long first = 0;
        long second = 0;
        for (String name : new String[] {"Paris", "Seattle"}) {
            // Both locations share coordinates, so only the name and database id tell them apart.
            ForecastLocation loc = AppHost.saveLocation(name, 48.8566, 2.3522);
            // Keeps the id of the first saved location. The second id is overwritten each pass and
            // ends as the last one.
            first = first == 0 ? loc.getDatabaseId() : first;
            second = loc.getDatabaseId();
        }
        // Cases: the second id as a string picks the second location. No extra picks the first.
        // "Seattle" is a name, not an id, so it also falls back to the first.
        for (Object[] c : new Object[][] {{"" + second, second}, {null, first}, {"Seattle", first}}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            intent.putExtra("location", (String) c[0]);
            org.robolectric.android.controller.ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, intent).setup();
            Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
            assertTrue(String.valueOf(shown), shown instanceof app.locationpicker.WeatherFragment);
            assertEquals(c[1], shown.getArguments().getLong("id"));
            // Four seconds of live running before teardown, so each case's forecast loading runs
            // before the next activity starts.
            AppHost.runLive(4000);
            controller.pause().stop().destroy();
        }
    }

    /** J1: leaving the app and coming back registers the screen receiver again and starts no second ad monitor. */
    @Test
    @Config(shadows = AppHost.DeviceClock.class)
    public void comingBackRegistersScreenReceiverOnce() throws Exception {
        ShadowChoreographer.setPaused(true);
        AppHost.startServer();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runLive(1000);
        // Baseline count after the first start; each return must leave it unchanged.
        int monitors = monitorThreads();
        for (int i = 0; i < 3; i++) {
            controller.pause().stop().restart().start().resume();
            AppHost.runLive(1000);
            // Counts registered receivers whose filter includes ACTION_SCREEN_ON, which must be
            // exactly one after every return.
            long screen = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .filter(r -> r.getIntentFilter().hasAction(android.content.Intent.ACTION_SCREEN_ON)).count();
            assertEquals(1, screen);
            assertEquals(monitors, monitorThreads());
        }
        controller.pause().stop().destroy();
    }

    /** J1: leaving the app while the forecast is being drawn does not crash it. */
    @Test
    @Config(shadows = AppHost.DeviceClock.class)
    public void leavingWhileTheForecastIsDrawn() throws Exception {
        ShadowChoreographer.setPaused(true);
        AppHost.startServer();
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("location", "" + paris.getDatabaseId());
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Polls in 5 ms steps, up to 2000 rounds, until some thread is inside pauseShort, so
        // teardown hits mid-drawing.
        for (int i = 0; i < 2000 && threads("pauseShort") == 0; i++) {
            AppHost.runLive(5);
        }
        assertEquals(1, threads("pauseShort"));
        controller.pause().stop().destroy();
        // Keeps the app running for 2 s after destroy, so work still in flight meets the destroyed
        // activity before the test ends.
        AppHost.runLive(2000);
    }

    private static int monitorThreads() {
        return threads("runAdMonitor");
    }

    /**
     * Counts stack frames, not threads, so a thread with the method twice in its stack counts
     * twice.
     */
    private static int threads(String method) {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                n += frame.getMethodName().equals(method) ? 1 : 0;
            }
        }
        return n;
    }
}
