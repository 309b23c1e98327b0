/*
 * Handles a finished forecast download for the style preview. On success it stores the downloaded
 * location as the fragment's current forecast and asks the location to load its data. The result
 * goes to a ForecastDownloadRenderCallback, which reads the context, style and image view kept
 * here. Errors and progress are ignored.
 */
package app.locationpicker;

import app.weather.ForecastLocation;
import app.weather.WeatherService;

import android.content.Context;
import android.widget.ImageView;

class ForecastDownloadListener implements WeatherService.WeatherCallback {
    final ForecastSpinnerListener spinnerListener;
    final Context context;
    final int notStyle;
    final ImageView imageView;

    ForecastDownloadListener(ForecastSpinnerListener spinnerListener, Context context, int notStyle, ImageView imageView) {
        this.spinnerListener = spinnerListener;
        this.context = context;
        this.notStyle = notStyle;
        this.imageView = imageView;
    }

    @Override
    public void onLoaded(ForecastLocation weatherData, boolean b) {
        spinnerListener.fragment.setForecast(weatherData);
        weatherData.loadAsync(new ForecastDownloadRenderCallback(this));
    }

    @Override
    public void onError(int errorCode, ForecastLocation weatherData) {
    }

    @Override
    public void onProgress(int progress) {
    }
}
