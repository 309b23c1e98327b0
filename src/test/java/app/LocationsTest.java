/*
 * Drives MainActivity under Robolectric through every way of adding a place: a map tap, typed
 * coordinates, the device's fix, system search and Places autocomplete. It also covers the
 * saved-place limit, editing and deleting from the drawer list, and the first place following the
 * device. setUp resets the static state that outlives a test: the pending city JSON,
 * MainActivity's fragment stack and the cached place-service answer. It also grants location
 * permissions, and each test then calls launch() before it touches activity or controller. Helpers
 * open the picker, read its text views, fill its manual dialog and read saved rows back through
 * ForecastLocation.loadAll. Nearly every action is followed by AppHost.runLive with a time budget,
 * because names, coordinates and saves arrive asynchronously.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.services.LocationSearchActivity;
import com.quaveren.weather.pocketweather.services.NetworkService;
import com.quaveren.weather.pocketweather.services.ServiceAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads.SettingsStore;
import app.locationpicker.ItemListFragment;
import app.locationpicker.LocationFragment;
import app.locationpicker.WeatherFragment;
import app.locationpicker.WeatherSettingsFragment;
import app.weather.ForecastLocation;

import server.ReplacementServer;

/** J8 add a location, J9 manage locations, J10 auto-location and J27 place search, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceClock.class)
public class LocationsTest {

    /**
     * The Robolectric application, used for settings, system services and the content resolver.
     */
    private Context app;
    /**
     * Set by launch(); tests pause and resume it so the activity and its picker handle a place
     * handed over from another activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Holds choreographer frame callbacks back so view work only runs as the tests advance
        // time.
        ShadowChoreographer.setPaused(true);
        // Tests call this again later to get the server they add and remove contexts on.
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front so the device-location paths run without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Auto-location on is what autoLocationFollowsDevice relies on; other tests keep it on
        // too.
        SettingsStore.setAutoLocation(app, true);
        // A static that survives between tests; addLocationBySearch checks it is back to "" after
        // the picker takes a search result.
        LocationFragment.pendingCityJson = "";
        ((List<?>) ReflectionHelpers.getStaticField(MainActivity.class, "fragmentStack")).clear();
        // With the service marked up, the picker's search button starts system search instead of
        // Places autocomplete.
        availability(true);
    }

    /** The place service's last answer, as ServiceAvailability caches it for a minute. */
    private static void availability(boolean available) {
        ReflectionHelpers.setStaticField(ServiceAvailability.class, "available", available);
        // The cache time is kept in seconds, hence the division; stamping it now makes the forced
        // answer count as fresh, while setting it to 0 makes the next check ask the server.
        ReflectionHelpers.setStaticField(ServiceAvailability.class, "lastCheckTime", System.currentTimeMillis() / 1000);
    }

    private void launch() throws Exception {
        // The same intent the launcher would send, so MainActivity starts as on a real first open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Leaves time for the startup work, such as downloads from the local server, before a test
        // looks at the screen.
        AppHost.runLive(2500);
    }

    private Fragment shown() {
        // The main_content container holds whichever screen MainActivity currently shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Add location from the toolbar, as the user does. */
    private LocationFragment openAdd() throws Exception {
        // The toolbar item R.id.action_consent is what opens the location picker; the assert below
        // checks that it did.
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        AppHost.runLive(2000);
        // The message shows what was on screen instead if the picker did not open.
        assertTrue(String.valueOf(shown()), shown() instanceof LocationFragment);
        return (LocationFragment) shown();
    }

    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private void click(Fragment f, int id) throws Exception {
        f.getView().findViewById(id).performClick();
        AppHost.runLive(1500);
    }

    /**
     * loadAll hands back untyped objects, so each is cast; tests read indexes as save order, so
     * the row after two saved places is at index 2.
     */
    private List<ForecastLocation> rows() {
        List<ForecastLocation> rows = new ArrayList<>();
        for (Object o : ForecastLocation.loadAll(app)) rows.add((ForecastLocation) o);
        return rows;
    }

    /**
     * Builds a GPS fix for simulateLocation, with an accuracy of 10 m and both timestamps set to
     * now so the fix is current.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The manual dialog: name, latitude, longitude typed and accepted (or a mistake typed). */
    private void editManually(LocationFragment f, String name, String lat, String lon) throws Exception {
        // Tapping the city name opens the manual entry dialog.
        click(f, R.id.city_text_view);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.city_input)).setText(name);
        ((EditText) dialog.findViewById(R.id.lat_text_view)).setText(lat);
        ((EditText) dialog.findViewById(R.id.lng_text_view)).setText(lon);
        // The positive button hands the three typed values to the picker, which parses, rounds or
        // rejects them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runLive(1500);
    }

    /** J8: a tap on the map picks the point, the place service names it, the finish button saves it. */
    @Test
    public void addLocationByMapTap() throws Exception {
        // Two saved places, so the new one must become the third row.
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        AppHost.saveLocation("Munich", 48.1372, 11.5756);
        launch();
        LocationFragment f = openAdd();
        View map = f.getView().findViewById(R.id.map_view);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same pixel, 50 ms apart, form a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.runLive(3000);
        // The point under the tap is named by the place service's answer, here Munich.
        assertEquals("Munich", text(f, R.id.city_text_view));
        double lat = Double.parseDouble(text(f, R.id.lat_text_view));
        // A range, not an exact value, because the latitude comes from the tapped pixel on the
        // map.
        assertTrue(lat > 48.15 && lat < 48.4);
        click(f, R.id.fin);
        AppHost.runLive(1000);
        List<ForecastLocation> rows = rows();
        // Two saved places plus the new one make three rows.
        assertEquals(3, rows.size());
        assertEquals("Munich", rows.get(2).getName());
        // The shown latitude has two decimals, so it can differ from the stored E6 value by up to
        // 0.005°; a tolerance of 0.006 covers that.
        assertEquals(lat, rows.get(2).getLatitudeE6() / 1e6, 0.006);
        // Finishing the picker moves on to the weather screen.
        assertTrue(shown() instanceof WeatherFragment);
    }

    /** J8 cap: the list's add button opens the picker with 4 saved places; with 5 it shows the limit alert. */
    @Test
    public void addLocationLimit() throws Exception {
        // Four saved places are one below the limit, so the first add is still allowed.
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        AppHost.saveLocation("Berlin", 52.52, 13.405);
        AppHost.saveLocation("Rome", 41.9028, 12.4964);
        AppHost.saveLocation("Oslo", 59.9139, 10.7522);
        launch();
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        // The drawer item R.id.nav_redeem opens the saved-location list.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_redeem));
        AppHost.runLive(2000);
        assertTrue(shown() instanceof ItemListFragment);
        click(shown(), R.id.location_add);
        AppHost.runLive(1000);
        assertTrue(shown() instanceof LocationFragment);
        // Back returns from the picker to the list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.runLive(1500);
        // A fifth place is saved directly, reaching the limit without leaving the list.
        AppHost.saveLocation("Lima", -12.0464, -77.0428);
        assertTrue(shown() instanceof ItemListFragment);
        // With five places the add button keeps the list on screen and shows the alert instead of
        // the picker.
        click(shown(), R.id.location_add);
        AppHost.runLive(1000);
        assertTrue(shown() instanceof ItemListFragment);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(AppHost.shownTexts(alert.getWindow().getDecorView()).contains("Location limit reached"));
    }

    /** J8 manual dialog: typed name and coordinates are taken and saved; a bad number is reported, out-of-range clamped. */
    @Test
    public void addLocationManually() throws Exception {
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        AppHost.saveLocation("Berlin", 52.52, 13.405);
        launch();
        LocationFragment f = openAdd();
        // Typed values are shown rounded to two decimals: 45.764 becomes "45.76" and 4.8357
        // becomes "4.84".
        editManually(f, "Lyon", "45.764", "4.8357");
        assertEquals("Lyon", text(f, R.id.city_text_view));
        assertEquals("45.76", text(f, R.id.lat_text_view));
        assertEquals("4.84", text(f, R.id.lng_text_view));

        // "abc" is not a number, so an alert quoting the input appears and the shown latitude
        // keeps its last good value.
        editManually(f, "Lyon", "abc", "4.8357");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(AppHost.shownTexts(alert.getWindow().getDecorView()).toString(),
                AppHost.shownTexts(alert.getWindow().getDecorView()).toString().contains("abc"));
        assertEquals("45.76", text(f, R.id.lat_text_view));
        alert.dismiss();

        // Out-of-range input is clamped rather than refused: 95 becomes 90.00 and -200 becomes
        // -180.00.
        editManually(f, "North", "95", "-200");
        assertEquals("90.00", text(f, R.id.lat_text_view));
        assertEquals("-180.00", text(f, R.id.lng_text_view));
        // Valid values are typed again because the clamped pair is still in the picker.
        editManually(f, "Lyon", "45.764", "4.8357");
        click(f, R.id.fin);
        ForecastLocation saved = rows().get(2);
        assertEquals("Lyon", saved.getName());
        // The saved value keeps the typed precision, not the two shown decimals: 45.764° is stored
        // as 45764000 in E6.
        assertEquals(45764000, saved.getLatitudeE6(), 1);
        assertEquals(4835700, saved.getLongitudeE6(), 1);
    }

    /** J8 device location: location off asks for the settings; once on, the device's fix is picked and named. */
    @Test
    public void addLocationFromDevice() throws Exception {
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        launch();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off means device location is off, so opening the picker asks the system
        // to turn it on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationFragment f = openAdd();
        // The request to turn location on goes out as an intent sender request with code 123.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(123, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Once GPS is on, a fix in Amsterdam is picked up by the open picker and named.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(52.3676, 4.9041));
        AppHost.runLive(3000);
        assertEquals("Amsterdam", text(f, R.id.city_text_view));
        assertEquals("52.37", text(f, R.id.lat_text_view));
        click(f, R.id.fin);
        // Paris is row 0, so the new place is row 1.
        assertEquals("Amsterdam", rows().get(1).getName());
    }

    /**
     * J8 search with the place service up, and J27: the search button starts the system search; the
     * system asks LocationProvider for suggestions and hands the picked one (on Enter, the first
     * result) to LocationSearchActivity.
     */
    @Test
    public void addLocationBySearch() throws Exception {
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        launch();
        LocationFragment f = openAdd();
        // Extra time so the picker has settled before the search button is used.
        AppHost.runLive(500);
        click(f, R.id.fab);
        // The place service is up, so no Places autocomplete screen may be started.
        assertNull(placesRequest());

        // Each row holds the first four cursor columns; column 1 is the title, column 2 the
        // subtitle and column 3 the data URI handed to the search activity.
        List<String[]> rows = suggestions("Ba");
        assertEquals(2, rows.size());
        assertEquals("Bangkok", rows.get(0)[1]);
        assertEquals("Barcelona, Spain", rows.get(1)[2]);
        // An unknown prefix yields an empty cursor, not an error.
        assertEquals(0, suggestions("Xq").size());
        assertEquals(0, suggestions("Ba & Co").size()); // the whole name is searched, not "Ba "

        // This is how the system delivers a picked suggestion: ACTION_VIEW with that row's data
        // URI.
        Intent picked = new Intent(Intent.ACTION_VIEW, Uri.parse(rows.get(1)[3]))
                .setClass(app, LocationSearchActivity.class);
        Activity search = Robolectric.buildActivity(LocationSearchActivity.class, picked).setup().get();
        // LocationSearchActivity only hands the place on and finishes at once.
        assertTrue(search.isFinishing());
        // The place is taken on resume, after which pendingCityJson is empty again.
        controller.pause().resume();
        AppHost.runLive(2000);
        assertEquals("Barcelona", text(f, R.id.city_text_view));
        assertEquals("41.39", text(f, R.id.lat_text_view));
        assertEquals("", LocationFragment.pendingCityJson);

        // Enter in the search box takes the first result of the last search.
        assertEquals("Seattle", suggestions("se").get(0)[1]);
        // ACTION_SEARCH carries only the typed query, so the first result of the last search for
        // "se" is taken.
        Robolectric.buildActivity(LocationSearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "se").setClass(app, LocationSearchActivity.class)).setup();
        controller.pause().resume();
        AppHost.runLive(2000);
        click(f, R.id.fin);
        assertEquals("Seattle", rows().get(1).getName());
    }

    /** Queries the suggestion provider the way the system's search dialog does (off the main thread). */
    private List<String[]> suggestions(String typed) throws Exception {
        // The typed text is the last path segment after SUGGEST_URI_PATH_QUERY, as the system's
        // search dialog builds the query URI.
        Uri uri = Uri.parse("content://com.quaveren.weather.free.search/locations/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed);
        // Synchronized because the worker thread adds rows while the test thread reads them.
        List<String[]> rows = Collections.synchronizedList(new ArrayList<>());
        // The query runs on its own thread while the test thread keeps calling runLive, as it
        // would off the main thread.
        Thread t = new Thread(() -> {
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                while (c.moveToNext()) {
                    rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
                }
            }
        });
        t.start();
        // Waits at most 40 × 250 ms = 10 s for the query thread.
        for (int i = 0; i < 40 && t.isAlive(); i++) AppHost.runLive(250);
        // Fails rather than returning a partial list if the query never finished.
        assertFalse(t.isAlive());
        return rows;
    }

    /** J27's request helper: a request without data goes as a GET, and a UTF-8 answer longer than a read arrives whole. */
    @Test
    public void networkServiceGetAndLongUtf8Answer() throws Exception {
        // 1000 euro signs are 3000 bytes in UTF-8, each sign three bytes, so the answer cannot
        // arrive in one small read.
        String euros = "\u20ac".repeat(1000);
        // The echo handler answers with the request method, the request body and the euro string.
        HttpContext echo = AppHost.startServer().createContext("/cgi-bin/echo.pl", exchange -> {
            byte[] bytes = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8) + euros).getBytes(StandardCharsets.UTF_8);
            // The length header is the byte count, not the character count, or a multi-byte answer
            // would be cut short.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        String[] answer = new String[1];
        try {
            // Passing null as the data is what makes the helper send a GET.
            new NetworkService().startRequest(app, "https://weather-service.example/cgi-bin/echo.pl", null,
                    (success, result) -> answer[0] = result);
            // Polls up to 10 s for the callback to fill in the answer.
            for (int i = 0; i < 40 && answer[0] == null; i++) AppHost.runLive(250);
        } finally {
            // Removed in finally so later tests never see this handler.
            AppHost.startServer().removeContext(echo);
        }
        // The body is empty for a GET, so the answer is the method, a space and all 3000 bytes of
        // euros.
        assertEquals("GET " + euros, answer[0]);
    }

    /** J8 search with the place service reported down: Places autocomplete (request 1234) picks the place. */
    @Test
    public void addLocationByPlacesAutocomplete() throws Exception {
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        launch();
        LocationFragment f = openAdd();
        // A context that reports the place service as unavailable.
        HttpContext down = AppHost.startServer().createContext("/cgi-bin/asearch.pl",
                exchange -> ReplacementServer.send(exchange, 200, "{\"available\":0}"));
        // A check time of 0 makes the cached answer stale, so the next check asks the server.
        ReflectionHelpers.setStaticField(ServiceAvailability.class, "lastCheckTime", 0L);
        try {
            // The resume is what triggers the new availability check.
            controller.pause().resume();
            AppHost.runLive(1000);
        } finally {
            AppHost.startServer().removeContext(down);
        }
        click(f, R.id.fab);
        // With the service down, the search button starts Places autocomplete for a result
        // instead.
        Intent request = placesRequest();
        AutocompleteActivity places = autocomplete(request, "Oslo");
        assertTrue(places.isFinishing());
        // The autocomplete result is fed back to the activity the way the system would return it.
        shadowOf(activity).receiveResult(request, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        AppHost.runLive(1500);
        // The picker takes the autocomplete place's full name, "Oslo, Norway", unlike system
        // search, which shows "Barcelona".
        assertEquals("Oslo, Norway", text(f, R.id.city_text_view));
        assertEquals("59.91", text(f, R.id.lat_text_view));
    }

    /** The Places autocomplete screen the app started for a result, if any. */
    private Intent placesRequest() {
        // Drains every started-for-result intent and keeps the last one aimed at
        // AutocompleteActivity; returns null when none was started.
        Intent found = null;
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r;
                (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null
                    && r.intent.getComponent().getClassName().equals(AutocompleteActivity.class.getName())) {
                found = r.intent;
            }
        }
        return found;
    }

    private AutocompleteActivity autocomplete(Intent request, String typed) throws Exception {
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, request).setup().get();
        // In this layout, child 0 of the content root is the query box and child 1 the button that
        // confirms the search.
        ViewGroup root = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(typed);
        root.getChildAt(1).performClick();
        AppHost.runLive(1000);
        return places;
    }

    /** J9: the drawer's location list deletes a place (and its warning state) and re-opens one for editing. */
    @Test
    public void manageLocations() throws Exception {
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        ForecastLocation berlin = AppHost.saveLocation("Berlin", 52.52, 13.405);
        AppHost.saveLocation("Rome", 41.9028, 12.4964);
        // A stored warning time for Berlin, to check that deleting Berlin also clears it.
        SettingsStore.setLastWarningAt(app, berlin.getDatabaseId(), 1234L);
        launch();
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_redeem));
        AppHost.runLive(2000);
        RecyclerView list = shown().getView().findViewById(R.id.list_recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows follow save order, so Berlin is the second child.
        assertEquals("Berlin", ((TextView) list.getChildAt(1).findViewById(R.id.tvNameLocation)).getText().toString());

        // A tap expands the row so its buttons can be clicked.
        list.getChildAt(1).performClick();
        AppHost.runLive(500);
        // R.id.btnDetailLocations opens a dialog naming the place; its positive button deletes
        // that place.
        list.getChildAt(1).findViewById(R.id.btnDetailLocations).performClick();
        AppHost.runLive(500);
        androidx.appcompat.app.AlertDialog info = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.shownTexts(info.getWindow().getDecorView()).toString().contains("Berlin"));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runLive(1500);
        assertEquals(2, rows().size());
        assertEquals("Rome", rows().get(1).getName());
        // Deleting the place also drops its warning time, which then reads back as 0.
        assertEquals(0L, SettingsStore.getLastWarningAt(app, berlin.getDatabaseId()));
        assertEquals(2, list.getAdapter().getItemCount());

        // Close in the details dialog rebinds the row collapsed, at the elevation of the others.
        list.getChildAt(0).performClick();
        AppHost.runLive(500);
        list.getChildAt(0).findViewById(R.id.btnDetailLocations).performClick();
        AppHost.runLive(500);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.runLive(1500);
        assertEquals(list.getChildAt(1).getElevation(), list.getChildAt(0).getElevation(), 0f);

        list.getChildAt(0).performClick();
        AppHost.runLive(500);
        // R.id.btnDelLocation reopens the place in the picker for editing; Paris is filled in.
        list.getChildAt(0).findViewById(R.id.btnDelLocation).performClick();
        AppHost.runLive(2000);
        LocationFragment f = (LocationFragment) shown();
        assertEquals("Paris", text(f, R.id.city_text_view));
        // The edit replaces Paris in place: the name and latitude change while the row count stays
        // 2.
        editManually(f, "Paris Sud", "48.7", "2.35");
        click(f, R.id.fin);
        assertEquals("Paris Sud", rows().get(0).getName());
        assertEquals(48700000, rows().get(0).getLatitudeE6(), 1);
        assertEquals(2, rows().size());

        // Add after an edit is a new place, not the edited one again.
        f = openAdd();
        editManually(f, "Porto", "41.15", "-8.61");
        click(f, R.id.fin);
        assertEquals(3, rows().size());
        assertEquals("Paris Sud", rows().get(0).getName());
        assertEquals("Porto", rows().get(2).getName());
    }

    /** J10: the first place follows the device; a move over 500 m renames and moves it, a smaller one does not. */
    @Test
    public void autoLocationFollowsDevice() throws Exception {
        // Paris is the first row, the one auto-location moves.
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        AppHost.saveLocation("Rome", 41.9028, 12.4964);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        // (48.858, 2.355) is about 160 m north and 200 m east of the stored Paris point, roughly
        // 260 m in all, which is under 500 m.
        for (int i = 0; i < 5; i++) {
            shadowOf(lm).simulateLocation(fix(48.858, 2.355));
            AppHost.runLive(1000);
        }
        assertEquals("Paris", rows().get(0).getName());
        // A move under 500 m leaves the stored coordinates exactly as saved.
        assertEquals(48856600, rows().get(0).getLatitudeE6());

        // A full teardown and a cleared fragment stack before launching again, as a fresh start of
        // the app.
        controller.pause().stop().destroy();
        ((List<?>) ReflectionHelpers.getStaticField(MainActivity.class, "fragmentStack")).clear();
        launch();
        // Up to 15 fixes, stopping as soon as the first row is renamed.
        for (int i = 0; i < 15 && !"Munich".equals(rows().get(0).getName()); i++) {
            shadowOf(lm).simulateLocation(fix(48.1372, 11.5756));
            AppHost.runLive(1000);
        }
        assertEquals("Munich", rows().get(0).getName());
        assertEquals(48137200, rows().get(0).getLatitudeE6(), 1);
        // Only the first place follows the device; Rome stays as row 1.
        assertEquals("Rome", rows().get(1).getName());
    }

    /**
     * J10 on the first-run settings screen: a fix near the stored point is looked up while the
     * stored name is the "-" of a failed lookup; leaving the screen ends its location updates.
     */
    @Test
    public void settingsScreenNamesDeviceLocation() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch();
        // With no saved places, the first run opens the settings screen.
        assertTrue(shown() instanceof WeatherSettingsFragment);
        // "-" is the name left by a failed lookup, so a fix near the stored point has to be named
        // again.
        SettingsStore.setLocationName(app, "-");
        SettingsStore.setLatitude(app, 48.8566);
        SettingsStore.setLongitude(app, 2.3522);
        // The fix is about 260 m from the stored point and is named "Paris".
        shadowOf(lm).simulateLocation(fix(48.858, 2.355));
        AppHost.runLive(3000);
        assertEquals("Paris", SettingsStore.getLocationName(app));

        // The settings fragment keeps its listener in a static field, so the test can check
        // whether it is still registered.
        Object listener = ReflectionHelpers.getStaticField(WeatherSettingsFragment.class, "locationListener");
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(listener));
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_redeem));
        AppHost.runLive(2000);
        assertFalse(shown() instanceof WeatherSettingsFragment);
        // Leaving the settings screen has unregistered the listener from the location manager.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(listener));
    }
}
