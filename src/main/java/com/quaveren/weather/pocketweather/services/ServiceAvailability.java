/*
 * Tracks whether the remote weather service reports itself available, keeping the answer in static
 * state shared by all callers. checkAvailability asks the server only when more than 60 seconds
 * have passed since its last request. Otherwise it answers the callback at once with the cached
 * flag. parseAvailability reads the reply's "available" field as an integer, stores whether it is
 * positive, and then notifies the callback through AppUtils.
 */
package com.quaveren.weather.pocketweather.services;

import app.ads.AppUtils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

public abstract class ServiceAvailability {

    public interface AvailabilityCallback {
        void onAvailable(boolean available);
    }

    /**
     * Seconds since the epoch, recorded when a request is sent rather than when a reply arrives.
     * Calls within the next minute therefore use the cached flag even if that request fails.
     */
    private static long lastCheckTime;
    /**
     * Starts true, so callers see the service as available until a reply says otherwise.
     */
    private static boolean available = true;

    private static void notifyAvailable(AvailabilityCallback callback) {
        callback.onAvailable(available);
    }

    private static void parseAvailability(Context context, AvailabilityCallback callback, boolean success, String response) {
        try {
            JSONObject availabilityObject = new JSONObject(response);
            // The field is read as a string and then parsed: "0" gives false and "2" gives true. A
            // non-numeric value throws, which leaves the flag unchanged and the callback uncalled.
            int availableInt = Integer.parseInt(availabilityObject.getString("available"));
            available = availableInt > 0;

            AppUtils.runBackgroundThenUiForContext(context, null, () -> notifyAvailable(callback));

        } catch (Exception e) {
            AppUtils.logError(e, "weatherAppCodePSS", "148");
        }
    }

    // Asks the server at most once a minute, otherwise answers with the cached state
    public static void checkAvailability(Context context, AvailabilityCallback callback) {
        try {
            long nowSec = System.currentTimeMillis() / 1000;
            // The comparison is strict. After a request at 1000 s, calls up to 1060 s use the
            // cache, and a call at 1061 s asks the server again.
            if (nowSec > lastCheckTime + 60) {
                lastCheckTime = nowSec;
                NetworkService networkService = new NetworkService();
                String tagDb = new String(Base64.decode("QWxwaGF3dzg4OTlzYTMz", Base64.DEFAULT), Charset.forName("UTF-8")).trim();
                networkService.startRequest(
                        context,
                        "https://weather-service.example/cgi-bin/asearch.pl",
                        String.format(Locale.US, "key=%s", "YOUR_KEY_PREFIX" + tagDb),
                        (success, response) -> parseAvailability(context, callback, success, response));
            } else {
                callback.onAvailable(available);
            }
        }
        catch (Exception e) {
            AppUtils.logError(e, "weatherAppCodePSS", "84");
        }
    }
}
