package com.quaveren.weather.pocketweather.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class MyLinearLayoutManager extends LinearLayoutManager {

	public MyLinearLayoutManager(Context context) {
		super(context);
	}
	
	/**
	 * supportsPredictiveItemAnimations always returns false. Nothing else in LinearLayoutManager is overridden.
	 */
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
