/*
 * Stores one forecast location as a row of table AT: its name, coordinates in millionths of a
 * degree, update stamp, raw JSON forecast text and time-zone text. The class is also a Parcelable.
 * loadAsync parses the raw JSON on a background thread into a copy whose pointsByKey map holds one
 * time-sorted PointSeries per "parameter,level" key, and getPointsFor, getPointNear and
 * getLatestPoint read from that map. The volatile loading flag makes a second loadAsync wait for
 * the first. refreshAll reads every row, starts a download for each location older than six hours,
 * saves results and counts finished locations in the shared static pendingCount.
 */
package app.weather;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.quaveren.weather.pocketweather.services.DownloadIntentService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastLocation implements Parcelable {
    /**
     * Shared by every refreshAll call. Each pass resets it to zero, and each skipped location and
     * each download callback increments it.
     */
    private static int pendingCount = 0;
    /**
     * -1 marks an instance not yet stored; save updates the matching row when this is zero or
     * more, otherwise inserts and adopts the new row id.
     */
    private long databaseId;
    /**
     * Millionths of a degree; setLatitudeE6 also recomputes latitudeKey from it, so assigning the
     * field directly leaves the key stale.
     */
    private int latitudeE6;
    private int longitudeE6;
    private String name;
    private String rawData;
    /**
     * Quarter-degree text built by formatCoordinate, compared in loadStructure with each product's
     * "la" and "lo" values.
     */
    private String latitudeKey;
    private String longitudeKey;
    /**
     * UTC hour stamp in "yyyyMMddHH" form, as parseUpdateTime reads and formatCompactTime writes
     * it.
     */
    private String lastUpdate;
    private String timeZone;
    /**
     * Holds "lat;lon" with two decimals when built by setTimeZone, or the stored "g" column text
     * after loading.
     */
    private String coordinates;
    private WeatherService.TimeZoneInfo zoneInfo;
    
    /**
     * Maps "parameter,level" keys such as "TMP,2m" to PointSeries; loadStructure fills it on the
     * instance it is given, and copy() and the Parcel constructor leave it empty.
     */
    private final HashMap pointsByKey = new HashMap();
    /**
     * Volatile because loadAsync sets it on the caller's thread while loadStructure and
     * waitForLoad clear it on background threads.
     */
    private volatile boolean loading = false;

    public static final Creator<ForecastLocation> CREATOR = new Creator<ForecastLocation>() {
        @Override
        public ForecastLocation createFromParcel(Parcel in) {
            return new ForecastLocation(in);
        }

        @Override
        public ForecastLocation[] newArray(int size) {
            return new ForecastLocation[size];
        }
    };

    public ForecastLocation() {
        this.rawData = "";
        this.name = "";
        this.latitudeKey = "";
        this.longitudeKey = "";
        this.lastUpdate = "";
        this.coordinates = "";
        this.timeZone = "";
        this.databaseId = -1L;
    }

    /**
     * Reads a "yyyyMMddHH" stamp in UTC and returns epoch seconds. A null, empty or unparsable
     * stamp gives 0, so such a location counts as never updated.
     */
    public static long parseUpdateTime(String updateTime) {
        if (updateTime == null || updateTime.isEmpty()) return 0L;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(updateTime).getTime() / 1000L;
        } catch (ParseException e) {
            AppUtils.logError(e, "WeatherCodeLM", "646");
        }
        return 0L;
    }

    /**
     * Rounds to the nearest quarter degree and prints it with trailing zeros removed. Example:
     * 52_380_000 gives scaled 5238, remainder 13, so quarters 210, d 52.5, "52.50", then "52.5".
     * For negative input Java's remainder is zero or negative, so the first branch is taken and
     * the division truncates toward zero: -4_900_000 gives scaled -490, quarters -19, d -4.75.
     */
    private static String formatCoordinate(int coordinateE6, boolean isLongitude) {
        int scaled = coordinateE6 / 10000;
        int quarters = (scaled % 25 <= 12) ? scaled / 25 : (scaled / 25) + 1;
        double d = quarters / 4.0d;
        // Only a negative longitude is wrapped into 0 to 360, so -4.75 becomes 355.25; latitude
        // keeps its sign.
        if (isLongitude && d < 0.0d) {
            d = ((d % 360.0d) + 360.0d) % 360.0d;
        }
        try {
            // Locale.US keeps a dot as the decimal separator, which the trimming below looks for.
            String str = String.format(Locale.US, "%.2f", d);
            if (str.contains(".")) {
                // Strips trailing zeros and then a trailing dot, so "52.00" becomes "52" and
                // "355.25" is unchanged.
                str = str.replaceAll("0*$", "").replaceAll("\\.$", "");
            }
            return str;
        } catch (Exception e) {
            Log.e("WeatherCodeLM", "locationGrib error!");
            return "";
        }
    }

    /**
     * Polls once a second for at most 20 seconds, then clears the flag whether or not the other
     * load finished. onTimeout fires only when all 20 polls were used; otherwise this caller's
     * load runs once the other one is done.
     */
    private void waitForLoad(StructureCallback callback) {
        try {
            int attempts = 0;
            while (loading && attempts < 20) {
                SystemClock.sleep(1000L);
                attempts++;
            }
            // Cleared even after a timeout so later loadAsync calls start at once instead of
            // waiting again.
            loading = false;
            if (attempts > 19) {
                callback.onTimeout();
            } else {
                // Parses a fresh copy of this instance, as loadAsync does, so this instance's own
                // map is not touched.
                loadStructure(copy(), callback);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "WeatherCodeLM", "724");
        }
    }

    /**
     * Parses location.rawData: a JSON object whose "prs" array holds products, each with "pr",
     * "lo", "la" and a "ts" array of time steps; each step has "t" and a "ds" array of entries
     * with "p", "l" and "v". Any thrown exception, such as bad JSON or a missing key, ends the
     * parse and calls onTimeout instead of onLoaded.
     */
    private void loadStructure(ForecastLocation location, StructureCallback callback) {
        try {
            // Rebuilds the series from nothing so a repeated parse does not append to old points.
            location.pointsByKey.clear();
            JSONArray products = new JSONObject(location.rawData).getJSONArray("prs");
            Log.d("WeatherCodeLM", "prs: " + products.length());

            // One "now" for the whole parse, so every series picks its current index against the
            // same instant.
            long nowInSeconds = System.currentTimeMillis() / 1000L;

            for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                JSONObject product = products.getJSONObject(productIndex);
                // Both times become epoch-second strings so they can be compared; they are used
                // only for the check logged below.
                String productionTime = "" + parseTimestamp(product.getString("pr"));
                String expectedProductionTime = "" + parseUpdateTime("" + location.lastUpdate);
                String longitude = product.getString("lo");
                try {
                    float parsedLongitude = Float.parseFloat(longitude);
                    // Normalises the longitude the way formatCoordinate does, so "-4.75" becomes
                    // "355.25"; if it fails to parse, the raw text is kept.
                    longitude = String.format(Locale.US, "%.2f", ((parsedLongitude % 360.0f) + 360.0f) % 360.0f);
                    if (longitude.contains(".")) {
                        longitude = longitude.replaceAll("0*$", "").replaceAll("\\.$", "");
                    }
                } catch (Exception error) {
                    Log.e("WeatherCodeLM", "Error LM452");
                }
                String latitude = product.getString("la");
                Log.d("WeatherCodeLM", "production: " + productionTime + " : " + expectedProductionTime);
                Log.d("WeatherCodeLM", "longitudeGrib: " + longitude + " : " + location.longitudeKey);
                Log.d("WeatherCodeLM", "latitudeGrib: " + latitude + " : " + location.latitudeKey);
                // A mismatch is only logged; the product's time steps are parsed either way.
                if (productionTime.equals(expectedProductionTime) && longitude.equals(location.longitudeKey) && latitude.equals(location.latitudeKey)) {
                    Log.d("WeatherCodeLM", "[ OK ]");
                } else {
                    Log.d("WeatherCodeLM", "[ ERROR ]");
                }
                JSONArray timeSteps = product.getJSONArray("ts");
                for (int stepIndex = 0; stepIndex < timeSteps.length(); stepIndex++) {
                    JSONObject timeStep = timeSteps.getJSONObject(stepIndex);
                    long timestamp = parseTimestamp(timeStep.getString("t"));
                    JSONArray dataSets = timeStep.getJSONArray("ds");
                    for (int dataIndex = 0; dataIndex < dataSets.length(); dataIndex++) {
                        JSONObject dataSet = dataSets.getJSONObject(dataIndex);
                        String parameter = dataSet.getString("p");
                        String level = dataSet.getString("l");
                        String rawValue = dataSet.getString("v");
                        // "p" and "l" joined by a comma, for example "TMP,2m", the key
                        // hasParsedPoints reads.
                        String seriesKey = parameter + "," + level;
                        PointSeries pointSeries = (PointSeries) location.pointsByKey.get(seriesKey);
                        if (pointSeries == null) {
                            pointSeries = new PointSeries();
                            location.pointsByKey.put(seriesKey, pointSeries);
                        }
                        ForecastPoint forecastPoint = new ForecastPoint();
                        // A value Float.parseFloat rejects is skipped; its series may still have
                        // been created above and stay empty.
                        try {
                            forecastPoint.value = Float.parseFloat(rawValue);
                            forecastPoint.timestamp = timestamp;
                            pointSeries.points.add(forecastPoint);
                        } catch (Exception error) {
                            Log.e("WeatherCodeLM", "Fast index now error!");
                        }
                    }
                    // Sort every series, drop duplicate timestamps and point each at the entry closest to now
                    Iterator it = location.pointsByKey.values().iterator();
                    while (it.hasNext()) {
                        PointSeries pointSeries = (PointSeries) it.next();
                        Collections.sort(pointSeries.points);
                        // A series whose values all failed to parse stays empty and is left as is.
                        if (pointSeries.points.isEmpty()) {
                            continue;
                        }
                        // After sorting, equal timestamps sit next to each other and only the
                        // first of each run is kept. Collections.sort is stable, so that is the
                        // point added first. Example [100,100,200]: index 1 matches and is
                        // removed, index returns to 1 and 200 is kept, giving [100,200].
                        ForecastPoint previousPoint = (ForecastPoint) pointSeries.points.get(0);
                        int index = 1;
                        while (index < pointSeries.points.size()) {
                            ForecastPoint point = (ForecastPoint) pointSeries.points.get(index);
                            if (previousPoint.timestamp == point.timestamp) {
                                pointSeries.points.remove(index);
                                index--;
                            } else {
                                previousPoint = point;
                            }
                            index++;
                        }
                        // Moves currentIndex only when a point is strictly closer to now, so ties
                        // keep the earlier index. Example: now 150 and [100,200] keeps index 0.
                        for (int pointIndex = 0; pointIndex < pointSeries.points.size(); pointIndex++) {
                            ForecastPoint candidate = (ForecastPoint) pointSeries.points.get(pointIndex);
                            if (Math.abs(((ForecastPoint) pointSeries.points.get(pointSeries.currentIndex)).timestamp - nowInSeconds) > Math.abs(candidate.timestamp - nowInSeconds)) {
                                pointSeries.currentIndex = pointIndex;
                            }
                        }
                    }
                }
            }
            // Parses the stored time-zone text into zoneInfo on the parsed copy before the caller
            // receives it.
            location.zoneInfo = WeatherService.parseTimeZone(location.timeZone);
            callback.onLoaded(location);
        } catch (Exception error) {
            Log.e("WeatherCodeLM", "loadStructure error: " + error.getMessage());
            callback.onTimeout();
        }
        // Clears the flag on the instance that loadAsync or waitForLoad ran on, which is the one
        // waitForLoad polls, after either callback has returned.
        loading = false;
    }

    /**
     * Reads every row of AT in _id order into new instances through the setters, so the coordinate
     * keys are computed. A row that throws is logged and skipped, so the list can be shorter than
     * the row count.
     */
    public static ArrayList loadAll(Context context) {
        ArrayList locations = new ArrayList();
        SQLiteDatabase database = new LocationDbHelper(context).getReadableDatabase();
        Cursor cursor = database.query(
            "AT",
            null,
            null,
            null,
            null,
            null,
            "_id ASC"
        );
        int count = cursor.getCount();
        // An empty table returns an empty list with the cursor and database already closed.
        if (count <= 0) {
            cursor.close();
            database.close();
            return locations;
        }
        for (int i = 0; i < count; i++) {
            try {
                cursor.moveToPosition(i);
                ForecastLocation entry = new ForecastLocation();
                // The id is read as text and parsed, so a non-numeric _id throws and the row is
                // skipped.
                entry.setDatabaseId(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
                entry.setName(cursor.getString(cursor.getColumnIndexOrThrow("n")));
                // Latitude is set before setTimeZone below because that setter builds coordinates
                // from the E6 values.
                entry.setLatitudeE6(cursor.getInt(cursor.getColumnIndexOrThrow("w")));
                entry.setLongitudeE6(cursor.getInt(cursor.getColumnIndexOrThrow("s")));
                entry.setLastUpdate(cursor.getString(cursor.getColumnIndexOrThrow("p")));
                entry.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("d")));
                // setTimeZone also overwrites coordinates from latitude and longitude, so
                // setCoordinates must follow it to keep the stored "g" text.
                entry.setTimeZone(cursor.getString(cursor.getColumnIndexOrThrow("t")));
                entry.setCoordinates(cursor.getString(cursor.getColumnIndexOrThrow("g")));
                locations.add(entry);
            } catch (Exception error) {
                Log.e("WeatherCodeLM", "LM362 " + error.getMessage() + " " + Arrays.toString(error.getStackTrace()));
            }
        }
        cursor.close();
        database.close();
        return locations;
    }

    /**
     * Returns the row ids in ascending order; any exception gives an empty list.
     */
    public static ArrayList<Long> loadIds(Context context) {
        try {
            ArrayList ids = new ArrayList();
            SQLiteDatabase database = new LocationDbHelper(context).getReadableDatabase();
            Cursor cursor = database.query(
                "AT",
                new String[]{"_id"},
                null,
                null,
                null,
                null,
                "_id ASC"
            );
            if (cursor.getCount() <= 0) {
                cursor.close();
                database.close();
                return ids;
            }
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
            cursor.close();
            database.close();
            return ids;
        } catch (Exception error) {
            AppUtils.logError(error, "WeatherCodeLM", "588");
            return new ArrayList();
        }
    }

    /**
     * Matches the id text with LIKE and returns true only if at least one row was removed; an
     * exception returns false after closing the database.
     */
    public static boolean deleteById(Context context, String databaseId) {
        SQLiteDatabase database = new LocationDbHelper(context).getReadableDatabase();
        String[] whereArgs = {databaseId};
        int deleted = 0;
        try {
            deleted = database.delete("AT", "_id like ?", whereArgs);
        } catch (Exception error) {
            database.close();
            return false;
        }
        database.close();
        return deleted > 0;
    }

    /**
     * Returns the list of raw ForecastPoint entries for a given series type
     * @param seriesKey Series identifier in format "PARAMETER,LEVEL" like "TMP,2m"
     * @return ArrayList of ForecastPoint objects
     */
    public ArrayList getPointsFor(String seriesKey) {
        try {
            PointSeries pointSeries = (PointSeries) pointsByKey.get(seriesKey);
            if (pointSeries == null) {
                return new ArrayList();
            }
            // Hands back the series' own list, so a caller that changes it changes the series.
            return pointSeries.points;
        } catch (Exception error) {
            return new ArrayList();
        }
    }

    /**
     * Returns the ForecastPoint whose timestamp is closest to the given time
     * @param seriesKey Series identifier
     * @param targetTimestamp Target time in seconds
     * @return Closest ForecastPoint, or empty ForecastPoint if not found
     */
    public ForecastPoint getPointNear(String seriesKey, long targetTimestamp) {
        try {
            PointSeries pointSeries = (PointSeries) pointsByKey.get(seriesKey);
            if (pointSeries == null) {
                return new ForecastPoint();
            }
            return pointSeries.nearestPoint(targetTimestamp);
        } catch (Exception error) {
            return new ForecastPoint();
        }
    }

    /**
     * Loads data for this location from database into this ForecastLocation instance
     * @param context Application or Activity context
     * @param databaseId Database ID of the location to load
     * @return true if location was found and loaded, false otherwise
     */
    public boolean loadById(Context context, long databaseId) {
        if (context == null) {
            return false;
        }
        SQLiteDatabase database = new LocationDbHelper(context).getReadableDatabase();
        // The id is passed as text because the query matches with LIKE.
        String[] whereArgs = {"" + databaseId};
        try {
            Cursor cursor = database.query(
                "AT",
                null,
                "_id like ?",
                whereArgs,
                null,
                null,
                "_id ASC"
            );
            if (cursor.getCount() <= 0) {
                cursor.close();
                database.close();
                return false;
            }
            cursor.moveToFirst();
            try {
                this.databaseId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                this.name = cursor.getString(cursor.getColumnIndexOrThrow("n"));
                // The E6 values go through setters so the keys are recomputed. The other fields
                // are assigned directly, so setTimeZone does not overwrite the stored coordinates.
                setLatitudeE6(cursor.getInt(cursor.getColumnIndexOrThrow("w")));
                setLongitudeE6(cursor.getInt(cursor.getColumnIndexOrThrow("s")));
                this.lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("p"));
                this.rawData = cursor.getString(cursor.getColumnIndexOrThrow("d"));
                this.timeZone = cursor.getString(cursor.getColumnIndexOrThrow("t"));
                this.coordinates = cursor.getString(cursor.getColumnIndexOrThrow("g"));
            } catch (Exception error) {
                Log.e("WeatherCodeLM", "LM273" + error.getMessage() + " " + Arrays.toString(error.getStackTrace()));
            }
            cursor.close();
            database.close();
            return true;
        } catch (Exception error) {
            database.close();
            return false;
        }
    }

    /**
     * Asynchronously loads and parses weather data structure from this location
     * Parses raw data in background thread and notifies callback when complete
     * @param callback Callback interface to receive success or timeout notifications
     */
    public void loadAsync(StructureCallback callback) {
        // While another parse runs, this request waits on its own thread in waitForLoad instead of
        // starting a second parse.
        if (this.loading) {
            new Thread(() -> waitForLoad(callback)).start();
            return;
        }
        // The flag is set before the thread starts so a call arriving right after sees it.
        this.loading = true;
        // The parse fills a copy; onLoaded receives that copy, and this instance's map stays as it
        // was.
        ForecastLocation location = copy();
        new Thread(() -> loadStructure(location, callback)).start();
    }

    /**
     * Checks if the 2 m temperature series holds more than two points
     * @return true if that series has more than 2 entries, false otherwise
     */
    public boolean hasParsedPoints() {
        try {
            if (pointsByKey.isEmpty()) {
                return false;
            }
            PointSeries temperatureSeries = (PointSeries) pointsByKey.get("TMP,2m");
            if (temperatureSeries == null) {
                return false;
            }
            return temperatureSeries.points.size() > 2;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * When the SettingsStore.getTimeZone setting is on, returns the zone id from zoneInfo, parsing
     * the stored text on first use, with an empty id replaced by the device default. Otherwise the
     * device default is returned. On an exception it fetches zone info through
     * WeatherService.fetchTimeZone on the calling thread, stores it and then returns the device
     * default.
     */
    public String getTimeZoneId(Context context) {
        try {
            if (SettingsStore.getTimeZone(context)) {
                if (this.zoneInfo == null) {
                    this.zoneInfo = WeatherService.parseTimeZone(this.timeZone);
                }
                String id = this.zoneInfo.timeZoneId;
                if (id != null && id.isEmpty()) {
                    id = TimeZone.getDefault().getID();
                }
                return id;
            }
        } catch (Exception error) {
            Log.e("WeatherCodeLM", "LM186: " + error.getMessage() + " " + Arrays.toString(error.getStackTrace()));
            WeatherService.TimeZoneInfo info = WeatherService.fetchTimeZone(this);
            setZoneInfo(info);
        }
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the number of rows in AT, or 0 if opening or counting throws.
     */
    public static long countRows(Context context) {
        try {
            SQLiteDatabase database = new LocationDbHelper(context).getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(database, "AT");
            database.close();
            return count;
        } catch (Exception error) {
            Log.e("WeatherCodeLM", "LM482 " + error.getMessage());
            return 0L;
        }
    }

    /**
     * Starts one download per stored location in _id order, skipping those updated less than six
     * hours ago. The listener may be told onError once per callback, and onComplete once all
     * locations are done.
     */
    public static void refreshAll(Context context, LoadListener listener) {
        ArrayList locations = loadAll(context);
        int total = locations.size();
        // Each pass restarts the shared count; a pass started before an earlier one finishes
        // shares the same counter.
        pendingCount = 0;
        Iterator it = locations.iterator();
        while (it.hasNext()) {
            ForecastLocation location = (ForecastLocation) it.next();
            long lastUpdateTime = parseUpdateTime(location.getLastUpdate());
            // 21600 seconds is six hours. A location whose stamp is empty or unparsable reads as 0
            // and is refreshed; a skipped one counts as done at once.
            if (System.currentTimeMillis() / 1000L < lastUpdateTime + 21600) {
                pendingCount++;
                continue;
            }
            WeatherService.WeatherCallback callback = new WeatherService.WeatherCallback() {
                @Override
                public void onError(int errorType, ForecastLocation failed) {
                    listener.onError();
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onLoaded(ForecastLocation updated, boolean isFullLoad) {
                    try {
                        // A result with empty raw data is not saved but is still counted as done.
                        if (!updated.getRawData().isEmpty()) {
                            updated.save(context);
                            // Drops the parsed series after saving; only the stored row matters
                            // here.
                            updated.clearPoints();
                        }
                        pendingCount++;
                        // Example: three locations, one fresh, so the loop leaves the count at 1;
                        // the two download callbacks raise it to 2 and then 3, and the second one
                        // fires onComplete.
                        if (pendingCount >= total) {
                            listener.onComplete();
                        }
                    } catch (Exception error) {
                        Log.d("WeatherCodeLM", "Stop sleeping!" + error.getMessage() + " " + Arrays.toString(error.getStackTrace()));
                        listener.onError();
                    }
                }
            };
            DownloadIntentService.start(context, callback, location);
        }
    }

    public interface LoadListener {
        void onError();

        void onComplete();
    }

    public interface StructureCallback {
        void onLoaded(ForecastLocation parsed);
        void onTimeout();
    }

    /**
     * One series' points in ascending time order once loadStructure has sorted them, plus a cursor
     * into them that currentPoint moves forward.
     */
    static class PointSeries {
        /**
         * Index of the point treated as current; loadStructure sets it to the point closest to its
         * parse time and currentPoint only increases it.
         */
        int currentIndex = 0;
        private final ArrayList points = new ArrayList();
        /**
         * Epoch seconds of the last time currentPoint moved the index; 0 lets the first call move
         * at once.
         */
        private long lastSwitchTime = 0L;

        /**
         * Finds the ForecastPoint with timestamp closest to the given target timestamp
         * @param targetTimestamp Target time in seconds
         * @return Closest ForecastPoint, or empty ForecastPoint if list is empty
         */
        ForecastPoint nearestPoint(long targetTimestamp) {
            try {
                // Walks from the start and stops at the first point farther from the target than
                // the best so far, which relies on ascending order. A tie moves on to the later
                // point. Example: target 250 and [100,200,300] returns 300. An empty list makes
                // get(0) throw, and a blank point is returned.
                ForecastPoint closestPoint = (ForecastPoint) points.get(0);
                Iterator iterator = points.iterator();
                while (iterator.hasNext()) {
                    ForecastPoint nextPoint = (ForecastPoint) iterator.next();
                    if (Math.abs(closestPoint.timestamp - targetTimestamp) < Math.abs(nextPoint.timestamp - targetTimestamp)) {
                        break;
                    }
                    closestPoint = nextPoint;
                }
                return closestPoint;
            } catch (Exception error) {
                return new ForecastPoint();
            }
        }

        /**
         * Gets the point closest to current time, with caching to prevent frequent switching
         * Only moves on when more than 30 seconds have passed since last switch
         * @return Current ForecastPoint for this series
         */
        ForecastPoint currentPoint() {
            long currentTime = System.currentTimeMillis() / 1000L;
            try {
                ForecastPoint currentPoint = (ForecastPoint) this.points.get(this.currentIndex);
                // Advances only when more than 30 seconds have passed since the last move and a
                // later point exists. Example: current 900 and now 1060 moves to 1100 (40 away,
                // against 160), then stops before 1200; with now 1000, 900 and 1100 tie and the
                // index stays.
                if (this.lastSwitchTime + 30 < currentTime && this.currentIndex < this.points.size() - 1) {
                    for (int i = this.currentIndex + 1; i < this.points.size(); i++) {
                        ForecastPoint nextPoint = (ForecastPoint) this.points.get(i);
                        if (Math.abs(currentPoint.timestamp - currentTime) <= Math.abs(nextPoint.timestamp - currentTime)) {
                            break;
                        }
                        this.lastSwitchTime = currentTime;
                        this.currentIndex = i;
                        currentPoint = nextPoint;
                    }
                }
                return currentPoint;
            } catch (Exception error) {
                try {
                    // Reached when the index is out of range or the list is empty; scans from the
                    // start for the closest point, keeping the earlier one on ties, and returns a
                    // blank point if even that throws.
                    ForecastPoint closestPoint = (ForecastPoint) this.points.get(0);
                    Iterator iterator = this.points.iterator();
                    while (iterator.hasNext()) {
                        ForecastPoint nextPoint = (ForecastPoint) iterator.next();
                        if (Math.abs(closestPoint.timestamp - currentTime) > Math.abs(nextPoint.timestamp - currentTime)) {
                            closestPoint = nextPoint;
                        } else {
                            return closestPoint;
                        }
                    }
                    return closestPoint;
                } catch (Exception error2) {
                    return new ForecastPoint();
                }
            }
        }
    }

    /**
     * Formats a date as "yyyyMMddHH" in UTC, as parseUpdateTime reads it
     * @param date Date to format
     * @param locale Locale for the formatter
     * @return Formatted timestamp string in UTC
     */
    private static String formatCompactTime(Date date, Locale locale) {
        SimpleDateFormat simpleTime = new SimpleDateFormat("yyyyMMddHH", locale);
        simpleTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleTime.format(date);
    }

    /**
     * Returns current UTC time in seconds since epoch
     * @return Current UTC timestamp in seconds
     */
    private static long utcNowSeconds() {
        // The time zone does not change the instant getTime returns, so this is plain epoch
        // seconds.
        Calendar calUtc = Calendar.getInstance();
        calUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calUtc.getTime().getTime() / 1000L;
    }

    /**
     * Converts weather data timestamp string to Unix timestamp in seconds.
     * @param isoTime Timestamp string in format "yyyy-MM-dd HH:mm:ss"
     * @return Unix timestamp in seconds
     */
    private static long parseTimestamp(String isoTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Unparsable text is logged and gives 0, which places that point or product at the
            // epoch.
            return sdf.parse(isoTime).getTime() / 1000L;
        } catch (ParseException error) {
            AppUtils.logError(error, "WeatherCodeLM", "632");
            return 0L;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the Parcel constructor field for field; pointsByKey is not
        // written.
        parcel.writeLong(this.databaseId);
        parcel.writeString(this.name);
        parcel.writeInt(this.latitudeE6);
        parcel.writeInt(this.longitudeE6);
        parcel.writeString(this.latitudeKey);
        parcel.writeString(this.longitudeKey);
        parcel.writeString(this.lastUpdate);
        parcel.writeString(this.rawData);
        parcel.writeString(this.timeZone);
        parcel.writeString(this.coordinates);
        // A 1 or 0 flag tells the reader whether the six zoneInfo fields follow.
        parcel.writeInt(this.zoneInfo != null ? 1 : 0);
        if (this.zoneInfo != null) {
            parcel.writeInt(this.zoneInfo.dstOffset);
            parcel.writeInt(this.zoneInfo.rawOffset);
            parcel.writeString(this.zoneInfo.status);
            parcel.writeString(this.zoneInfo.timeZoneId);
            parcel.writeString(this.zoneInfo.timeZoneName);
            parcel.writeString(this.zoneInfo.rawJson);
        }
    }

    /**
     * Field-by-field copy whose points map is cleared, so the copy has no series until
     * loadStructure fills it; zoneInfo is copied through its own copy().
     */
    ForecastLocation copy() {
        ForecastLocation copy = new ForecastLocation();
        copy.databaseId = this.databaseId;
        copy.name = "" + this.name;
        copy.latitudeE6 = this.latitudeE6;
        copy.longitudeE6 = this.longitudeE6;
        copy.latitudeKey = "" + this.latitudeKey;
        copy.longitudeKey = "" + this.longitudeKey;
        copy.lastUpdate = "" + this.lastUpdate;
        copy.rawData = "" + this.rawData;
        copy.timeZone = "" + this.timeZone;
        copy.coordinates = "" + this.coordinates;
        copy.zoneInfo = this.zoneInfo != null ? this.zoneInfo.copy() : null;
        copy.pointsByKey.clear();
        return copy;
    }

    /**
     * Delegates to currentPoint, so reading can move the series' current index forward; an unknown
     * key gives a blank point.
     */
    public ForecastPoint getLatestPoint(String key) {
        try {
            PointSeries series = (PointSeries) pointsByKey.get(key);
            if (series == null) {
                return new ForecastPoint();
            }
            return series.currentPoint();
        } catch (Exception error) {
            return new ForecastPoint();
        }
    }

    /**
     * Reads in writeToParcel's order and reads zoneInfo only when the flag is positive; the points
     * map arrives empty.
     */
    protected ForecastLocation(Parcel parcel) {
        this.databaseId = parcel.readLong();
        this.name = parcel.readString();
        this.latitudeE6 = parcel.readInt();
        this.longitudeE6 = parcel.readInt();
        this.latitudeKey = parcel.readString();
        this.longitudeKey = parcel.readString();
        this.lastUpdate = parcel.readString();
        this.rawData = parcel.readString();
        this.timeZone = parcel.readString();
        this.coordinates = parcel.readString();
        if (parcel.readInt() > 0) {
            this.zoneInfo = new WeatherService.TimeZoneInfo();
            this.zoneInfo.dstOffset = parcel.readInt();
            this.zoneInfo.rawOffset = parcel.readInt();
            this.zoneInfo.status = parcel.readString();
            this.zoneInfo.timeZoneId = parcel.readString();
            this.zoneInfo.timeZoneName = parcel.readString();
            this.zoneInfo.rawJson = parcel.readString();
        }
    }

    @Override
    public String toString() {
        return "";
    }

    public long getDatabaseId() {
        return this.databaseId;
    }

    /**
     * Returns the live map, not a copy.
     */
    static HashMap getPoints(ForecastLocation location) {
        return location.pointsByKey;
    }

    /**
     * Updates the row with this id when the id is zero or more. If no row changed, because the id
     * is -1 or the row is gone, it inserts instead and adopts the returned id, which
     * SQLiteDatabase.insert sets to -1 on failure. Exceptions are only logged.
     */
    public void save(Context context) {
        SQLiteOpenHelper helper = new LocationDbHelper(context);
        ContentValues values = new ContentValues();
        values.put("n", this.name);
        values.put("w", this.latitudeE6);
        values.put("s", this.longitudeE6);
        values.put("p", this.lastUpdate);
        values.put("d", this.rawData);
        values.put("t", this.timeZone);
        values.put("g", this.coordinates);
        try {
            int updated = 0;
            if (databaseId >= 0) {
                SQLiteDatabase database = helper.getReadableDatabase();
                String[] id = {"" + databaseId};
                updated = database.update(
                    "AT",
                    values,
                    "_id LIKE ?",
                    id
                );
                database.close();
            }
            if (updated == 0) {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                long insertId = writableDatabase.insert("AT", null, values);
                databaseId = insertId;
                writableDatabase.close();
                if (0 > insertId) {
                    Log.e("WeatherCodeLM", "Not stored in DB!");
                }
            }
        } catch (Exception error) {
            Log.e("WeatherCodeLM", "Not stored in DB!" + error.getLocalizedMessage());
        }
    }

    /**
     * Also rebuilds coordinates from the E6 values, so the coordinates must be set first. Example:
     * 52_370_000 and -4_900_000 give "52.37;-4.90".
     */
    void setTimeZone(String value) {
        this.timeZone = value;
        this.coordinates = String.format(
            Locale.US,
            "%.2f;%.2f",
            this.latitudeE6 / 1000000.0f,
            this.longitudeE6 / 1000000.0f
        );
    }

    String getTimeZone() {
        return this.timeZone;
    }

    public void setZoneInfo(WeatherService.TimeZoneInfo info) {
        zoneInfo = info;
    }

    void setLastUpdate(String value) {
        this.lastUpdate = value;
    }

    public String getLastUpdate() {
        return this.lastUpdate;
    }

    public void setRawData(String value) {
        this.rawData = value;
    }

    public String getRawData() {
        return this.rawData;
    }

    public void setDatabaseId(long value) {
        this.databaseId = value;
    }

    /**
     * Keeps latitudeKey in step with the value; 52_380_000 gives "52.5".
     */
    public void setLatitudeE6(int value) {
        this.latitudeE6 = value;
        this.latitudeKey = formatCoordinate(value, false);
    }

    public int getLatitudeE6() {
        return this.latitudeE6;
    }

    public void setLongitudeE6(int value) {
        this.longitudeE6 = value;
        this.longitudeKey = formatCoordinate(value, true);
    }

    public int getLongitudeE6() {
        return this.longitudeE6;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getName() {
        return this.name;
    }

    private void setCoordinates(String value) {
        this.coordinates = value;
    }

    String getCoordinates() {
        return this.coordinates;
    }

    public void clearPoints() {
        pointsByKey.clear();
    }

    /**
     * Moves lastUpdate six hours back, but no earlier than 24 hours before now, then saves.
     * Example: a stamp two hours old becomes eight hours old, so refreshAll's six-hour test lets
     * it through; an empty stamp parses to 0 and becomes exactly 24 hours ago. The stamp keeps
     * only whole hours.
     */
    public void rewindLastUpdate(Context context) {
        long last = parseUpdateTime(lastUpdate);
        long fallbackEpoch = utcNowSeconds() - 86400;
        long target = Math.max(fallbackEpoch, last - 21600);
        lastUpdate = formatCompactTime(new Date(target * 1000L), Locale.US);
        save(context);
    }

    /**
     * Reads the counter that refreshAll and its callbacks share.
     */
    static int getPendingCount() {
        return pendingCount;
    }

    static void setPendingCount(int value) {
        pendingCount = value;
    }

    String getLatitudeKey() {
        return this.latitudeKey;
    }

    String getLongitudeKey() {
        return this.longitudeKey;
    }
}
