/*
 * Receives the result of a forecast load for ForecastDetailFragment. On success it replaces the
 * fragment's placeholder hourly and daily adapters with ones bound to the loaded location; on
 * timeout it navigates back.
 */
package app.locationpicker;

import app.forecast.HourlyForecastAdapter;
import app.forecast.WeatherAdapter;

import app.ads.AppUtils;

import app.weather.ForecastLocation;

import android.content.Context;

class ForecastListener implements ForecastLocation.StructureCallback {
    final ForecastDetailFragment fragment;
    final Context context;

    ForecastListener(ForecastDetailFragment _fragment, Context _context) {
        fragment = _fragment;
        context = _context;
    }

    private void populateHourly(Context context, ForecastLocation location) {
        // Uses the fragment's epochStart so the hourly items begin at the chosen window.
        fragment.getHourlyList().setAdapter(new HourlyForecastAdapter(context, fragment, location, fragment.getEpochStart()));
    }

    private void populateDaily(Context context, ForecastLocation location) {
        fragment.getDailyList().setAdapter(new WeatherAdapter(context, location, fragment.getEpochStart()));
    }

    @Override
    public void onTimeout() {
        fragment.getViewController().navigateBack();
    }

    @Override
    public void onLoaded(ForecastLocation location) {
        // Skips the update once the fragment is no longer added; each adapter swap is queued on
        // its own with no background task.
        if (fragment.isAdded()) {
            AppUtils.runBackgroundThenUiForContext(context, null, () -> populateHourly(context, location)
            );
            AppUtils.runBackgroundThenUiForContext(context, null, () -> populateDaily(context, location)
            );
        }
    }
}
