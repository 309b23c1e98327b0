/*
 * Checks ForecastLocation in three ways: parsing, request keys and a full app run. For parsing,
 * JSON built by step and product goes through loadAsync and is read back with getPointsFor or
 * getLatestPoint. For request keys, the latitude and longitude keys are read after setting E6
 * coordinates. For the full run, a saved location is opened in MainActivity against AppHost's
 * replacement server. The parse helper blocks on a latch, so the asynchronous callbacks become a
 * plain return value. openUntil drives the app with AppHost.runLive and reloads the stored row
 * until fresh forecast data appears.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules J2 rests on: the forecast parse, the request keys and the 24 h re-download. */
@RunWith(RobolectricTestRunner.class)
public class ForecastLocationTest {

    /**
     * Builds one time step from triples of p, l and v, so the count must be a multiple of three or
     * the loop reads past the end. For example, step("09", "TMP", "2m", "3") gives
     * {"t":"2024-05-12 09:00:00","ds":[{"p":"TMP","l":"2m","v":"3"}]}.
     */
    private static String step(String t, String... pointsPLV) {
        StringBuilder ds = new StringBuilder();
        for (int i = 0; i < pointsPLV.length; i += 3) {
            // The builder's length decides the separator, so only the second and later entries get
            // a leading comma.
            ds.append(ds.length() == 0 ? "" : ",").append("{\"p\":\"").append(pointsPLV[i]).append("\",\"l\":\"")
                    .append(pointsPLV[i + 1]).append("\",\"v\":\"").append(pointsPLV[i + 2]).append("\"}");
        }
        return "{\"t\":\"2024-05-12 " + t + ":00:00\",\"ds\":[" + ds + "]}";
    }

    /**
     * With no steps this yields "ts":[], which the clock test splices its own steps into.
     */
    private static String product(String... steps) {
        return "{\"pr\":\"2024-05-12 06:00:00\",\"lo\":\"2.25\",\"la\":\"48.75\",\"ts\":[" + String.join(",", steps) + "]}";
    }

