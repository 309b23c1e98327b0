package com.quaveren.weather.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.weather.ForecastLocation;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * Plays the part of the device for the app under Robolectric: starts the replacement server and
 * points the app at it, runs the services the app starts, and lets the main looper and the app's
 * own threads run until the screen settles.
 */
public final class AppHost {

    private static HttpServer server;

    private AppHost() {
    }

    /** Starts the replacement server once per JVM, on a free port, and points the app at it. */
    public static synchronized HttpServer startServer() throws Exception {
        if (server == null) {
            server = ReplacementServer.start(0);
            System.setProperty("pocketweather.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return server;
    }

    /** Saves a location (name, degrees) as the add-location screen does. */
    public static ForecastLocation saveLocation(String name, double lat, double lon) {
        ForecastLocation location = new ForecastLocation();
        location.setName(name);
        location.setLatitudeE6((int) Math.round(lat * 1e6));
        location.setLongitudeE6((int) Math.round(lon * 1e6));
        location.save(RuntimeEnvironment.getApplication());
        return location;
    }

    /** Runs the main looper and the started services for about the given time. */
    public static void run(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like run, but the main looper's clock follows the wall clock, so frames and delayed posts run in time. */
    public static void runLive(long millis) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void startService(Intent intent) throws Exception {
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The texts the activity's window shows, in layout order. */
    public static List<String> shownTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    /** The texts the view and its visible children show, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * SystemClock.sleep as on a device: the calling thread really waits (Robolectric's own only
     * moves its clock on, so the app's paced loops would spin). Tests that run WeatherFragment's
     * endless loops and animations use it with @Config(shadows = AppHost.DeviceClock.class),
     * ShadowChoreographer.setPaused(true) and runLive.
     */
    @Implements(android.os.SystemClock.class)
    public static class DeviceClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
