/*
 * Robolectric tests that drive MainActivity through the forecast screen against AppHost's server.
 * Each test saves locations through AppHost.saveLocation, opens MainActivity on one of them by
 * database id, and polls with AppHost.runLive until the wanted fragment, cards and texts are
 * shown. It then checks stored data, views, dialogs and navigation. setUp fixes the locale to US
 * and the time zone to UTC, pauses the choreographer and sets temperature conversion 1. tearDown
 * destroys every controller still in started and restores the locale and time zone.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.ads.SettingsStore;
import app.locationpicker.ForecastDetailFragment;
import app.locationpicker.WeatherFragment;
import app.locationpicker.WeatherSettingsFragment;
import app.weather.ForecastLocation;
import app.weather.ForecastPoint;
import app.weather.WeatherService;

/** The forecast screen (J2-J7, J18, J20) run through MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceClock.class)
public class ForecastScreenTest {

    /**
     * Read when the instance is built. JUnit builds one instance per test, so tearDown restores
     * what was in place before that test.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private Context app;
    /**
     * Every controller opened by open, kept so tearDown can take each activity through pause, stop
     * and destroy. A test that ends an activity itself removes its controller first.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started =
            new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Frames do not run on their own while paused. Tests advance the app with AppHost.runLive
        // and draw by hand in drawFrames.
        ShadowChoreographer.setPaused(true);
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Conversion 1 is the default for every test. forecastIsDownloadedSavedAndShown switches
        // to 2 and expects a unit containing "F".
        SettingsStore.setTempConversion(app, 1);
    }

    @After
    public void tearDown() {
        // A RuntimeException here means the lifecycle was already ended by the test, for example
        // by the final back press in backReturnsFromSettingsThenCloses.
        for (org.robolectric.android.controller.ActivityController<MainActivity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private MainActivity open(long id) {
        // The id goes in as a string extra ("" + id), so MainActivity receives, for example, "7"
        // rather than a long.
        Intent intent = new Intent(app, MainActivity.class).putExtra("location", "" + id);
        started.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return started.get(started.size() - 1).get();
    }

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Runs the app for up to 15 s more until a fragment of the given class is shown. */
    private static boolean waitForShown(MainActivity a, Class<? extends Fragment> type) throws Exception {
        // 30 rounds of 500 give the 15 s. The final isInstance result is returned so the caller
        // can assert on it.
        for (int i = 0; i < 30 && !type.isInstance(shown(a)); i++) {
            AppHost.runLive(500);
        }
        return type.isInstance(shown(a));
    }

    /** Runs the app until the forecast for the named location has been drawn. */
    private static WeatherFragment waitForForecast(MainActivity a, String name) throws Exception {
        // Needs a WeatherFragment with a view, at least one daily card laid out, and the location
        // name among the shown texts. After 60 × 500 it fails with the shown fragment's id and all
        // visible texts.
        for (int i = 0; i < 60; i++) {
            AppHost.runLive(500);
            Fragment f = shown(a);
            if (f instanceof WeatherFragment && f.getView() != null
                    && ((RecyclerView) f.getView().findViewById(R.id.dailycards)).getChildCount() > 0
                    && AppHost.shownTexts(a).contains(name)) {
                return (WeatherFragment) f;
            }
        }
        throw new AssertionError("no forecast for " + name + " (shown id " + shown(a).getArguments().getLong("id") + "): " + AppHost.shownTexts(a));
    }

    /** J2: a saved location without data is downloaded, parsed, saved and shown in the chosen units. */
    @Test
    public void forecastIsDownloadedSavedAndShown() throws Exception {
        // Paris is saved first so that Seattle is not the only location.
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        ForecastLocation seattle = AppHost.saveLocation("Seattle", 47.6062, -122.3321);
        SettingsStore.setTempConversion(app, 2);
        MainActivity a = open(seattle.getDatabaseId());
        WeatherFragment f = waitForForecast(a, "Seattle");

        ForecastLocation stored = new ForecastLocation();
        assertTrue(stored.loadById(app, seattle.getDatabaseId()));
        // The stored last update must be a ten-digit string. The raw data must contain the "la"
        // field with "47.5", not the requested 47.6062.
        assertTrue(stored.getLastUpdate().matches("[0-9]{10}"));
        assertTrue(stored.getRawData().contains("\"la\":\"47.5\""));

        // The expected text is built the same way the screen is checked: the latest "TMP,2m" value
        // converted by getTempValue, rounded, then followed by the unit.
        ForecastPoint now = f.getWeatherForecast().getLatestPoint("TMP,2m");
        String fahrenheit = Math.round(SettingsStore.getTempValue(app, now.value)) + SettingsStore.getTempUnit(app);
        assertTrue(SettingsStore.getTempUnit(app), SettingsStore.getTempUnit(app).contains("F"));
        assertEquals(fahrenheit, ((TextView) f.getView().findViewById(R.id.temp_max)).getText().toString());
        RecyclerView hourly = f.getView().findViewById(R.id.hourlycards);
        // More than 8 hourly cards are expected.
        assertTrue(hourly.getAdapter().getItemCount() > 8);
        List<String> texts = AppHost.shownTexts(a);
        assertTrue(texts.toString(), texts.contains("TODAY"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("UV index: ")));
    }

    /** J2: a warm humid place, whose lifted index stays negative all day, gets the instability badge on its day cards. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void unstableDaysShowTheBadge() throws Exception {
        ForecastLocation singapore = AppHost.saveLocation("Singapore", 1.3521, 103.8198);
        WeatherFragment f = waitForForecast(open(singapore.getDatabaseId()), "Singapore");
        RecyclerView days = f.getView().findViewById(R.id.dailycards);
        // Takes the bitmap of the first day card's icon. NATIVE graphics mode gives real pixels,
        // so every pixel can be compared against the badge colour.
        android.graphics.Bitmap icon = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                days.getChildAt(0).findViewById(R.id.weather_icon)).getDrawable()).getBitmap();
        int badge = app.getColor(R.color.color_special_icon2);
        boolean found = false;
        // Scans every pixel, and one exact match is enough.
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                found |= icon.getPixel(x, y) == badge;
            }
        }
        assertTrue(found);
    }

    /** J3: pulling the loaded forecast runs the refresh listener, which stops the spinner. */
    @Test
    public void pullToRefreshStopsSpinner() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        WeatherFragment f = waitForForecast(open(paris.getDatabaseId()), "Paris");
        SwipeRefreshLayout pull = f.getView().findViewById(R.id.refreshlist);
        // There is no drag gesture, so the spinner is switched on by hand. SwipeRefreshLayout's
        // private mListener is fetched by reflection and called directly, and the spinner must be
        // off after 1000.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        AppHost.runLive(1000);
        assertFalse(pull.isRefreshing());
    }

    /** J4: the drawer lists every location; the arrows wrap around; a drawer entry opens its location; a fling left/right shows the next/previous one. */
    @Test
    public void switchLocationsByArrowsAndDrawer() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        ForecastLocation seattle = AppHost.saveLocation("Seattle", 47.6062, -122.3321);
        ForecastLocation sydney = AppHost.saveLocation("Sydney", -33.8688, 151.2093);
        MainActivity a = open(sydney.getDatabaseId());
        WeatherFragment f = waitForForecast(a, "Sydney");
        ViewGroup drawer = a.findViewById(R.id.loc_drawer);
        // Three saved locations give three drawer rows, in saving order, with Seattle at index 1.
        assertEquals(3, drawer.getChildCount());
        assertEquals("Seattle", ((TextView) drawer.getChildAt(1).findViewById(R.id.location_name)).getText().toString());

        // From Sydney, the last location, details_text_b wraps to Paris, the first. From Paris,
        // details_text_a wraps back to Sydney.
        f.getView().findViewById(R.id.details_text_b).performClick();
        AppHost.runLive(1000);
        assertEquals(paris.getDatabaseId(), shown(a).getArguments().getLong("id"));
        waitForForecast(a, "Paris").getView().findViewById(R.id.details_text_a).performClick();
        AppHost.runLive(1000);
        assertEquals(sydney.getDatabaseId(), shown(a).getArguments().getLong("id"));

        // Tapping drawer row 1 must open Seattle.
        drawer.getChildAt(1).performClick();
        AppHost.runLive(1000);
        assertEquals(seattle.getDatabaseId(), shown(a).getArguments().getLong("id"));
        TextView name = waitForForecast(a, "Seattle").getView().findViewById(R.id.details_text_f);
        assertEquals("Seattle", name.getText().toString());

        // A left fling on Seattle shows the next location, Sydney. A right fling on Sydney goes
        // back to Seattle.
        fling(name, true);
        AppHost.runLive(1000);
        assertEquals(sydney.getDatabaseId(), shown(a).getArguments().getLong("id"));
        fling(waitForForecast(a, "Sydney").getView().findViewById(R.id.details_text_f), false);
        AppHost.runLive(1000);
        assertEquals(seattle.getDatabaseId(), shown(a).getArguments().getLong("id"));
    }

    /** Draws the window for a second, as the screen would, so the sliding drawer moves. */
    private static void drawFrames(MainActivity a) throws Exception {
        // A 400 × 800 off-screen canvas. 20 rounds of runLive(50) plus one draw cover about 1000.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            AppHost.runLive(50);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Runs the app for up to 15 s more until the screen shown has locked or unlocked the drawer. */
    private static void waitForDrawerLock(androidx.drawerlayout.widget.DrawerLayout drawer, boolean locked)
            throws Exception {
        // Lock mode 0 is LOCK_MODE_UNLOCKED, so any other mode counts as locked. Waits up to 150 ×
        // 100 and returns without failing on timeout, leaving the later asserts to catch it.
        for (int i = 0; i < 150 && (drawer.getDrawerLockMode(androidx.core.view.GravityCompat.START) != 0) != locked; i++) {
            AppHost.runLive(100);
        }
    }

    /** The toolbar's navigation button: the up arrow or the drawer toggle. */
    private static View upButton(MainActivity a) {
        // Returns the toolbar's first ImageButton child.
        ViewGroup bar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** A finger's quick horizontal stroke across the view, delivered through its window. */
    private static void fling(View v, boolean left) {
        // The stroke runs along the view's vertical middle. A left fling goes from 80% to 20% of
        // the width and a right fling the other way.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float y = at[1] + v.getHeight() / 2f;
        float fromX = at[0] + v.getWidth() * (left ? 0.8f : 0.2f);
        float toX = at[0] + v.getWidth() * (left ? 0.2f : 0.8f);
        long t = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
            android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        // Four events 20 apart in time: down, two moves, up. x is interpolated by i/3, so at x0 0
        // and width 100 a left fling gives 80, 60, 40, 20.
        for (int i = 0; i < 4; i++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 20, actions[i],
                    fromX + (toX - fromX) * i / 3, y, 0);
            // Dispatched from the root view so that any gesture handler on the path down to v sees
            // the events, as with a real touch.
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** J5: the fab hides and shows the extended detail panels and stores the choice. */
    @Test
    public void fabTogglesExtendedDetails() throws Exception {
        // The extended list starts on so the panel is visible. Each fab click must flip both the
        // panel and the stored setting.
        SettingsStore.setExtendedList(app, true);
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        WeatherFragment f = waitForForecast(open(paris.getDatabaseId()), "Paris");
        View panel = f.getView().findViewById(R.id.details_views_a);
        assertEquals(View.VISIBLE, panel.getVisibility());
        f.getView().findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(SettingsStore.isExtendedList(app));
        f.getView().findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(SettingsStore.isExtendedList(app));
    }

    /** J6: a daily card with enough points opens the day details; a thin last day only shows a message. */
    @Test
    public void dayCardOpensDayDetails() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        MainActivity a = open(paris.getDatabaseId());
        WeatherFragment f = waitForForecast(a, "Paris");
        RecyclerView days = f.getView().findViewById(R.id.dailycards);
        // The last day card is expected to have too few points, so its tap only shows the message
        // and stays on the same screen.
        days.scrollToPosition(days.getAdapter().getItemCount() - 1);
        AppHost.runLive(500);
        days.getChildAt(days.getChildCount() - 1).findViewById(R.id.cell).performClick();
        AppHost.runLive(500);
        assertTrue(AppHost.shownTexts(a).toString(), AppHost.shownTexts(a).contains("Not enough data for a summary of this day."));

        days.scrollToPosition(1);
        AppHost.runLive(500);
        // Day 1 must open ForecastDetailFragment for Paris. The epochEnd − epochStart span is
        // 86400 s, with a tolerance of 3 × 3600 = 10800.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cell).performClick();
        AppHost.runLive(3000);
        Fragment detail = shown(a);
        assertTrue(String.valueOf(detail), detail instanceof ForecastDetailFragment);
        long start = detail.getArguments().getLong("epochStart");
        assertEquals(86400, detail.getArguments().getLong("epochEnd") - start, 3 * 3600);
        assertEquals(paris.getDatabaseId(), detail.getArguments().getLong("id"));
        assertTrue(AppHost.shownTexts(a).toString(), AppHost.shownTexts(a).size() > 10);
    }

    /** J7: tapping an hour opens its detail dialog with that hour's temperature. */
    @Test
    public void hourTapShowsPointDialog() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        WeatherFragment f = waitForForecast(open(paris.getDatabaseId()), "Paris");
        RecyclerView hours = f.getView().findViewById(R.id.hourlycards);
        // Taps the third hourly card. The dialog's temperature must end with the current unit.
        hours.getChildAt(2).performClick();
        AppHost.runLive(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView temp = dialog.findViewById(R.id.detailTempTextView);
        assertTrue(temp.getText().toString(), temp.getText().toString().endsWith(SettingsStore.getTempUnit(app)));
    }

    /** J18: data over a day old while the server lists no runs raises the stale-data alert once. */
    @Test
    public void staleDataAlertWhenServerHasNoRuns() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        MainActivity a = open(paris.getDatabaseId());
        waitForForecast(a, "Paris");
        // The first activity is removed from started before being destroyed, so tearDown does not
        // touch it again.
        started.remove(0).pause().stop().destroy();
        ForecastLocation stored = new ForecastLocation();
        stored.loadById(app, paris.getDatabaseId());
        // Four rewinds are meant to make the stored data old enough to count as stale.
        for (int i = 0; i < 4; i++) {
            stored.rewindLastUpdate(app);
        }
        String server = System.getProperty("pocketweather.server");
        // Points the app's server property at port 1 on loopback and zeroes WeatherService's
        // static lastFetchTime by reflection. The finally block restores the property.
        System.setProperty("pocketweather.server", "http://127.0.0.1:1");
        ReflectionHelpers.setStaticField(WeatherService.class, "lastFetchTime", 0L);
        try {
            MainActivity b = open(paris.getDatabaseId());
            waitForForecast(b, "Paris");
            AppHost.runLive(2000);
            Dialog alert = ShadowDialog.getLatestDialog();
            assertNotNull(alert);
            // The latest dialog's message must match the ANA_DMSG string.
            assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString()
                    .equals(app.getString(R.string.ANA_DMSG)));
        } finally {
            System.setProperty("pocketweather.server", server);
        }
    }

    /** J20: back or the up arrow from settings returns to the forecast; there the toolbar button opens the drawer, back closes it, then closes the app. */
    @Test
    public void backReturnsFromSettingsThenCloses() throws Exception {
        ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
        MainActivity a = open(paris.getDatabaseId());
        waitForForecast(a, "Paris");
        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view_main))
                .getMenu().performIdentifierAction(R.id.nav_manage_offers, 0);
        AppHost.runLive(1500);
        assertTrue(String.valueOf(shown(a)), waitForShown(a, WeatherSettingsFragment.class));
        Fragment settings = shown(a);
        // Back from settings must show the forecast again, not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.runLive(1500);
        assertTrue(String.valueOf(shown(a)), waitForShown(a, WeatherFragment.class));
        assertFalse(a.isFinishing());
        // Settings is shown again only once its view has gone and the forecast has unlocked the drawer.
        for (int i = 0; i < 30 && settings.getView() != null; i++) {
            AppHost.runLive(500);
        }
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        waitForDrawerLock(drawer, false);

        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view_main))
                .getMenu().performIdentifierAction(R.id.nav_manage_offers, 0);
        // Opening settings a second time must lock the drawer, and the up arrow must then return
        // to the forecast and unlock it.
        waitForDrawerLock(drawer, true);
        upButton(a).performClick();
        AppHost.runLive(1500);
        assertTrue(String.valueOf(shown(a)), waitForShown(a, WeatherFragment.class));
        assertFalse(a.isFinishing());
        waitForDrawerLock(drawer, false);
        // On the forecast, the same toolbar button toggles the drawer. drawFrames lets the slide
        // run so isDrawerOpen reflects the result.
        upButton(a).performClick();
        drawFrames(a);
        assertTrue(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        // The first back press only closes the drawer. The second finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        drawFrames(a);
        assertFalse(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.runLive(1000);
        assertTrue(a.isFinishing());
    }
}
