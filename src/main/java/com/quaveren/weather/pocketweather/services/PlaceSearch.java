/*
 * Sends a place-name search to a remote endpoint and turns the reply's JSON "results" array into
 * strings. It can deliver them through a callback or block the caller until they arrive.
 * searchAsync URL-encodes the query and gives parseResults to NetworkService as the completion
 * handler. parseResults keeps the raw reply in lastResponse and answers the callback even when
 * parsing fails, with an empty array in that case. searchSync wraps searchAsync and polls a flag,
 * and the shared requestCounter lets a newer call make older waiting calls give up.
 */
package com.quaveren.weather.pocketweather.services;

import app.ads.AppUtils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class PlaceSearch {

    /**
     * Incremented once per searchSync call; each waiting call compares it with its own id to learn
     * that it has been superseded.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Starts as an empty string, so readers see "" until the first reply arrives.
     */
    public static String lastResponse = "";

    public interface ResultsCallback {
        void onResults(String[] results);
    }

    public static void searchAsync(Context context, String findName, ResultsCallback callback) {
        try {
            NetworkService networkService = new NetworkService();
            String tagDb2 = new String(Base64.decode("QWxwaGF3dzg4OTlzYTMz", Base64.DEFAULT),Charset.defaultCharset());
            networkService.startRequest(
                    context,
                    "https://weather-service.example/cgi-bin/search.pl",
                    String.format(Locale.US,"q=%s&a=1&key=%s",URLEncoder.encode(findName, "UTF-8"), "YOUR_KEY_PREFIX"+tagDb2),
                    (success, response) -> parseResults(callback, success, response));
        }
        catch (Exception e) {
            Log.e("weatherAppCodeG", ""+e.getMessage());
        }
    }

    // Blocks until the asynchronous search answers; a newer search cancels the wait
    public static String[] searchSync(Context context, String findName) {
        int requestId = requestCounter.incrementAndGet();
        // The one-element array and the flag let the callback lambda, on another thread, write
        // back into these locals; the flag is set last, so the results are seen with it.
        String[][] resultsHolder = {new String[0]};
        final AtomicBoolean waiting = new AtomicBoolean(true);
        searchAsync(context, findName, results -> storeResults(resultsHolder, waiting, results));
        while (true) {
            // Checked before sleeping, so a superseded call returns at once. Example: calls with
            // ids 1 and 2 start; call 1 sees the counter at 2 and returns an empty array, even if
            // its own reply arrives later.
            if (requestCounter.get() != requestId) return new String[0];
            SystemClock.sleep(300);
            // With 300 ms polling, the results come back up to 300 ms after the callback clears
            // the flag.
            if (!waiting.get()) return resultsHolder[0];
        }
    }

    private static void storeResults(String[][] resultsHolder, AtomicBoolean waiting, String[] results) {
        resultsHolder[0] = results;
        waiting.set(false);
    }

    private static void parseResults(ResultsCallback callback, boolean success, String response) {
        // The last raw reply: LocationSearchActivity takes its first result on ACTION_SEARCH.
        lastResponse = response;
        try {
            // A reply that is not JSON, or that has no "results" array, throws and goes to the
            // catch below.
            JSONArray resultsArray = new JSONObject(response).getJSONArray("results");

            String[] results = new String[resultsArray.length()];
            for (int index = 0; index < resultsArray.length(); index++) {
                // toString keeps each element as its JSON text, so object entries come back as
                // JSON strings rather than as parsed fields.
                results[index] = resultsArray.get(index).toString();
            }
            callback.onResults(results);

        } catch (Exception e) {
            AppUtils.logError(e, "weatherAppCodeG", "100");
            // Answering on failure too means a waiting searchSync loop still ends when a reply
            // cannot be parsed.
            callback.onResults(new String[0]);
        }
    }
}
