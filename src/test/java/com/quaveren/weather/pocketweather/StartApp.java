package com.quaveren.weather.pocketweather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;

import app.weather.ForecastLocation;

/**
 * Starts the app as its users do, under Robolectric: the launcher intent opens MainActivity
 * against the replacement server; once the first screen has loaded, the window goes to
 * target/screen.png and the texts it shows are printed. Run it with the README's start command;
 * -Dstartapp.location="Paris,48.8566,2.3522" first saves that location, as the add screen does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.DeviceClock.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        ShadowChoreographer.setPaused(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String location = System.getProperty("startapp.location", "");
        if (!location.isEmpty()) {
            // As a user does: the first start (no locations) writes the defaults, then the location is added.
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch).setup();
            AppHost.runLive(1000);
            first.pause().stop().destroy();
            String[] parts = location.split(",");
            AppHost.saveLocation(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        AppHost.runLive(Long.getLong("startapp.millis", 8000));
        MainActivity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (target/screen.png): " + activity.getClass().getSimpleName());
        for (String text : AppHost.shownTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
