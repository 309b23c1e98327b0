/*
 * Abstract IntentService base that hands the superclass a null worker name.
 */
package com.quaveren.weather.pocketweather.services;

import android.app.IntentService;

public abstract class BaseIntentService extends IntentService {
    protected BaseIntentService() {
        super(null);
    }
}
