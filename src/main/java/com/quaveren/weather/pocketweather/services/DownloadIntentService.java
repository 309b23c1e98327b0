/*
 * Downloads a forecast for a ForecastLocation and reports the outcome to a WeatherCallback through
 * a ResultReceiver bound to the main looper. start builds an instance directly, stores the context
 * in a static weak reference, packs the receiver and forecast into an Intent and calls
 * onHandleIntent on the caller's thread. onHandleIntent passes WeatherService.loadForecast to
 * AppUtils.runBackgroundThenUiForContext. DownloadReceiverCallback turns loaded and error
 * callbacks into SUCCESS or FAILURE bundles, and DownloadResultReceiver unpacks them into listener
 * calls. onCreate runs only when the system itself creates the service.
 */
package com.quaveren.weather.pocketweather.services;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import app.weather.WeatherService;

import app.notify.WeatherNotifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

public class DownloadIntentService extends IntentService {
    /**
     * Prefix for every extra and result key, and the worker name passed to the superclass.
     */
    private static final String PACKAGE_NAME = "com.quaveren.weather.pocketweatherfree.download";

    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    /**
     * PROGRESS_RESULT carries an int percent under RESULT_DATA_KEY. The other codes carry a
     * ForecastLocation under the same key.
     */
    private static final int SUCCESS_RESULT = 0;
    private static final int PROGRESS_RESULT = 2;
    private static final int FAILURE_RESULT = 1;
    private static final String LOCATION_MODEL_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_MODEL_DATA_EXTRA";
    private static final String RECEIVER = PACKAGE_NAME + ".REC";
    /**
     * Set only by the three-argument constructor, so it is null on instances the system creates.
     */
    private DownloadResultReceiver receiver;
    /**
     * Static and shared by all instances. start sets it and onHandleIntent reads it. Handling
     * returns early when it is empty, for example when start was never called or the context has
     * been collected.
     */
    private static WeakReference<Context> contextRef = new WeakReference<>(null);

    public DownloadIntentService() {
        super(PACKAGE_NAME);
    }

    /**
     * Wraps the callback in a receiver whose results run on the context's main looper. If this
     * throws, the error is logged and receiver stays null.
     */
    public DownloadIntentService(Context context, WeatherService.WeatherCallback callback, ForecastLocation forecastLocation) {
        super(PACKAGE_NAME);
        try {
            receiver = new DownloadResultReceiver(new Handler(context.getMainLooper()));
            receiver.setListener(callback);
            receiver.setLocationModel(forecastLocation);
        } catch (Exception e) {
            AppUtils.logError(e, "weatherLogDIS", "43");
        }
    }

