/*
 * Messaging service that stores each new registration token through SettingsStore. On every
 * incoming message it logs the message fields, then refreshes all forecast locations under a
 * partial wake lock that either listener callback releases.
 */
package com.quaveren.weather.pocketweather.firebase;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFireBaseService  extends FirebaseMessagingService {
	
	 @Override
	 public void onNewToken(String token) {
	  super.onNewToken(token);
	  AppUtils.logError(new Exception("onNewToken: " + token), "quaveRenCodeMFBS", "22");
	  SettingsStore.setFirebase(getApplicationContext(), token);
	 }
	 
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		Log.d("quaveRenCodeMFBS", "From: " + remoteMessage.getFrom());
		Log.d("quaveRenCodeMFBS", "Id: " + remoteMessage.getMessageId());
		Map<String, String> map = remoteMessage.getData();
		// getData is empty rather than null when a message has no data payload, so the forecast
		// lookup below logs null instead of failing.
		Log.d("quaveRenCodeMFBS", "map: " + map);
		if (remoteMessage.getNotification() != null) {
			Log.d("quaveRenCodeMFBS","Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
		Log.d("quaveRenCodeMFBS", "FCM forecast: " + map.get("forecast"));
		PowerManager powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				MyFireBaseService.class.getSimpleName() + "Lock");
		if (wakeLock != null) {
			// The 60-second timeout frees the lock on its own if refreshAll never calls back.
			wakeLock.acquire(60000);
		}
		ForecastLocation.refreshAll(getApplicationContext(), new ForecastLocation.LoadListener() {
            @Override
            public void onError() {
                // isHeld guards release because the timed lock may already have lapsed, and
                // releasing an unheld lock throws.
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
        });
	}

}
