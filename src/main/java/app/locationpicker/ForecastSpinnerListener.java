/*
 * Saves the notification style picked in the spinner and redraws the preview. The selection
 * handler passes a 100 ms sleep and downloadForSelection to
 * AppUtils.runBackgroundThenUiForContext. Sources that can be loaded render through
 * ForecastRenderCallback. The placeholder location is instead downloaded through
 * DownloadIntentService and rendered via ForecastDownloadListener.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.quaveren.weather.pocketweather.services.DownloadIntentService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Notification style listener. It stores the chosen style and redraws the preview from the
 * first saved location, the fragment's forecast, or a fixed placeholder location.
 */
class ForecastSpinnerListener implements AdapterView.OnItemSelectedListener {
    final WeatherSettingsFragment fragment;
    final Context context;
    final ArrayList ids;
    final ImageView imageView;

    ForecastSpinnerListener(WeatherSettingsFragment fragment, Context context, ArrayList ids, ImageView imageView) {
        this.fragment = fragment;
        this.context = context;
        this.ids = ids;
        this.imageView = imageView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int notStyle, long id) {
        Runnable r1 = () -> SystemClock.sleep(100);
        Runnable r2 = () -> downloadForSelection(context, notStyle, ids, imageView);
        AppUtils.runBackgroundThenUiForContext(context, r1, r2);
    }

    private void downloadForSelection(Context context, int notStyle, ArrayList ids, ImageView imageView) {
        ForecastLocation location;
        try {
            // Saved first, so any redraw that reads SettingsStore.getNotificationStyle, such as
            // the temperature spinner's, sees the new style.
            SettingsStore.setNotificationStyle(context, notStyle);

            // A fresh ForecastLocation is used whenever ids exist, even if the fragment holds a
            // forecast, because loadById fills it below. The fragment's forecast is reused only
            // when no location is saved.
            if ((ids.size() == 0) && (fragment.getForecast() != null)) {
                location = fragment.getForecast();
            } else {
                location = new ForecastLocation();
            }

            if ((ids.size() > 0) || (fragment.getForecast() != null)) {
                if (ids.size() > 0) {
                    location.loadById(context, (Long) ids.get(0));
                }
                location.loadAsync(new ForecastRenderCallback(this, context, notStyle, imageView));
            } else {
                // Coordinates are degrees times 1,000,000, so these values are -122.08 and 37.42
                // degrees.
                location.setLongitudeE6(-122080000);
                location.setLatitudeE6(37420000);
                location.setName(fragment.getString(R.string.home));

                DownloadIntentService.start(context, new ForecastDownloadListener(this, context, notStyle, imageView), location);
            }
        } catch (Exception e) {
            // Failures are only logged, so the style may already be saved while the preview is
            // left unchanged.
            Log.e("acmeAppsCodeCF", "CF272 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
