package com.quaveren.weather.pocketweather;

import app.ads.AppUtils;

import T.a_2;
import T.b_2;

import android.content.Context;

public class MyApp extends b_2 {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// A failure here is logged and swallowed so that application startup continues.
		try {
			a_2.l(base.getApplicationContext());
		} catch (Exception e) {
			AppUtils.logError(e, "quaveRenCodeMApp", "21");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