    /**
     * Puts the forecast under RESULT_DATA_KEY and sends it with the code. A null receiver throws
     * inside the try, so the result is only logged and never delivered.
     */
    private static void deliverResult(ResultReceiver receiver, int resultCode, ForecastLocation forecastLocation) {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable(RESULT_DATA_KEY, forecastLocation);
            receiver.send(resultCode, bundle);
        } catch (Exception e) {
            Log.e("weatherLogDIS", "DIS30: " + e.getLocalizedMessage());
        }
    }

    private static void runDownload(Context context, WeatherService.WeatherCallback callback, ForecastLocation forecast) {
        WeatherService.loadForecast(context, callback, forecast, true);
    }

    /**
     * No-op for the UI phase, because results reach the caller through the receiver instead.
     */
    private static void doNothing() { }

    public static void start(Context context, WeatherService.WeatherCallback callback, ForecastLocation forecast) {
        try {
            Log.e("weatherLogDIS", "startIntentService");
            if (context == null)
                return;
            // Must be set before onHandleIntent runs, because that method gets its context only
            // from contextRef.
            contextRef = new WeakReference<>(context);
            DownloadIntentService service = new DownloadIntentService(context, callback, forecast);
            Intent intent = new Intent(context, DownloadIntentService.class);
            // onHandleIntent reads the receiver and forecast back from this same Intent object.
            intent.putExtra(RECEIVER, service.getReceiver());
            intent.putExtra(LOCATION_MODEL_DATA_EXTRA, forecast);
            // Called directly rather than through startService, so onCreate and the foreground
            // notification are not part of this path.
            service.onHandleIntent(intent);
        } catch (Exception e) {
            Log.e("weatherLogDIS", "DIS83: " + e.getMessage());
        }
    }


    public DownloadResultReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        if (!SettingsStore.isInfoNotification(context)){
            WeatherNotifications.createPermanentChannel(context);
        }

        // If the system starts the service, it goes foreground on the permanent channel. That
        // channel is created above only when isInfoNotification returns false.
        startForeground(31337, new NotificationCompat.Builder(this, "notificationIdPermanent").build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.e("weatherLogDIS", "onHandleIntent");
            // A null intent or an empty contextRef ends handling with no result sent to the
            // receiver.
            if (intent == null) return;
            Context context = contextRef.get();
            if (context == null) return;

            Log.e("weatherLogDIS", "onHandleIntent2 " + intent);
            ForecastLocation forecast = intent.getParcelableExtra(LOCATION_MODEL_DATA_EXTRA);
            ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
            try {
                // Adapts WeatherService callbacks into receiver sends.
                DownloadReceiverCallback callback = new DownloadReceiverCallback(receiver);
                AppUtils.runBackgroundThenUiForContext(context,
                        () -> runDownload(context, callback, forecast),
                        () -> doNothing());
            } catch (Exception e) {
                // If handing off the download throws, FAILURE is sent at once with the forecast
                // from the intent.
                AppUtils.logError(e, "weatherLogDIS", "104");
                deliverResult(receiver, FAILURE_RESULT, forecast);
            }
        } catch (Exception e) {
            Log.e("weatherLogDIS", "DIS75: " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns result codes from deliverResult back into WeatherCallback calls on the handler's
     * thread.
     */
    public static class DownloadResultReceiver extends ResultReceiver {
        private WeatherService.WeatherCallback listener;
        private ForecastLocation forecastLocation;

        DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        public void setListener(WeatherService.WeatherCallback listener) {
            this.listener = listener;
        }

        public void setLocationModel(ForecastLocation forecastLocation) {
            this.forecastLocation = forecastLocation;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.e("weatherLogDIS", "onReceiveResult: resultCode=" + resultCode + "; resultData=" + resultData);
            try {
                // With no listener, every result is dropped.
                if (listener == null) return;

                // Code 0 calls onLoaded(forecast, true), code 2 calls onProgress(percent), and any
                // other code, including 1, calls onError(0, forecast).
                if (resultCode == DownloadIntentService.SUCCESS_RESULT) {
                    Log.e("weatherLogDIS", "Constants.SUCCESS_RESULT");
                    ForecastLocation forecast = resultData.getParcelable(DownloadIntentService.RESULT_DATA_KEY);
                    listener.onLoaded(forecast, true);

                } else if (resultCode == DownloadIntentService.PROGRESS_RESULT) {
                    Log.e("weatherLogDIS", "Constants.PROGRESS_RESULT");
                    int percent = resultData.getInt(DownloadIntentService.RESULT_DATA_KEY);
                    listener.onProgress(percent);

                } else {
                    Log.e("weatherLogDIS", "Constants.FAILURE_RESULT");
                    ForecastLocation forecast = resultData.getParcelable(DownloadIntentService.RESULT_DATA_KEY);
                    listener.onError(0, forecast);
                }
            } catch (Exception e) {
                Log.e("weatherLogDIS", "DIS149: " + e.getMessage());
            }
        }
    }




    /**
     * Bridge that sends WeatherService results into the ResultReceiver as result codes.
     */
    public static class DownloadReceiverCallback implements WeatherService.WeatherCallback{

        private final ResultReceiver receiver;

        DownloadReceiverCallback(ResultReceiver receiver){
            this.receiver = receiver;
        }

        @Override
        public void onProgress(int percent) {
            // Progress is only logged. deliverResult is called here only with FAILURE_RESULT or
            // SUCCESS_RESULT, so the receiver never sees PROGRESS_RESULT through this path.
            Log.e("weatherLogDIS", "onProgress: " + percent);
        }

        @Override
        public void onError(int errorType, ForecastLocation forecast) {
            Log.e("weatherLogDIS", "onError: " + errorType + " LocationModel:" + forecast);
            DownloadIntentService.deliverResult(receiver, DownloadIntentService.FAILURE_RESULT, forecast);
        }

        @Override
        public void onLoaded( ForecastLocation forecast, boolean isFullLoad) {
            // The isFullLoad flag is only logged; the receiving side always passes true to
            // onLoaded.
            Log.e("weatherLogDIS", "onFinished: " + forecast + " changed:" + isFullLoad);
            DownloadIntentService.deliverResult(receiver, DownloadIntentService.SUCCESS_RESULT, forecast);
        }
    }
}
