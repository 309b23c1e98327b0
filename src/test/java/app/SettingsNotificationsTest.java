/*
 * Exercises the settings screen, the warnings screen, the ongoing weather notification and
 * temperature warnings against two saved places, Singapore and Longyearbyen. setUp downloads both
 * forecasts from the local server before each test. Locale and time zone are pinned to US and UTC
 * for predictable texts and restored in tearDown, which also ends every activity launch() started.
 * Helpers open screens from the drawer and wait for them, set spinners, render a notification's
 * RemoteViews to read its texts, and pull out the intent behind a notification's tap. Warnings are
 * tested both through the warnings screen and by sending EventReceiver its broadcast directly.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.ads.SettingsStore;
import app.locationpicker.UnitsFragment;
import app.locationpicker.WeatherSettingsFragment;
import app.notify.WeatherNotifications;
import app.weather.ForecastLocation;
import app.weather.ForecastPoint;

import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.notifications.EventReceiver;

/** Settings (J11), warnings settings (J12), the weather notification (J21) and warnings (J22). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceClock.class)
public class SettingsNotificationsTest {

    /**
     * The JVM defaults from before the test, put back in tearDown.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    /**
     * Every launched controller, so tearDown can pause, stop and destroy each one.
     */
    private final List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Database ids of the two saved places, used for loading forecasts and building notification
     * ids.
     */
    private long singapore;
    private long longyearbyen;

    @Before
    public void setUp() throws Exception {
        // Pinned so unit labels such as "°F" and any formatted numbers come out the same on every
        // machine.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowChoreographer.setPaused(true);
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        singapore = AppHost.saveLocation("Singapore", 1.29, 103.85).getDatabaseId();
        longyearbyen = AppHost.saveLocation("Longyearbyen", 78.22, 15.65).getDatabaseId();
        // The listener does nothing; progress is checked by polling loaded() below.
        ForecastLocation.refreshAll(app, new ForecastLocation.LoadListener() {
            public void onError() { }
            public void onComplete() { }
        });
        // Waits up to 40 × 250 ms = 10 s for both forecasts to be stored.
        for (int i = 0; i < 40 && !(loaded(singapore) && loaded(longyearbyen)); i++) AppHost.runLive(250);
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private ForecastLocation load(long id) throws Exception {
        ForecastLocation location = new ForecastLocation();
        // loadById fills in the stored row; loadAsync then loads its forecast, and the callback
        // hands back the loaded object.
        location.loadById(app, id);
        final ForecastLocation[] done = new ForecastLocation[1];
        location.loadAsync(new ForecastLocation.StructureCallback() {
            public void onLoaded(ForecastLocation item) { done[0] = item; }
            public void onTimeout() { }
        });
        // Gives up after about 4 s, in which case load returns null.
        for (int i = 0; i < 40 && done[0] == null; i++) AppHost.runLive(100);
        return done[0];
    }

    private boolean loaded(long id) {
        ForecastLocation location = new ForecastLocation();
        // A place counts as loaded once its stored raw forecast data is non-empty.
        return location.loadById(app, id) && !location.getRawData().isEmpty();
    }

    private MainActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        MainActivity activity = started.get(started.size() - 1).get();
        // Leaves time for MainActivity's startup work before a test looks at the screen.
        AppHost.runLive(5000);
        return activity;
    }

    private static Fragment waitFor(MainActivity activity, Class<?> type) throws Exception {
        for (int i = 0; i < 40; i++) {
            AppHost.runLive(250);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
            // The view must exist too, since callers look up widgets in it at once.
            if (type.isInstance(shown) && shown.getView() != null) return shown;
        }
        // Names the expected screen when it never appeared within the 10 s of polling.
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    private static View openSettings(MainActivity activity) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view_main)).getMenu()
                .performIdentifierAction(R.id.nav_manage_offers, 0);
        return waitFor(activity, WeatherSettingsFragment.class).getView();
    }

    private void select(View screen, int spinner, int position) throws Exception {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Gives the spinner's selection listener time to store the choice and run its follow-up
        // work.
        AppHost.runLive(700);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String shownText(Notification n, int id) {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their text
        // views can be read.
        View view = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Intent tapIntent(Notification n) {
        // When the PendingIntent holds an array of intents, the last one is the tapped target;
        // otherwise its single saved intent is used.
        List<Intent> intents = shadowOf(n.contentIntent).getSavedIntents() == null
                ? new ArrayList<>() : java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
        return intents.isEmpty() ? shadowOf(n.contentIntent).getSavedIntent() : intents.get(intents.size() - 1);
    }

    private static int[] stepsOf(ForecastLocation location) {
        // Returns the gap between the first two 2 m temperature points and the whole span in days;
        // timestamps are in seconds, so an hourly forecast over 9+ days gives {3600, 9 or more}.
        List<?> points = location.getPointsFor("TMP,2m");
        long step = ((ForecastPoint) points.get(1)).timestamp - ((ForecastPoint) points.get(0)).timestamp;
        long span = ((ForecastPoint) points.get(points.size() - 1)).timestamp - ((ForecastPoint) points.get(0)).timestamp;
        return new int[]{(int) step, (int) (span / 86400)};
    }

    /** J11: the settings screen from the drawer stores each choice and forces a new download. */
    @Test
    public void settingsStoreChoicesAndForceNewDownload() throws Exception {
        MainActivity activity = launch();
        View screen = openSettings(activity);
        ForecastLocation before = load(longyearbyen);
        // Before the switches change, the forecast is hourly and covers at least 9 days.
        assertEquals(3600, stepsOf(before)[0]);
        assertTrue(stepsOf(before)[1] >= 9);

        select(screen, R.id.unitCombo1, 2);
        select(screen, R.id.unitCombo8, 3);
        select(screen, R.id.unitCombo9, 1);
        select(screen, R.id.unitCombo10, 1);
        select(screen, R.id.unitCombo2, 1);
        select(screen, R.id.unitCombo7, 1);
        select(screen, R.id.timeZoneCombo, 1);
        select(screen, R.id.appStyleCombo, 2);
        select(screen, R.id.widgetStyle, 1);
        // Each spinner choice is stored right away; the five units are read back together in one
        // string.
        assertEquals("°F inHg km/h in/h mi", SettingsStore.getTempUnit(app) + " " + SettingsStore.getPressUnit(app) + " "
                + SettingsStore.getWindUnit(app) + " " + SettingsStore.getPrecipitationUnit(app) + " "
                + SettingsStore.getVisibilityUnit(app, 5000));
        assertTrue(SettingsStore.getPressMSL(app));
        assertFalse(SettingsStore.getTimeZone(app));
        assertEquals(2, SettingsStore.getBackground(app));
        assertEquals(1, SettingsStore.getNotificationStyle(app));
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.forecastImage)).getDrawable());

        ((SwitchCompat) screen.findViewById(R.id.switch7)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.startGPSOnSwitch)).setChecked(false);
        // R.id.switch7 sets the extended list on, and turning R.id.startGPSOnSwitch off leaves
        // getAutoUpdate at 1.
        assertTrue(SettingsStore.isExtendedList(app));
        assertEquals(1, SettingsStore.getAutoUpdate(app));

        // Hourly and long forecasts off: every location is rewound and downloaded again without them.
        ((SwitchCompat) screen.findViewById(R.id.switch2)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.switch3)).setChecked(false);
        // The step label changes right away when both forecast switches are off.
        assertEquals("Forecast in 3-hour steps", ((TextView) screen.findViewById(R.id.textView14)).getText().toString());
        // A changed last-update time shows the location was rewound and downloaded again.
        assertFalse(before.getLastUpdate().equals(load(longyearbyen).getLastUpdate()));
        ForecastLocation.refreshAll(app, new ForecastLocation.LoadListener() {
            public void onError() { }
            public void onComplete() { }
        });
        AppHost.runLive(3000);
        int[] after = stepsOf(load(longyearbyen));
        // 10800 s is a 3-hour step, and the long forecast no longer reaches beyond 5 days.
        assertEquals(10800, after[0]);
        assertTrue(after[1] <= 5);

        // The label under the switches leads to the warnings screen.
        screen.findViewById(R.id.updating).performClick();
        waitFor(activity, UnitsFragment.class);
        AppHost.runLive(1500);
    }

    /** J21: the notification switch asks for the permission, posts the current weather and sets the alarm. */
    @Test
    public void notificationSwitchShowsCurrentWeather() throws Exception {
        // Granted in advance, so turning the switch on posts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        View screen = openSettings(activity);
        // Position 1 of the temperature spinner gives °C, checked at the end of the subtitle
        // below.
        select(screen, R.id.unitCombo1, 1);
        ((SwitchCompat) screen.findViewById(R.id.showNotification)).setChecked(true);
        AppHost.runLive(1500);

        assertTrue(SettingsStore.isInfoNotification(app));
        assertEquals("Current weather", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notificationIdPermanent").getName());
        // The ongoing notification is posted with id 31337, titled with the first saved place.
        Notification n = notifications().getNotification(31337);
        assertEquals("Singapore", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shownText(n, R.id.textViewSubTitle), shownText(n, R.id.textViewSubTitle).endsWith("°C"));
        assertEquals(MainActivity.class.getName(), tapIntent(n).getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every 60 s and fires EventReceiver's NOTIFICATION action.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals("com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION",
                shadowOf(alarm.operation).getSavedIntent().getAction());

        // A unit change re-posts the notification in the new unit.
        select(screen, R.id.unitCombo1, 2);
        assertTrue(shownText(notifications().getNotification(31337), R.id.textViewSubTitle).endsWith("°F"));

        ((SwitchCompat) screen.findViewById(R.id.showNotification)).setChecked(false);
        // Turning the switch off removes both the notification and its channel.
        assertNull(notifications().getNotification(31337));
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notificationIdPermanent"));
    }

    /** J21 on API 33+: a denied permission turns the switch back off and posts nothing. */
    @Test
    public void deniedPermissionTurnsNotificationBackOff() throws Exception {
        MainActivity activity = launch();
        View screen = openSettings(activity);
        SwitchCompat notSwitch = screen.findViewById(R.id.showNotification);
        notSwitch.setChecked(true);
        AppHost.runLive(500);
        // The permission was not granted, so turning the switch on made the app ask; the denial is
        // fed back with that request's code.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.runLive(500);
        assertFalse(notSwitch.isChecked());
        assertFalse(SettingsStore.isInfoNotification(app));
        assertNull(notifications().getNotification(31337));

        // Opening the warnings screen asks for nothing and dims the sections whose warnings are off.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        screen.findViewById(R.id.updating).performClick();
        View units = waitFor(activity, UnitsFragment.class).getView();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // 0.4 alpha marks the temperature section as dimmed because its warnings are off.
        assertEquals(0.4f, units.findViewById(R.id.warning_temperature).getAlpha(), 0f);
    }

    /** J12: the warnings screen turns temperature warnings on; a crossed threshold warns at once. */
    @Test
    public void warningsScreenTurnsTemperatureWarningOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        openSettings(activity).findViewById(R.id.updating).performClick();
        View units = waitFor(activity, UnitsFragment.class).getView();
        // The bar with id seekbar_temperature_min sets the high limit and the one with id
        // seekbar_temperature_max the low one, as the stored values below show.
        SeekBar high = units.findViewById(R.id.seekbar_temperature_min);
        SeekBar low = units.findViewById(R.id.seekbar_temperature_max);
        // Progress 0 puts the high limit at its lowest, so Singapore's forecast is above it once
        // warnings are on.
        high.setProgress(0);
        ((SwitchCompat) units.findViewById(R.id.togglebutton_temperature)).setChecked(true);
        AppHost.runLive(1500);

        assertTrue(SettingsStore.getTempWarnings(app));
        assertEquals("Weather warnings", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notificationIdWarnings").getName());
        // Warning ids combine a base number with the place id times 1,000,000: for id 1 the
        // temperature warning is 1131330.
        Notification warning = notifications().getNotification((int) (131330 + singapore * 1000000));
        assertNotNull("temperature warning for Singapore", warning);
        assertEquals("High temperature", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only temperature warnings are on: no precipitation warning, whatever the other settings.
        assertNull(notifications().getNotification((int) (331330 + singapore * 1000000)));

        // Dragging the low limit (10 °C) above the high one (4 °C) moves both apart, with an alert.
        low.setProgress(120);
        high.setProgress(8);
        // The limits are only checked when the drag ends, so the stop-tracking callback is called
        // by hand.
        shadowOf(high).getOnSeekBarChangeListener().onStopTrackingTouch(high);
        AppHost.runLive(800);
        // Limits are stored in kelvin: the high limit ends near 13 °C and the low one near 1 °C,
        // within 0.6.
        assertEquals(273.15f + 13, SettingsStore.getTempHighWarnings(app), 0.6f);
        assertEquals(273.15f + 1, SettingsStore.getTempLowWarnings(app), 0.6f);
        assertNotNull(ShadowDialog.getLatestDialog());
        // Equal limits (10 °C) move apart too.
        low.setProgress(120);
        high.setProgress(20);
        shadowOf(high).getOnSeekBarChangeListener().onStopTrackingTouch(high);
        AppHost.runLive(800);
        // Whatever the exact values, the high limit must end above the low one.
        assertTrue(SettingsStore.getTempHighWarnings(app) > SettingsStore.getTempLowWarnings(app));
    }

    /** J22: the alarm broadcast checks every location against the thresholds; a tap opens that location. */
    @Test
    public void alarmPostsTemperatureWarningsPerLocation() throws Exception {
        // The latest 2 m temperatures in kelvin: warm from Singapore and cold from Longyearbyen.
        float warm = load(singapore).getLatestPoint("TMP,2m").value;
        float cold = load(longyearbyen).getLatestPoint("TMP,2m").value;
        SettingsStore.setTempWarnings(app, true);
        SettingsStore.setWarningLocation(app, 1);
        // Limits 0.5 K apart around the midpoint of the two values, so warm is above the high one
        // and cold below the low one; with 300 and 260, they are 280.25 and 279.75.
        SettingsStore.setTempHighWarnings(app, (warm + cold) / 2 + 0.25f);
        SettingsStore.setTempLowWarnings(app, (warm + cold) / 2 - 0.25f);
        // Created by hand because no screen ran that would create the warnings channel.
        WeatherNotifications.createWarningChannel(app);
        // The broadcast is delivered directly instead of waiting for the alarm.
        new EventReceiver().onReceive(app, new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION"));
        AppHost.runLive(2000);

        Notification hot = notifications().getNotification((int) (131330 + singapore * 1000000));
        Notification frost = notifications().getNotification((int) (131330 + longyearbyen * 1000000));
        assertEquals("High temperature", hot.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Low temperature", frost.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notificationIdWarnings", frost.getChannelId());
        // The tap intent's "location" extra is that place's id as a string, so a tap opens the
        // place the warning is about.
        assertEquals("" + longyearbyen, tapIntent(frost).getStringExtra("location"));
        assertEquals("" + singapore, tapIntent(hot).getStringExtra("location"));

        // Limits that no forecast crosses take the warnings away on the next check.
        SettingsStore.setTempHighWarnings(app, 340f);
        SettingsStore.setTempLowWarnings(app, 200f);
        // The stored last-warning times of both places are cleared before the second check.
        SettingsStore.removeLastWarningAt(app, singapore);
        SettingsStore.removeLastWarningAt(app, longyearbyen);
        // Even an intent without the action makes the receiver run the check that removes both
        // warnings.
        new EventReceiver().onReceive(app, new Intent());
        AppHost.runLive(2000);
        assertNull(notifications().getNotification((int) (131330 + singapore * 1000000)));
        assertNull(notifications().getNotification((int) (131330 + longyearbyen * 1000000)));
    }

    /** Unit conversions every screen, widget and notification relies on. */
    @Test
    public void unitConversions() {
        SettingsStore.setTempConversion(app, 2);
        // 293.15 K is 20 °C, and 20 °C is 68 °F.
        assertEquals(68f, SettingsStore.getTempValue(app, 293.15f), 0.01f);
        SettingsStore.setWindConversion(app, 3);
        assertEquals(5.23f, SettingsStore.getWindValue(app, 10f), 0.01f);
        SettingsStore.setPressConversion(app, 3);
        // 101325 Pa, one standard atmosphere, is 29.92 inHg.
        assertEquals(29.92f, SettingsStore.getPressValue(app, 101325f), 0.01f);
        SettingsStore.setPrecipitationConversion(app, 1);
        // Converting 2.54 and then converting back returns the input within 0.001.
        assertEquals(2.54f, SettingsStore.getPrecipitationValueReversed(app, SettingsStore.getPrecipitationValue(app, 2.54f)), 0.001f);
        SettingsStore.setVisibilityConversion(app, 1);
        // The adaptive visibility value comes out as the whole number 547 for an input of 500.
        assertEquals(547f, SettingsStore.getVisibilityValueAdaptive(app, 500f), 0f);
    }
}
