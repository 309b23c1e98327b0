/*
 * Looks up a city name for a coordinate pair through a remote endpoint and hands it to a callback.
 * reverseGeocode checks the coordinate ranges and then sends latitude and longitude with seven
 * decimals. parseCity reads the "result" object and schedules deliverCity through
 * AppUtils.runBackgroundThenUiForContext, with no first task. deliverCity reads the "city" string
 * and passes it on. Every failure along this path is logged, and in each such case the callback is
 * not called.
 */
package com.quaveren.weather.pocketweather.services;

import app.ads.AppUtils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

public abstract class ReverseGeocoder {

    public interface CityCallback {
        void onCity(String cityName);
    }

    /**
     * Counts calls to reverseGeocode; each call keeps its own number so it can compare it after
     * sending.
     */
    private static int requestCount;

    private static void deliverCity(CityCallback callback, JSONObject result) {
        try {
            callback.onCity(result.getString("city"));
        } catch (Exception e) {
            AppUtils.logError(e, "weatherAppCodeRG", "64");
        }
    }

    private static void parseCity(Context context, CityCallback callback, boolean success, String response) {
        try {
            JSONObject result = new JSONObject(response).getJSONObject("result");
            // The lambda captures the parsed object, so deliverCity reads it later without parsing
            // the reply again.
            AppUtils.runBackgroundThenUiForContext(context, null, () -> deliverCity(callback, result));
        } catch (Exception e) {
            AppUtils.logError(e, "weatherAppCodeRG", "68");
        }
    }

    public static void reverseGeocode(Context context, double latitude, double longitude, CityCallback callback) {
        try {
            int currentRequest = ++requestCount;

            // Both bounds are inclusive: 90 and -180 pass. A value such as 90.5 throws to the
            // outer catch, so no request is sent and the callback is never called.
            if (latitude < -90 || latitude > 90) {
                throw new IllegalArgumentException("latitude == " + latitude);
            }
            if (longitude < -180 || longitude > 180) {
                throw new IllegalArgumentException("longitude == " + longitude);
            }
            try {
                NetworkService networkService = new NetworkService();
                String tagDb3 = new String(Base64.decode("QWxwaGtEb2F3dzhzYTM", Base64.DEFAULT),Charset.defaultCharset());
                networkService.startRequest(
                        context,
                        "https://weather-service.example/cgi-bin/rsearch.pl",
                        String.format(Locale.US,"lat=%.7f&lon=%.7f&key=%s",latitude, longitude, "YOUR_KEY_PREFIX"+tagDb3),
                        (success, response) -> parseCity(context, callback, success, response));

            } catch (Exception e) {
                Log.e("weatherAppCodeRG", "Error connection msg: " + e.getMessage());
                AppUtils.logError(e, "weatherAppCodeRG", "74");

            }
            if (currentRequest != requestCount) {
                Log.e("weatherAppCodeRG", "Counter value: " + requestCount + " !=" + currentRequest);
            }
        }
        catch (Exception e) {
            Log.e("weatherAppCodeRG", "Error msg:"+e.getMessage());
        }
    }
}
