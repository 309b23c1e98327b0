package com.quaveren.weather.pocketweather;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.locationpicker.WeatherSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: with no saved location the app writes its defaults and opens the settings screen. */
    @Test
    public void firstStartOpensSettings() throws Exception {
        AppHost.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(String.valueOf(shown), shown instanceof WeatherSettingsFragment);
    }
}
