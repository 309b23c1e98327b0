package com.quaveren.weather.pocketweather.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MyLinearLayoutManager extends LinearLayoutManager {

	public MyLinearLayoutManager(Context context) {
		super(context);
	}
	
	/**
	 * P1 always returns false. Nothing else in LinearLayoutManager is overridden.
	 */
	@Override
	public boolean P1() {
		return false;
	}

}
