/*
 * Refresh listener that releases the given wake lock on completion or error, checking isHeld first
 * because the timed lock may already have lapsed and releasing an unheld lock throws.
 */
package com.quaveren.weather.pocketweather.notifications;

import app.weather.ForecastLocation;

import android.os.PowerManager;

class WakeLockReleaseCallback implements ForecastLocation.LoadListener {
    final EventReceiver eventReceiver;
    final PowerManager.WakeLock wakeLock;

    WakeLockReleaseCallback(EventReceiver receiver, PowerManager.WakeLock lock) {
        eventReceiver = receiver;
        wakeLock = lock;
    }

    @Override
    public void onError() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onComplete() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
