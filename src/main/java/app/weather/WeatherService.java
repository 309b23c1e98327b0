/*
 * Downloads a forecast for a ForecastLocation from a forecast server and reports through
 * WeatherCallback. loadForecast checks connectivity, then gets the newest run date through
 * getLatestDate, which in turn caches fetchForecastDates. It skips the download when the location
 * already holds that date's data. Otherwise it POSTs the coordinates and options, stores the body
 * on a copy of the location, refreshes the time zone from the Google Time Zone API when needed,
 * and finishes through the location's asynchronous structure load. The date list and the chosen
 * date live in static fields shared by all callers.
 */
package app.weather;

import app.ads.SettingsStore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class WeatherService {

    /**
     * Time of the last successful date pick; together with cachedForecastDate it forms the
     * 10-minute cache in getLatestDate.
     */
    private static long lastDateCheckTime = 0L;
    private static String cachedForecastDate = "";
    /**
     * Time of the last successful list fetch; a failed fetch leaves it unchanged, so the next call
     * tries again.
     */
    private static long lastFetchTime = 0L;
    /**
     * A single shared list that is cleared and refilled in place and returned directly, so callers
     * holding it see later refills.
     */
    private static final ArrayList cachedDates;

    public interface WeatherCallback {
        /**
         * errorType is 1 for network problems (no connection, an exception during download or
         * parsing, a structure load timeout) and 2 when no forecast date is available.
         */
        void onError(int errorType, ForecastLocation model);

        /**
         * isFullLoad is false when data already stored for the current date is reused and true
         * after a fresh download.
         */
        void onLoaded(ForecastLocation model, boolean isFullLoad);

        /**
         * loadForecast reports progress only as 0 at download start and 100 on completion.
         */
        void onProgress(int progress);
    }

    /**
     * The fields mirror the Time Zone API answer; rawJson holds the whole answer only when
     * parseTimeZone read every field.
     */
    public static class TimeZoneInfo {
        int dstOffset = 0;
        int rawOffset = 0;
        String status = "";
        String timeZoneId = "";
        String timeZoneName = "";
        String rawJson = "";

        TimeZoneInfo copy() {
            TimeZoneInfo timeZoneClone = new TimeZoneInfo();
            timeZoneClone.dstOffset = this.dstOffset;
            timeZoneClone.rawOffset = this.rawOffset;
            timeZoneClone.status = "" + this.status;
            timeZoneClone.timeZoneId = "" + this.timeZoneId;
            timeZoneClone.timeZoneName = "" + this.timeZoneName;
            timeZoneClone.rawJson = "" + this.rawJson;
            return timeZoneClone;
        }

        @Override
        public String toString() {
            // Returns an empty string, so log lines that print a TimeZoneInfo show nothing of its
            // contents.
            return "";
        }

    }

    static {
        cachedDates = new ArrayList<>();
    }


    static TimeZoneInfo parseTimeZone(String json) {
        TimeZoneInfo tz = new TimeZoneInfo();
        try {
            // getInt and getString throw on a missing or mistyped field. Fields read before the
            // failure keep their values, and rawJson, set last, stays empty; fetchTimeZone uses
            // that as its completeness test.
            JSONObject jsonObject = new JSONObject(json);
            tz.dstOffset = jsonObject.getInt("dstOffset");
            tz.rawOffset = jsonObject.getInt("rawOffset");
            tz.status = jsonObject.getString("status");
            tz.timeZoneId = jsonObject.getString("timeZoneId");
            tz.timeZoneName = jsonObject.getString("timeZoneName");
            tz.rawJson = json;
        } catch (Exception e) {
            Log.e("forecastAppLogD", "Parse TmZn");
        }
        return tz;
    }

    public static void loadForecast(Context context, WeatherCallback callback, ForecastLocation loc,
                                    boolean forceReload) {
        // A null location ends the call without any callback.
        if (loc == null) {
            return;
        }
        Log.d("forecastAppLogD", "LocationModel: " + loc);
        String dateStr;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no ConnectivityManager is available, the network check is skipped and the download
        // is still attempted.
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                callback.onError(1, loc); // Error de red
                return;
            } else {
                if (!netInfo.isConnected()) {
                    callback.onError(1, loc); // Error de red: no hay conexion
                    return;
                }
            }
        }
        // May make one network request for the date list; an empty result is reported as error 2.
        dateStr = getLatestDate();

        if (dateStr == null || dateStr.isEmpty()) {
            callback.onError(2, loc); // Error de servidor
            Log.e("forecastAppLogD", "Server: no data!");
            return;
        }

        // The same date plus non-empty raw data means the stored forecast is current, so the call
        // reports 100 and a non-full load without downloading.
        if (dateStr.equals(loc.getLastUpdate()) && !loc.getRawData().isEmpty()) {
            callback.onProgress(100);
            callback.onLoaded(loc, false);
            return;
        }

        ForecastLocation loading_loc = loc.copy(); // Descargar en este... para no modificar el principal... por si se baja mal
        boolean full_grib = SettingsStore.isFullPrecision(context);
        String longParam = "";
        String plusParam = "";
        if (full_grib) {
            plusParam = "&plus";
        }
        if (SettingsStore.isLongDays(context)) {
            longParam = "&long";
        }

        String Link
                = "http://gribhost.example/" + dateStr + "/getgrib.pl";
        Log.d("forecastAppLogD", "Link: " + Link);

        URL url;

        HttpURLConnection conn = null;
        try {
            callback.onProgress(0);
            url = new URL(ServerAddress.resolve(Link));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(9000);

            // Post data para personalizar el descargado
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The body is written after connect, and the streams are closed before the response is
            // read.
            conn.connect();
            final OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
            // Example: with full precision and long days the body is lon=X&lat=Y&json&plus&long=1;
            // with neither option it ends in &json=1, since the =1 attaches to the last flag.
            writer.write("lon=" + loading_loc.getLongitudeKey() + "&lat=" + loading_loc.getLatitudeKey() + "&json" + plusParam + longParam + "=1");
            writer.flush();
            writer.close();
            outputStream.close();


            // Descargar el contenido ya...

            ByteArrayOutputStream jsonBuffer = new ByteArrayOutputStream();
            long downloaded, lenghtOfFile;

            // getContentLength gives -1 when the server sends no length; the value only feeds the
            // logged percentage.
            lenghtOfFile = conn.getContentLength();
            InputStream inputStream;

            inputStream = new BufferedInputStream(conn.getInputStream(), 2048);
            byte[] buffer2048 = new byte[2048];
            int bytesread = 0;
            downloaded = 0;


            while ((bytesread = inputStream.read(buffer2048)) != -1) {
                downloaded += bytesread;

                jsonBuffer.write(buffer2048, 0, bytesread);
                // Example: 1024 of 4096 bytes logs 25%; this percentage is never passed to the
                // callback.
                int downloading_progress = (int) ((downloaded * 100.0) / lenghtOfFile);
                Log.d("forecastAppLogD", "Download progress: " + downloading_progress + "%");
            }
            Log.d("forecastAppLogD", "Lenght:" + downloaded);

            inputStream.close();
            loading_loc.setLastUpdate(dateStr);
            // Decoded once from the full buffer rather than per read, so a multi-byte character
            // split across reads still decodes whole.
            loading_loc.setRawData(decodeChunk(jsonBuffer.toByteArray(), jsonBuffer.size()));

            // Coordinates are rounded to two decimals, for example latitudeE6 40416775 gives
            // 40.42; Locale.US keeps the dot as separator.
            String new_timeZone_coordinates = String.format(Locale.US,
                    "%.2f;%.2f",
                    loading_loc.getLatitudeE6() / 1E6f,
                    loading_loc.getLongitudeE6() / 1E6f);
            String old_timeZone_coordinates = loading_loc.getCoordinates();

            // The zone is fetched again when none is stored, when no coordinates are stored, or
            // when the rounded coordinates differ; fetchTimeZone also stores a complete answer on
            // the copy.
            if (loading_loc.getTimeZone().isEmpty() || old_timeZone_coordinates.isEmpty() || !old_timeZone_coordinates.equals(new_timeZone_coordinates)) {
                // Descargar nuevamente el TimeZone con las coordenadas correctas
                TimeZoneInfo zoneInfo = fetchTimeZone(loading_loc);
                loading_loc.setZoneInfo(zoneInfo);
            }

            // Points are cleared before loadAsync; a timeout is reported as error 1 with the copy,
            // and completion as a full load.
            loading_loc.clearPoints();
            loading_loc.loadAsync(new ForecastLocation.StructureCallback() {
                @Override
                public void onTimeout() {
                    Log.e("forecastAppLogD", "loadStructure failure!");
                    callback.onError(1, loading_loc); // Error de red
                }

                @Override
                public void onLoaded(ForecastLocation model) {
                    callback.onProgress(100);
                    callback.onLoaded(model, true); // Terminó de descargar y cargar
                }
            });
        } catch (Exception e) {
            // Any exception, including getInputStream throwing on an HTTP error status, reports
            // error 1 with the copy and leaves the original location untouched.
            Log.e("forecastAppLogD", "Exception info:" + e.getMessage());
            callback.onError(1, loading_loc);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    public static ArrayList fetchForecastDates() {

        // Returns the cached list when it was fetched less than 60000 ms ago and is not empty; an
        // empty list always leads to a new request.
        if (System.currentTimeMillis() < lastFetchTime + 60000L && cachedDates.size() > 0)
            return cachedDates;

        HttpURLConnection conn = null;
        try {
            URL url;
            InputStream inputStream;
            String Link = "http://gribhost.example/gfs3h.pl";
            url = new URL(ServerAddress.resolve(Link));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(9000); // 9 segundos MAX timeout
            conn.connect();

            inputStream = new BufferedInputStream(conn.getInputStream(), 1024);
            byte[] buffer1024 = new byte[1024];

            String str = "";

            int bytesread = 0;

            while ((bytesread = inputStream.read(buffer1024)) != -1) {
                str += decodeChunk(buffer1024, bytesread);
            }
            inputStream.close();

            // Each run of ten consecutive digits becomes a date entry, in order of appearance; for
            // example, a body containing 0123456789 and 9876543210 yields two entries, and
            // getLatestDate takes the first.
            Pattern pat = Pattern.compile("([0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9])");
            Matcher mat = pat.matcher("" + str);

            cachedDates.clear();
            while (mat.find()) {
                String dateStr = mat.group(1);
                cachedDates.add(dateStr);
            }
            lastFetchTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the list is emptied and the fetch time is kept, so callers see no dates
            // and the next call retries.
            cachedDates.clear();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return cachedDates;
    }

    /**
     * Returns the first forecast date listed by the server, cached for 10 minutes
     *
     * @return date of the forecast, or an empty string if none is available
     */
    private static String getLatestDate() {
        // For 600000 ms after the last success the cached date is returned without consulting the
        // list.
        boolean isCacheOK = System.currentTimeMillis() < lastDateCheckTime + 600000L; // 10 minutos
        if (isCacheOK)
            return cachedForecastDate;

        ArrayList dates = fetchForecastDates();
        // No dates gives an empty string, which loadForecast reports as error 2.
        if (dates == null || dates.size() == 0)
            return "";

        try {
            String firstDate = (String) dates.get(0);
            cachedForecastDate = firstDate;
            lastDateCheckTime = System.currentTimeMillis();
            return cachedForecastDate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; resetting both fields makes the next call fetch again.
        lastDateCheckTime = 0;
        cachedForecastDate = "";
        return "";
    }


    /**
     * Decodes with the platform default charset and falls back to UTF-8 if that throws.
     */
    private static String decodeChunk(byte[] buffer1024, int bytesread) {
        try {
            return new String(buffer1024, 0, bytesread, Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(buffer1024, 0, bytesread, StandardCharsets.UTF_8);
    }

    static TimeZoneInfo fetchTimeZone(ForecastLocation loc) {
        TimeZoneInfo tz = new TimeZoneInfo();

        Log.d("forecastAppLogD", "getTimeZone: " + tz);
        // The API expects the timestamp in seconds, so the milliseconds are divided by 1000.
        long timesSinceEpoch = System.currentTimeMillis() / 1000;
        final float latitude = loc.getLatitudeE6() / 1E6f;
        final float longitude = loc.getLongitudeE6() / 1E6f;

        URL url;
        InputStream inputStream;

        HttpURLConnection conn = null;
        try {
            // The request key is rebuilt from two Base64 pieces with a literal 9 between them;
            // line breaks left by decoding are removed.
            String key = new String(Base64.decode("QUl6YVN5RHFoek4zWnNGWEt2cDVoRFB6Sgo=", 0), Charset.forName("UTF-8")).replace("\n", "") +
                    "9" +
                    new String(Base64.decode("dGVqN080TFhrTWw0OAo=", 0), Charset.forName("UTF-8")).replace("\n", "");

            // Example: latitude 40.416775 and longitude -3.70379 format as
            // location=40.4168,-3.7038; Locale.US keeps the dots.
            String Link = String.format(
                    Locale.US,
                    "https://maps.googleapis.com/maps/api/timezone/json?location=%.4f,%.4f&timestamp=%d&key=%s",
                    latitude, longitude, timesSinceEpoch, key);
            url = new URL(ServerAddress.resolve(Link));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(9000); // 9 segundos MAX timeout

            conn.connect();
            inputStream = new BufferedInputStream(conn.getInputStream(), 1024);

            byte[] buffer1024 = new byte[1024];

            String str = "";

            int bytesread = 0;

            while ((bytesread = inputStream.read(buffer1024)) != -1) {
                str += decodeChunk(buffer1024, bytesread);
            }
            inputStream.close();

            tz = parseTimeZone("" + str);

            // An answer without every field, such as an error status, is not kept, so the zone is
            // fetched again with the next download.
            if (!tz.rawJson.isEmpty()) {
                loc.setZoneInfo(tz);
                loc.setTimeZone(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        Log.d("forecastAppLogD", "TimeZone loaded: " + tz);
        // Returns the parsed object even when it is incomplete. loadForecast stores it on the copy
        // either way, but the raw time zone string is saved only for complete answers.
        return tz;
    }

}
