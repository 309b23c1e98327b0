/*
 * Second stage after a download. When the downloaded location's data has loaded, it renders the
 * preview bitmap using the context, style and image view held by the owning
 * ForecastDownloadListener. It then passes a 100 ms sleep and a display step to
 * AppUtils.runBackgroundThenUiForContext. The display step shows the bitmap and runs both
 * EventReceiver sync calls. Timeouts do nothing.
 */
package app.locationpicker;

import app.ads.AppUtils;

import app.weather.ForecastLocation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.ImageView;

import com.quaveren.weather.pocketweather.notifications.EventReceiver;

class ForecastDownloadRenderCallback implements ForecastLocation.StructureCallback {
    final ForecastDownloadListener listener;

    ForecastDownloadRenderCallback(ForecastDownloadListener forecastDownloadListener) {
        this.listener = forecastDownloadListener;
    }

    @Override
    public void onLoaded(ForecastLocation weatherData) {
        Bitmap b = WeatherSettingsFragment.renderForecastBitmap(listener.context, weatherData, listener.notStyle);

        Context context = listener.context;
        ImageView imageView = listener.imageView;

        Runnable r1 = () -> SystemClock.sleep(100);
        Runnable r2 = () -> {
            imageView.setImageBitmap(b);
            EventReceiver.runSyncIfEnabled(context);
            EventReceiver.runSync(context);
        };

        AppUtils.runBackgroundThenUiForContext(listener.context, r1, r2);
    }

    @Override
    public void onTimeout() {
    }
}
