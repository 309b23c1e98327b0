/*
 * Application subclass that installs multidex support once its base context is attached, logging
 * rather than rethrowing any failure; onCreate adds nothing.
 */
package com.quaveren.weather.pocketweather;

import app.ads.AppUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.content.Context;

public class MyApp extends MultiDexApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			MultiDex.install(base.getApplicationContext());
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMApp", "21");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