    /** Parses the JSON through loadAsync; null when the parse reports onTimeout. */
    private static ForecastLocation parse(String json) throws Exception {
        ForecastLocation loc = new ForecastLocation();
        loc.setRawData(json);
        // Anonymous callbacks can only capture effectively final locals, so the result travels
        // through a one-element array.
        ForecastLocation[] result = new ForecastLocation[1];
        CountDownLatch done = new CountDownLatch(1);
        loc.loadAsync(new ForecastLocation.StructureCallback() {
            @Override
            public void onLoaded(ForecastLocation parsed) {
                result[0] = parsed;
                done.countDown();
            }

            @Override
            public void onTimeout() {
                // onTimeout counts down without setting result[0], which is how parse returns
                // null.
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 10 s, rather than returning a null
        // that looks like a failed parse.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static String series(ForecastLocation loc, String key) {
        StringBuilder s = new StringBuilder();
        for (Object o : loc.getPointsFor(key)) {
            ForecastPoint p = (ForecastPoint) o;
            // For an epoch-seconds timestamp at 06:00 UTC, 21600 % 86400 / 3600 gives 6, so each
            // entry prints as hour=value.
            s.append(p.timestamp % 86400 / 3600).append('=').append(p.value).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void parseMergesSortsDedupsAndSkipsBadValues() throws Exception {
        // Trace for TMP,2m: the first product gives 09=3, 06=1, 06=9 and 12=x, and the second
        // gives 06=8 and 12=5. 06 keeps 1 and drops both 9 and 8. 12 has no value from the first
        // product, so it takes 5.
        ForecastLocation loc = parse("{\"prs\":["
                + product(step("09", "TMP", "2m", "3", "TMP", "s", "30"),
                        step("06", "TMP", "2m", "1", "TMP", "2m", "9"),
                        step("12", "TMP", "2m", "x", "TMP", "s", "40"))
                + "," + product(step("06", "TMP", "2m", "8"), step("12", "TMP", "2m", "5"))
                + "]}");
        // One series per "p,l" across both products, in time order; the first point of a repeated
        // time is kept, and the unparseable "x" is skipped.
        assertEquals("6=1.0 9=3.0 12=5.0", series(loc, "TMP,2m"));
        // Only the first product has TMP,s points, at 09 and 12.
        assertEquals("9=30.0 12=40.0", series(loc, "TMP,s"));
    }

    @Test
    public void parseFailsOnMissingRequiredField() throws Exception {
        // Each replace also removes the trailing comma, so the JSON stays well-formed. The
        // expected null must come from the missing l or la field, not from a syntax error.
        assertNull(parse("{\"prs\":[" + product(step("06", "TMP", "2m", "1")).replace("\"l\":\"2m\",", "") + "]}"));
        assertNull(parse("{\"prs\":[" + product(step("06", "TMP", "2m", "1")).replace("\"la\":\"48.75\",", "") + "]}"));
    }

    /** A second load while the first still runs is answered too; the current point then follows the clock. */
    @Test
    @Config(shadows = AppHost.DeviceClock.class)
    public void secondLoadAnsweredAndCurrentPointFollowsClock() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Truncated to whole seconds because the step format carries no milliseconds.
        long now = System.currentTimeMillis() / 1000L * 1000L;
        String steps = "";
        for (int i = 0; i < 3; i++) {
            // Three steps 5 s apart, at now, now+5 s and now+10 s, with values 0, 1 and 2.
            steps += (i == 0 ? "" : ",") + "{\"t\":\"" + utc.format(new Date(now + i * 5000L))
                    + "\",\"ds\":[{\"p\":\"TMP\",\"l\":\"2m\",\"v\":\"" + i + "\"}]}";
        }
        ForecastLocation loc = new ForecastLocation();
        loc.setRawData("{\"prs\":[" + product().replace("\"ts\":[", "\"ts\":[" + steps) + "]}");
        List<ForecastLocation> loaded = new CopyOnWriteArrayList<>();
        // One count per loadAsync call. A timeout counts down too, and the size check below
        // catches that case.
        CountDownLatch done = new CountDownLatch(2);
        ForecastLocation.StructureCallback callback = new ForecastLocation.StructureCallback() {
            @Override
            public void onLoaded(ForecastLocation parsed) {
                loaded.add(parsed);
                done.countDown();
            }

            @Override
            public void onTimeout() {
                done.countDown();
            }
        };
        loc.loadAsync(callback);
        // Issued before the first parse can finish, so both calls overlap.
        loc.loadAsync(callback);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, loaded.size());
        // Parsed at the first point; five seconds on, the second one is current and stays so.
        Thread.sleep(Math.max(0, now + 5000 - System.currentTimeMillis()));
        assertEquals(1f, loaded.get(0).getLatestPoint("TMP,2m").value, 0f);
        // Asked a second time, the answer must not have moved on to the step at now+10 s, whose
        // value is 2.
        assertEquals(1f, loaded.get(0).getLatestPoint("TMP,2m").value, 0f);
    }

    @Test
    public void requestKeysSnapToQuarterDegrees() {
        ForecastLocation loc = new ForecastLocation();
        String[][] cases = {
            // degrees, latitude key, longitude key
            {"47.6062", "47.5", "47.5"},
            {"-33.95", "-33.75", "326.25"},
        };
        for (String[] c : cases) {
            // Micro-degrees, rounded. The same number is set as latitude and longitude, so one
            // value checks both keys.
            int e6 = (int) Math.round(Double.parseDouble(c[0]) * 1e6);
            loc.setLatitudeE6(e6);
            loc.setLongitudeE6(e6);
            // The degrees are the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], loc.getLatitudeKey());
            assertEquals(c[0], c[2], loc.getLongitudeKey());
        }
    }

    /** WeatherFragment.loadStructure downloads a location again when its run is over 24 h old. */
    @Test
    @Config(shadows = AppHost.DeviceClock.class)
    public void runOverADayOldIsDownloadedAgain() throws Exception {
        // The default locale and zone are saved here and restored in finally. In between they are
        // set to US and UTC so run strings format the same on any machine.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Paused choreographer, the DeviceClock shadow and runLive are the combination AppHost's
        // DeviceClock comment prescribes for WeatherFragment's loops.
        ShadowChoreographer.setPaused(true);
        try {
            AppHost.startServer();
            Context app = RuntimeEnvironment.getApplication();
            ForecastLocation paris = AppHost.saveLocation("Paris", 48.8566, 2.3522);
            // With "" as the run, the wait ends as soon as any run and data containing "prs" are
            // stored.
            String run = openUntil(paris.getDatabaseId(), "");
            // A run is expected as yyyyMMddHH, ten digits.
            assertTrue(run, run.matches("[0-9]{10}"));
            SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            hour.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int hoursAgo : new int[] {1, 25}) {
                ForecastLocation stored = new ForecastLocation();
                stored.loadById(app, paris.getDatabaseId());
                // With the default zone at UTC, hoursAgo 25 gives a run such as the current hour
                // minus one day and one hour.
                String old = hour.format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
                stored.setLastUpdate(old);
                stored.save(app);
                // When no new download happens, openUntil waits its full 15 s and returns the
                // planted run unchanged.
                String after = openUntil(paris.getDatabaseId(), old);
                if (hoursAgo == 1) {
                    assertEquals(old, after);
                } else {
                    // The fresh download must bring back the server's run seen at the first open.
                    assertEquals(run, after);
                }
            }
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    /** Opens the location's forecast and runs the app until it has stored data with a run other than the one given, for at most 15 s. */
    private static String openUntil(long id, String run) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("location", "" + id)).setup();
        ForecastLocation stored = new ForecastLocation();
        stored.loadById(app, id);
        // At most 30 rounds of 500 ms. The loop stops once the stored run differs from the given
        // one and the raw data holds "prs". The "" + prefix turns null raw data into "null", which
        // keeps the loop going.
        for (int i = 0; i < 30 && (run.equals(stored.getLastUpdate()) || !("" + stored.getRawData()).contains("\"prs\"")); i++) {
            AppHost.runLive(500);
            stored.loadById(app, id);
        }
        // One more second so the app can finish writing before the activity is torn down.
        AppHost.runLive(1000);
        // Destroying the activity lets the next openUntil start from a fresh MainActivity.
        c.pause().stop().destroy();
        return stored.getLastUpdate();
    }
}
