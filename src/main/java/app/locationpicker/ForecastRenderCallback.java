/*
 * Renders the preview when an already known location finishes loading. It first records the
 * location as the fragment's current forecast, so a later temperature unit change can redraw it.
 * It then draws the bitmap for the given style. Finally it hands a 100 ms sleep and a step that
 * shows the bitmap and runs both sync calls to AppUtils.runBackgroundThenUiForContext. Unlike
 * ForecastDownloadRenderCallback, it keeps its own copies of the context, style and image view.
 */
package app.locationpicker;

import app.ads.AppUtils;

import app.weather.ForecastLocation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.ImageView;

import com.quaveren.weather.pocketweather.notifications.EventReceiver;

class ForecastRenderCallback implements ForecastLocation.StructureCallback {
    final ForecastSpinnerListener spinnerListener;
    final Context context;
    final int notStyle;
    final ImageView imageView;

    ForecastRenderCallback(ForecastSpinnerListener spinnerListener, Context context, int notStyle, ImageView imageView) {
        this.spinnerListener = spinnerListener;
        this.context = context;
        this.notStyle = notStyle;
        this.imageView = imageView;
    }

    @Override
    public void onLoaded(ForecastLocation weatherData) {

        spinnerListener.fragment.setForecast(weatherData);
        Bitmap b = WeatherSettingsFragment.renderForecastBitmap(context, weatherData, notStyle);

        Runnable r1 = () -> SystemClock.sleep(100);
        Runnable r2 = () -> {
            imageView.setImageBitmap(b);
            EventReceiver.runSyncIfEnabled(context);
            EventReceiver.runSync(context);
        };

        AppUtils.runBackgroundThenUiForContext(context, r1, r2);
    }

    @Override
    public void onTimeout() {
    }
}
