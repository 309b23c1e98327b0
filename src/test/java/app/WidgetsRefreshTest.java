/*
 * Robolectric tests drive the weather app's widget providers, widget configure activity, event
 * receiver, job services and push service, then check drawn widget views, saved preferences,
 * scheduled alarms and jobs, notifications and stored forecasts. Before each test, setUp pins the
 * locale, starts the AppHost server, takes the shadow AppWidgetManager and zeroes the receiver's
 * static timestamps so no earlier test throttles this one. The place and configure helpers stand
 * in for the launcher: place binds a widget id to a provider and configure writes that widget's
 * preferences. Most of the work under test finishes asynchronously, so the tests poll with waitFor
 * instead of asserting right after a call.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.ads.SettingsStore;
import app.weather.ForecastLocation;

import com.google.firebase.messaging.RemoteMessage;
import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.firebase.MyFireBaseService;
import com.quaveren.weather.pocketweather.notifications.DownloadService;
import com.quaveren.weather.pocketweather.notifications.EventReceiver;
import com.quaveren.weather.pocketweather.notifications.JobSchedulerService;
import com.quaveren.weather.pocketweather.widgets.AppWidget;
import com.quaveren.weather.pocketweather.widgets.AppWidgetConfigureActivity;
import com.quaveren.weather.pocketweather.widgets.AppWidgetImage;
import com.quaveren.weather.pocketweather.widgets.AppWidgetMedium;
import com.quaveren.weather.pocketweather.widgets.AppWidgetSmall;

/** J23-J26: home-screen widgets, their configuration, background and push-triggered refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsRefreshTest {

    /**
     * Action of the receiver's refresh alarm; refreshAlarm matches it together with the
     * EventReceiver component to pick that alarm out of all scheduled ones.
     */
    private static final String NOTIFICATION = "com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION";

    /**
     * Taken when JUnit creates the test instance, before setUp changes it, so tearDown can put the
     * host's default locale back.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Fixes number and text formats for the assertions below; sixHourRuleAndRewindInNonUtcZone
        // switches to a Thai locale only briefly and returns to US.
        Locale.setDefault(Locale.US);
        // Started before any test saves places or downloads forecasts.
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The shadow lets tests install providers, bind widget ids and read back the views the
        // providers push for an id.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The receiver keeps these timestamps in static fields that outlive a test in the same
        // JVM, so without this reset one test's refresh could suppress the next test's.
        resetThrottles();
    }

    @After
    public void tearDown() {
        // Restores the locale so later test classes do not inherit US.
        Locale.setDefault(locale);
    }

    /** The receiver's throttles and screen receiver are static: a new process (or a minute later) starts them afresh. */
    private static void resetThrottles() {
        // Zero means no previous run for every gate; each name must match a static field of
        // EventReceiver, or ReflectionHelpers fails.
        for (String field : new String[] {"lastReceiveTime", "lastAlarmTime", "lastSyncTime", "lastNotifyTime", "lastWidgetTime"}) {
            ReflectionHelpers.setStaticField(EventReceiver.class, field, 0L);
        }
        // Cleared so startScreenReceiver registers a fresh receiver instead of finding the
        // previous test's one.
        ReflectionHelpers.setStaticField(EventReceiver.class, "screenReceiver", null);
    }

    private ForecastLocation load(long id) {
        // A new object is filled from the database, so callers see the stored state rather than an
        // in-memory copy.
        ForecastLocation location = new ForecastLocation();
        location.loadById(app, id);
        return location;
    }

    private boolean downloaded(long... ids) {
        // True only when every id has non-empty raw data; with no ids at all it returns true.
        for (long id : ids) {
            if (load(id).getRawData().isEmpty()) return false;
        }
        return true;
    }

    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one already true costs no run; after 120
        // rounds of AppHost.run(250) the final assert fails with the given message.
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) AppHost.run(250);
        assertTrue(what, done.getAsBoolean());
    }

    /** Two saved places, their forecasts fetched from the replacement server. */
    private long[] twoDownloadedLocations() throws Exception {
        long[] ids = {AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId(), AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId()};
        // Both callbacks are ignored; completion is detected by polling the stored data instead.
        ForecastLocation.refreshAll(app, new ForecastLocation.LoadListener() {
            public void onError() { }
            public void onComplete() { }
        });
        waitFor("forecasts stored", () -> downloaded(ids));
        return ids;
    }

    /** The system's part: the provider's info from its manifest XML, and a widget id bound to it. */
    private ComponentName place(Class<? extends AppWidgetProvider> type, int infoXml, int widgetId) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, type);
        // The loop skips parser events until the appwidget-provider tag; the literal is the
        // receiver of equals because getName is null on events that have no name.
        XmlResourceParser xml = app.getResources().getXml(infoXml);
        while (!"appwidget-provider".equals(xml.getName())) xml.next();
        // Reads initialLayout from the android namespace, with 0 when the attribute is absent.
        info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        // Installing before binding makes the provider known to the shadow manager, so updates
        // sent for this id produce a view that getViewFor returns.
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(widgetId, info.provider);
        return info.provider;
    }

    private SharedPreferences widgetPrefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the one the configure activity and the
        // providers read.
        return app.getSharedPreferences("AppWidgetConfigureActivity", 0);
    }

    private void configure(int widgetId, String locationId, String background) {
        // Keys follow "appwidget_<id>_locationId" and "appwidget_<id>_background"; commit writes
        // synchronously, so the values are in place before any provider runs.
        widgetPrefs().edit().putString("appwidget_" + widgetId + "_locationId", locationId)
                .putString("appwidget_" + widgetId + "_background", background).commit();
    }

    private static Intent widgetBroadcast(String action, ComponentName provider, int... ids) {
        // The explicit component sends the intent straight to the provider; the ids extra lists
        // the widgets that the action concerns.
        return new Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    }

    private boolean shown(int widgetId) {
        View view = widgets.getViewFor(widgetId);
        // A widget counts as drawn only when a view exists and its R.id.image holds a bitmap; a
        // missing view gives false rather than an exception.
        return view != null && ((ImageView) view.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
    }

    /** Taps the widget and returns the "location" extra of the activity it opens (MainActivity reads it as a string). */
    private String tap(int widgetId) {
        // Clicking R.id.main fires the widget's pending intent, which Robolectric records as the
        // next started activity.
        widgets.getViewFor(widgetId).findViewById(R.id.main).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails if the tap opens anything but MainActivity.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("location");
    }

    /** A context whose inflater records the TextViews the widget renderers fill and draw. */
    private static Context recording(Context base, List<TextView> texts) {
        // A cloned inflater takes the factory, so the application's own inflater stays untouched
        // and can still be used elsewhere.
        LayoutInflater inflater = LayoutInflater.from(base).cloneInContext(base);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Only plain TextView tags are built here; returning null lets the inflater create
                // every other view as usual.
                if (!name.equals("TextView")) return null;
                TextView view = new TextView(context, attrs);
                // Renderers may inflate off the test thread, hence the synchronized list the
                // caller passes in.
                texts.add(view);
                return view;
            }
        });
        return new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                // Only the inflater service is swapped; every other service comes from the base
                // context.
                return LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : super.getSystemService(name);
            }
        };
    }

    private static List<String> textsOf(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        // Iterating a synchronizedList needs a lock on the list itself, because the wrapper only
        // guards single calls.
        synchronized (views) {
            for (TextView view : views) texts.add(view.getText().toString());
        }
        return texts;
    }

    private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
        // Searches every scheduled alarm and returns null when none carries the receiver's
        // NOTIFICATION action, which tests use to assert cancellation.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (NOTIFICATION.equals(intent.getAction()) && EventReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    private static JobParameters jobParameters(int jobId) {
        // Only the job id and an empty extras bundle carry values; every other argument is null,
        // false or 0.
        return new JobParameters(null, null, jobId, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
    }

    private static String utcRun(long epochSeconds) {
        // Formats epoch seconds as a UTC hour stamp, for example 0 becomes "1970010100", whatever
        // the default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSeconds * 1000L));
    }

    /** J23: the launcher's update draws each widget from its own location in the chosen units; a tap opens it. */
    @Test
    public void widgetsShowTheirLocationInChosenUnitsAndOpenIt() throws Exception {
        long[] ids = twoDownloadedLocations();
        // Conversion setting 2; the assertions below expect Fahrenheit texts and no °C or K.
        SettingsStore.setTempConversion(app, 2);
        ComponentName provider = place(AppWidget.class, R.xml.app_widget_info, 21);
        place(AppWidgetImage.class, R.xml.app_widget_image_info, 22);
        // Three provider types with ids 21 to 23, but only AppWidget's component receives the
        // update below.
        place(AppWidgetSmall.class, R.xml.app_widget_minimal_info, 23);
        configure(21, "" + ids[0], "1");
        configure(22, "" + ids[1], "3");
        // Location "99" was never saved, so the renderer has to fall back.
        configure(23, "99", "0"); // a location deleted since: the widget falls back to the first one
        List<TextView> drawn = Collections.synchronizedList(new ArrayList<>());

        // The broadcast names only widget 21, yet the wait needs 22 and 23 drawn as well, so one
        // update redraws every placed widget of all three types.
        new AppWidget().onReceive(recording(app, drawn), widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, provider, 21));
        waitFor("widgets drawn", () -> shown(21) && shown(22) && shown(23));

        List<String> texts = textsOf(drawn);
        assertTrue(texts.toString(), texts.contains("Berlin") && texts.contains("Paris"));
        // The whole text must match, such as "-3°F" or "71°F".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("-?\\d+°F")));
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("°C") || t.endsWith("K")));
        assertEquals("" + ids[0], tap(21));
        assertEquals("" + ids[1], tap(22));
        // Widget 23 opens the first saved place, ids[0].
        assertEquals("" + ids[0], tap(23));
    }

    /** J23 rules: alarms follow placed widgets; prefs are per widget id; a widget without location stays as placed. */
    @Test
    public void widgetAlarmsAndPerWidgetPrefs() throws Exception {
        ComponentName provider = place(AppWidget.class, R.xml.app_widget_info, 31);
        place(AppWidget.class, R.xml.app_widget_info, 32);
        configure(31, "1", "1");
        configure(32, "1", "2");
        AppWidget widget = new AppWidget();

        // Enabling sets the receiver's repeating alarm at 60000 ms and the minute job with id 0.
        widget.onReceive(app, widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider));
        ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
        assertNotNull(alarm);
        assertEquals(60000L, alarm.interval);
        assertNotNull(jobs().getPendingJob(0));

        // Zeroed so that any touch of the receiver by the update would show as a nonzero value.
        ReflectionHelpers.setStaticField(EventReceiver.class, "lastReceiveTime", 0L);
        widget.onReceive(app, widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, provider, 31, 32));
        assertEquals(0L, (long) ReflectionHelpers.getStaticField(EventReceiver.class, "lastReceiveTime")); // within the widget's 60 s gate
        AppHost.run(1000);
        // Widget 31 points at location "1", but this test saved no places.
        assertNull(widgets.getViewFor(31)); // no saved location: nothing drawn, nothing thrown

        // Deleting sends the single-id extra; only widget 31's two keys go, while widget 32's
        // preferences stay.
        widget.onReceive(app, widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31));
        assertFalse(widgetPrefs().contains("appwidget_31_locationId") || widgetPrefs().contains("appwidget_31_background"));
        assertEquals("2", widgetPrefs().getString("appwidget_32_background", null));

        // Reaches into the shadow's private map of bound widgets; emptying it leaves the provider
        // with no placed widget when it is disabled.
        Map<Integer, ?> bound = ReflectionHelpers.getField(widgets, "widgetInfos");
        bound.clear(); // the host removes the last widget before telling the provider
        widget.onReceive(app, widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, provider));
        // Gives the disable path time to cancel the alarm and job 0.
        AppHost.run(500);
        assertNull(refreshAlarm());
        assertNull(jobs().getPendingJob(0));
    }

    /** J24: the configure activity picks a location and background, previews, saves and updates the widget. */
    @Test
    public void configureActivitySavesChoiceAndUpdatesWidget() throws Exception {
        long[] ids = twoDownloadedLocations();
        place(AppWidgetMedium.class, R.xml.app_widget_medium_info, 41);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AppWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41);
        Activity activity = Robolectric.buildActivity(AppWidgetConfigureActivity.class, intent).setup().get();
        Spinner places = activity.findViewById(R.id.spinnerArrayLocation);
        Spinner backgrounds = activity.findViewById(R.id.spinnerArrayImage);
        // Two saved places and four backgrounds to choose from.
        assertEquals(2, places.getCount());
        assertEquals(4, backgrounds.getCount());
        // Index 1 is the second saved place and background index 2 is stored as "2", as the
        // preference asserts below confirm.
        places.setSelection(1);
        backgrounds.setSelection(2);
        ImageView preview = activity.findViewById(R.id.previewImage);
        // The preview renders asynchronously, so it is polled until it holds a bitmap.
        waitFor("preview drawn", () -> preview.getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.apply_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the widget id back to the launcher.
        assertEquals(41, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("" + ids[1], widgetPrefs().getString("appwidget_41_locationId", null));
        assertEquals("2", widgetPrefs().getString("appwidget_41_background", null));
        // Applying also updates widget 41, which then opens the chosen place.
        waitFor("widget drawn", () -> shown(41));
        assertEquals("" + ids[1], tap(41));
    }

    /** J24 error paths: no widget id closes at once; no saved location keeps the screen open, nothing saved. */
    @Test
    public void configureWithoutWidgetIdOrLocationSavesNothing() throws Exception {
        Intent noId = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetConfigureActivity.class);
        // Without an id extra the activity finishes during setup with RESULT_CANCELED.
        Activity closed = Robolectric.buildActivity(AppWidgetConfigureActivity.class, noId).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        place(AppWidget.class, R.xml.app_widget_info, 42);
        Activity open = Robolectric.buildActivity(AppWidgetConfigureActivity.class,
                new Intent(noId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)).setup().get();
        open.findViewById(R.id.apply_button).performClick();
        assertFalse(open.isFinishing());
        // Neither activity wrote any widget preference.
        assertTrue(widgetPrefs().getAll().isEmpty());
    }

    /** J25: boot schedules the alarm and jobs and downloads every place; the alarm then refreshes widget and notification. */
    @Test
    public void bootDownloadsAndAlarmRefreshesWidgetAndNotification() throws Exception {
        long[] ids = {AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId(), AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId()};
        // Turns on the info notification, which the alarm pass later posts.
        SettingsStore.setInfoNotification(app, true);
        place(AppWidget.class, R.xml.app_widget_info, 51);
        configure(51, "" + ids[1], "2");

        // One boot broadcast has to download both places, set the alarm and schedule jobs 0 and 3.
        new EventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("forecasts stored", () -> downloaded(ids));
        ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
        assertNotNull(alarm);
        assertNotNull(jobs().getPendingJob(0));
        // Job 3 is pending without any auto-update setting being changed.
        assertNotNull(jobs().getPendingJob(3)); // auto-update on by default

        // Clears the timestamps the boot pass left, so the alarm's receive is not throttled.
        resetThrottles(); // a minute later the alarm fires
        // Replays the exact intent stored in the alarm's PendingIntent.
        new EventReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        waitFor("widget drawn", () -> shown(51));
        assertEquals("" + ids[1], tap(51));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification posted under id 31337.
        waitFor("info notification", () -> shadowOf(notifications).getNotification(31337) != null);
    }

    /** J25: the DOWNLOAD action only fetches every place, under a wake lock it lets go. */
    @Test
    public void downloadActionFetchesEveryPlace() throws Exception {
        long[] ids = {AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId(), AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId()};
        new EventReceiver().onReceive(app, new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.DOWNLOAD")
                .setClass(app, EventReceiver.class));
        waitFor("forecasts stored", () -> downloaded(ids));
        // The latest wake lock must end released once the downloads are done.
        waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // A download alone schedules no refresh alarm.
        assertNull(refreshAlarm());
    }

    /** J25: screen off stops the minute alarm even with a widget placed; screen on brings it back, and the download job follows auto-update. */
    @Test
    public void screenStateTogglesAlarmAndAutoUpdateTheDownloadJob() throws Exception {
        place(AppWidget.class, R.xml.app_widget_info, 52); // not configured: needs the alarm, draws nothing
        EventReceiver.startScreenReceiver(app);
        // A nonzero lastWidgetTime shows the receiver has run its first pass after registering.
        waitFor("first pass done", () -> (long) ReflectionHelpers.getStaticField(EventReceiver.class, "lastWidgetTime") != 0L);
        assertNotNull(refreshAlarm());

        // Broadcast through the application so the registered screen receiver gets it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor("alarm cancelled", () -> refreshAlarm() == null && jobs().getPendingJob(0) == null);

        // Lets over a second of real time pass between the screen-off and screen-on broadcasts.
        Thread.sleep(1100);
        // With auto-update set to 1, screen on brings back job 0 but leaves job 3 unscheduled.
        SettingsStore.setAutoUpdate(app, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("alarm back", () -> refreshAlarm() != null && jobs().getPendingJob(0) != null);
        assertNull(jobs().getPendingJob(3));
    }

    /** J25: the job services run as the system starts them. */
    @Test
    public void jobServicesRefreshAndFinish() throws Exception {
        long[] ids = {AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId(), AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId()};
        place(AppWidget.class, R.xml.app_widget_info, 53);
        configure(53, "" + ids[0], "0");

        DownloadService download = Robolectric.buildService(DownloadService.class).create().get();
        // True tells the system the job keeps running asynchronously until the service reports it
        // finished.
        assertTrue(download.onStartJob(jobParameters(3)));
        waitFor("forecasts stored", () -> downloaded(ids));
        waitFor("download job finished", () -> shadowOf(download).getIsJobFinished());
        // The download job finishes without asking for a reschedule.
        assertFalse(shadowOf(download).getIsRescheduleNeeded());

        JobSchedulerService minute = Robolectric.buildService(JobSchedulerService.class).create().get();
        assertTrue(minute.onStartJob(jobParameters(0)));
        waitFor("widget drawn", () -> shown(53));
        waitFor("minute job finished", () -> shadowOf(minute).getIsJobFinished());
        // After its run the minute job schedules its next run as job 0.
        waitFor("next run scheduled", () -> jobs().getPendingJob(0) != null);

        // Not interactive means the screen counts as off for the next job run.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Cancelled so the pending job 0 read below can only be the one this run schedules.
        jobs().cancel(0);
        JobSchedulerService dark = Robolectric.buildService(JobSchedulerService.class).create().get();
        dark.onStartJob(jobParameters(0));
        // 15 × 60 × 1000 = 900000 ms minimum latency when the screen is off.
        assertEquals(15 * 60 * 1000L, jobs().getPendingJob(0).getMinLatencyMillis()); // screen off: only later
    }

    /**
     * The 6 h rule: a run under 6 h old is not fetched again, nor holds back a due place after it; a
     * rewind makes it due, also east of UTC and in a Thai locale.
     */
    @Test
    public void sixHourRuleAndRewindInNonUtcZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9, so local hours differ from the UTC stamps the forecasts use.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            long id = AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId();
            long now = System.currentTimeMillis() / 1000L;
            // The stamp of a run two hours old, in UTC.
            String recent = utcRun(now - 2 * 3600);
            ForecastLocation location = load(id);
            // The private lastUpdate field is set directly and saved, so the place looks freshly
            // fetched.
            ReflectionHelpers.setField(location, "lastUpdate", recent);
            location.save(app);
            // A one-element array lets the anonymous listener set a flag the test reads.
            boolean[] called = {false};
            ForecastLocation.LoadListener listener = new ForecastLocation.LoadListener() {
                public void onError() { called[0] = true; }
                public void onComplete() { called[0] = true; }
            };

            ForecastLocation.refreshAll(app, listener);
            AppHost.run(300);
            // Neither callback ran: a place under six hours old is neither fetched nor reported.
            assertFalse(called[0]);
            assertEquals(recent, load(id).getLastUpdate());

            // The Thai locale is in effect only during the rewind, so the stored stamp must not
            // depend on the default locale.
            Locale.setDefault(Locale.forLanguageTag("th-TH"));
            location.rewindLastUpdate(app);
            Locale.setDefault(Locale.US);
            // 21600 s is six hours; the two-hour-old run becomes eight hours old and therefore
            // due.
            assertEquals(ForecastLocation.parseUpdateTime(recent) - 21600, ForecastLocation.parseUpdateTime(load(id).getLastUpdate()));
            ForecastLocation.refreshAll(app, listener);
            waitFor("refreshed", () -> called[0] && downloaded(id));
            // The refresh replaced the stamp with a newer run.
            assertNotEquals(recent, load(id).getLastUpdate());

            location = load(id);
            // Berlin is marked recent again before two new places, with no data yet, are added
            // after it.
            ReflectionHelpers.setField(location, "lastUpdate", recent);
            location.save(app);
            long[] due = {AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId(), AppHost.saveLocation("Oslo", 59.91, 10.75).getDatabaseId()};
            ForecastLocation.refreshAll(app, listener);
            waitFor("due places refreshed", () -> downloaded(due));
            // Both new places were fetched while Berlin kept its stamp, so a not-due place does
            // not stop the ones after it.
            assertEquals(recent, load(id).getLastUpdate());
        } finally {
            // Runs even when an assertion fails, so later tests see the original zone.
            TimeZone.setDefault(zone);
        }
    }

    /** J26: a new token is stored; a pushed message refreshes every saved place and lets the wake lock go. */
    @Test
    public void pushTokenStoredAndMessageRefreshesAll() throws Exception {
        long[] ids = {AppHost.saveLocation("Berlin", 52.52, 13.4).getDatabaseId(), AppHost.saveLocation("Paris", 48.856, 2.352).getDatabaseId()};
        MyFireBaseService service = Robolectric.buildService(MyFireBaseService.class).create().get();

        service.onNewToken("token-1");
        // The token is stored under "ConfFirebase" in the default shared preferences.
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("ConfFirebase", null));

        Bundle push = new Bundle();
        // The message comes from the forecastDownloads topic with a forecast entry; the service
        // has to refresh both saved places from it.
        push.putString("from", "/topics/forecastDownloads");
        push.putString("forecast", "new run");
        service.onMessageReceived(new RemoteMessage(push));
        waitFor("forecasts stored", () -> downloaded(ids));
        waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
