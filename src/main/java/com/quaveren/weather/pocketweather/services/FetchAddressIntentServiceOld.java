/*
 * Turns a Location from the intent into an address string and sends it to the caller's
 * ResultReceiver. A non-empty address goes as SUCCESS_RESULT; otherwise an error key string goes
 * as FAILURE_RESULT. onHandleIntent reads the extras and asks ReverseGeocoder for the address at
 * that latitude and longitude. Each value the geocoder returns passes through deliverAddress. A
 * one-element array carries the error text between the catch block and that callback.
 */
package com.quaveren.weather.pocketweather.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

public class FetchAddressIntentServiceOld extends IntentService {
    private static final String PACKAGE_NAME = "com.quaveren.weather.pocketweatherfree";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    private static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;
    /**
     * Reassigned from each intent in onHandleIntent. deliverResult sends through it, so it must be
     * set before any delivery.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentServiceOld() {
        super(PACKAGE_NAME);
    }

    private void deliverResult(int code, String value) {
        try {

            Bundle bundle = new Bundle();
            bundle.putString(RESULT_DATA_KEY, value);
            resultReceiver.send(code, bundle);
        } catch (Exception e) {
            Log.e("weatherLogFAISO", "FAS41: " + e.getLocalizedMessage());
        }
    }

    /**
     * An empty value is sent as failure, using the stored error text or "no_address_found" when
     * none is stored. An empty value with an empty holder sends FAILURE with "no_address_found";
     * any non-empty value sends SUCCESS with that value.
     */
    private void deliverAddress(String[] errorMessageHolder, String value) {
        if (value.isEmpty()) {
            if (errorMessageHolder[0].isEmpty()) {
                errorMessageHolder[0] = "no_address_found";
                Log.e("weatherLogFAISO", "no_address_found");
            }
            deliverResult(FAILURE_RESULT, errorMessageHolder[0]);
        } else {
            deliverResult(SUCCESS_RESULT, value);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        try {
            // A one-element array lets the catch block set a message that the lambda passed to the
            // geocoder can later read, since the lambda can only capture effectively final locals.
            String[] errorMessageHolder = {""};

            Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
            resultReceiver = intent.getParcelableExtra(RECEIVER);

            // Without a location, nothing is sent to the receiver.
            if (location != null)
                try {
                    ReverseGeocoder.reverseGeocode(getApplicationContext(), location.getLatitude(), location.getLongitude(),
                            value -> deliverAddress(errorMessageHolder, value));
                } catch (IllegalArgumentException illegalArgumentException) {
                    // Records the error text but sends nothing from here.
                    errorMessageHolder[0] = "invalid_lat_long_used";
                    Log.e(
                            "weatherLogFAISO",
                            errorMessageHolder[0] + ". Latitude = " + location.getLatitude() +
                                    ", Longitude = " +
                                    location.getLongitude(),
                            illegalArgumentException
                    );
                }
        } catch (Exception e) {
            Log.e("weatherLogFAISO", "FAS98: " + e.getLocalizedMessage());
        }
    }
}
