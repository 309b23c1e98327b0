package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.TimeFormatter;
import app.ads.SwipeGestureListener;
import app.ads.ViewAnimations;

import app.forecast.ForecastAdapter;
import app.forecast.HourlyForecastAdapter;

import app.weather.ForecastLocation;
import app.weather.ForecastPoint;
import app.weather.WeatherService;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.quaveren.weather.pocketweather.common.MyLinearLayoutManager;
import com.quaveren.weather.pocketweather.services.FetchAddressIntentServiceOld;
import com.quaveren.weather.pocketweather.services.DownloadIntentService;
import com.quaveren.weather.pocketweather.services.ReverseGeocoder;
import com.quaveren.weather.pocketweather.services.ServiceAvailability;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Shared by every instance because it is static. Each location session sets it to 2, and
     * handleLocation subtracts one per received position and calls stopLocationService when it
     * reaches exactly 0, so a session normally ends after its second position.
     */
    private static int locationRetries;
    /**
     * Made invisible in onCreateView and shown by hideNavigation through a circular reveal once
     * refreshView's steps run.
     */
    private View revealView;
    /**
     * Shown while a download or parse is pending. It is hidden by hideNavigation, by
     * handleFinished when the download reports false, and by handleError when older data can be
     * parsed instead.
     */
    private View loadingView;
    private ImageView weatherIconView;
    private TextView dateText;
    private TextView dateLongText;
    private TextView tempText;
    private TextView tempMaxText;
    private TextView tempMinText;
    private TextView apparentTempText;
    private TextView pressureText;
    private TextView pressureTextAlt;
    private TextView pressureUnitText;
    private TextView humidityText;
    private TextView windText;
    private TextView windTextAlt;
    private TextView windUnitText;
    private TextView gustText;
    private TextView windDirText;
    private TextView conditionText;
    private TextView cloudText;
    private TextView cloudTextAlt;
    private TextView precipText;
    private TextView precipTextB;
    private TextView precipTextC;
    private TextView sunHintText;
    private TextView tempUnitText;
    private TextView precipUnitText;
    private TextView uvIndexText;
    private TextView moonDurationText;
    private TextView sunriseText;
    private TextView sunsetText;
    private TextView moonriseText;
    private TextView moonsetText;
    private TextView moonPhaseText;
    private TextView visibilityText;
    private TextView precipAmountText;
    private TextView dewPointText;
    private TextView humidityTextAlt;
    private TextView locationNameText;
    /**
     * Shows the download percentage from handleProgress and is cleared when a download finishes.
     */
    private TextView progressText;
    private LinearLayout alertLayoutA;
    private LinearLayout alertLayoutB;
    private LinearLayout alertLayoutC;
    private LinearLayout detailsLayoutA;
    private LinearLayout detailsLayoutB;
    /**
     * Six cards whose background setNavigationVisible switches on or off together with
     * windDividers.
     */
    private LinearLayout[] windLayouts;
    /**
     * Shown when the cards have no background and hidden when they have one, so each card is set
     * off either by its background or by a divider.
     */
    private View[] windDividers;
    private ImageView windDirectionIconA;
    private ImageView windDirectionIconB;
    private ImageView summaryIcon;
    private ImageView rotationViewA;
    private ImageView rotationViewB;
    private ImageView detailsIcon;
    private ImageView locationButton;
    private ImageView toggleIcon;
    private RecyclerView hourlyList;
    private RecyclerView dailyList;
    private HourlyForecastAdapter hourlyAdapter;
    private ForecastAdapter dailyAdapter;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private TextView detailsTextA;
    private TextView detailsTextB;
    private View dividerA;
    private View dividerB;
    private Button reloadButton;
    /**
     * Each running arc loop compares this field with the thread it started on. Setting it to null
     * in onPause or onDestroyView ends the loop, and startArcAnimation only creates a new thread
     * while it is null.
     */
    private Thread arcThread;
    private Thread windThreadB;
    /**
     * Same stop rule as arcThread, for the once-a-minute redraw loop in runClockLoop.
     */
    private Thread clockThread;
    /**
     * Cleared only in onPause and onDestroy, so updateWeatherIcon starts the fade at most once
     * between those calls.
     */
    private Thread fadeThread;
    private Thread rotationThread;
    /**
     * Fraction of the sun window that has passed, written by refreshView; runArcAnimation reads it
     * once when its thread starts and divides it into 45 equal steps.
     */
    private float sunArcProgress;
    /**
     * Moon counterpart of sunArcProgress; a value of 0 leaves the moon arc where it is.
     */
    private float moonArcProgress;
    /**
     * Length of the latest wind vector, written by refreshView and turned into the spin value
     * 36000 / windSpeed. At 0 that double division gives Infinity, not an exception.
     */
    private double windSpeed;
    /**
     * One-element cache of the spin value. null means no spin is running or the speed changed;
     * startRotation only restarts the spin in that case, and the rotation callbacks stop chaining
     * once it is null.
     */
    private double[] rotationAngles;
    private ArcDotView sunArc;
    private ArcDotView moonArc;
    private ScrollListener scrollListener;
    private FusedLocationProviderClient locationClient;
    /**
     * Recreated for each address request and passed as an extra, so the reply reaches
     * onReceiveResult of this fragment.
     */
    private LocationResultReceiver resultReceiver;
    /**
     * The location built from the newest position. It is kept until a place name arrives through
     * the geocoder or the address service, and the name is then saved onto it.
     */
    private ForecastLocation pendingData;
    /**
     * The location shown. onCreateView and onResume replace it from the id argument, loadLocations
     * replaces it when its id is no longer stored, and handleLoadedStructure and refreshView
     * replace it with parsed data.
     */
    private ForecastLocation weatherData = new ForecastLocation();
    /**
     * True from the start of a location session until a stop path clears it. Both start paths skip
     * when it is already true.
     */
    private boolean locationActive = false;
    /**
     * Loop condition of pollLocationUpdates and the guard that keeps handleLocation from starting
     * a second poller; the stop paths and onDetach set it false.
     */
    private boolean locationRequesting = false;
    /**
     * Listener of the current session, kept so removeUpdates can later target the same object that
     * was registered.
     */
    private LocationListener locationListener = null;
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment reaches the created state. The grant map goes to onPermissionResult.
     */
    private final androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new RequestMultiplePermissions(),
            result -> onPermissionResult((Map) result));
    /**
     * Timestamp of the pressure point the current adapters were built from. refreshView rebuilds
     * both adapters unless this is nonzero and equal to the new pressure timestamp, so writing 0
     * forces a rebuild on the next draw.
     */
    private long lastUpdateTime = 0;

    /**
     * Point sent to the address service; checkLocationDistance replaces it before each request.
     */
    private Location lastLocation = new Location("internal");

    /**
     * Chooses the resolver in checkLocationDistance: true uses ReverseGeocoder, false the address
     * intent service. loadLocations updates it from ServiceAvailability.
     */
    private boolean serviceAvailable = true;

    private void setImageAlpha(float value) {
        weatherIconView.setAlpha(value);
    }

    /**
     * Raises the icon alpha from 0 by 0.03 per pass, with 50 or 100 ms between passes, so about 27
     * passes end near 0.78, just under the 0.8 limit. The loop ends early once the fragment is
     * detached or fadeThread no longer holds the thread read at the start. A pass that throws is
     * logged and repeated with the same alpha, because the step after the failing call is skipped
     * too.
     */
    private void runFadeLoop(Context context, boolean fast) {
        try {
            Thread thread = fadeThread;
            float i = 0;
            while (i < 0.8 && isAdded() && thread == fadeThread) {
                try {
                    if (weatherIconView != null) {
                        final float alpha = i;
                        // alpha is copied into a final local because the lambda runs later while i
                        // keeps changing.
                        AppUtils.runBackgroundThenUiForContext(context, null, () -> this.setImageAlpha(alpha));
                    }
                    i += 0.03f;
                    SystemClock.sleep(fast ? 50 : 100);
                } catch (Exception e) {
                    AppUtils.logError(e, "ForecastCodeMF", "MF1771");
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF1776");
        }
    }


    /**
     * Setting 2 picks the light or dark screen backdrop by day or night. Setting 3 starts the fade
     * loop and shows iconID, which refreshView passes as the day or night condition background.
     * Other settings change nothing here; onCreateView applies 0 and 1.
     */
    private void updateWeatherIcon(Context context, boolean isDay, boolean fast, int iconID) {
        try {
            final int background = SettingsStore.getBackground(context);
            if (background == 2) {
                if (isDay) {
                    scrollView.setBackgroundResource(R.drawable.screen_bg_light);
                } else {
                    scrollView.setBackgroundResource(R.drawable.screen_bg_dark);
                }
            } else if (background == 3) {
                // Only the first call while the field is null starts a thread. Later calls just
                // swap the image while the alpha keeps rising, or stays where the loop left it.
                if (fadeThread == null) {
                    fadeThread = new Thread(() -> runFadeLoop(context, fast));

                    try {
                        fadeThread.start();
                    } catch (Exception e) {
                        AppUtils.logError(e, "ForecastCodeMF", "MF1784");
                    }
                }
                weatherIconView.setImageResource(iconID);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF1789");
        }
    }

    /**
     * The setting is flipped before the layouts change, and wasExtended is the old value: false
     * means the extended list is now on. The hourly adapter is notified so its rows rebind under
     * the new setting.
     */
    private void toggleDetails() {
        try {

            Context context = getContext();
            boolean wasExtended = SettingsStore.isExtendedList(context);
            SettingsStore.setExtendedList(context, !wasExtended);
            try {
                // The cast sits in its own try, so a failed cast or a null list is only logged and
                // the layouts below still switch.
                HourlyForecastAdapter adapter = (HourlyForecastAdapter) hourlyList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception eh) {
                AppUtils.logError(eh, "ForecastCodeMF", "374");
            }
            if (!wasExtended) {
                detailsLayoutA.setVisibility(View.VISIBLE);
                detailsLayoutB.setVisibility(View.VISIBLE);
                toggleIcon.setImageResource(R.drawable.icon_collapse);
            } else {
                detailsLayoutA.setVisibility(View.GONE);
                detailsLayoutB.setVisibility(View.GONE);
                toggleIcon.setImageResource(R.drawable.icon_expand);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "386");
        }
    }

    /**
     * Clicking the location icon starts a new location session through restartLocationUpdates,
     * posted rather than run inline.
     */
    private void onRefreshAction() {
        AppUtils.runBackgroundThenUiForContext(getContext(), null, this::restartLocationUpdates);
    }

    /**
     * Last step of refreshView's chain. An adapter that has items is kept. An empty one is rebuilt
     * for loc and attached only when the new one has items, so a list is never switched to an
     * empty adapter here.
     */
    private void refreshAdapters(Context context, ForecastLocation loc) {
        // A delayed call can arrive after onDestroyView has dropped the adapters.
        if (hourlyAdapter == null) return;
        getViewController().showTutorialOnce();
        getViewController().checkStaleData(this.weatherData);
        boolean update = false;
        if (hourlyAdapter.getItemCount() > 0) {
            update = true;
        }
        if (!update) {
            hourlyAdapter = new HourlyForecastAdapter(context,
                    this, loc, 0L);
            if (hourlyAdapter.getItemCount() > 0) {
                hourlyList.setAdapter(hourlyAdapter);
            }
        }
        if (!(dailyAdapter.getItemCount() > 0)) {
            dailyAdapter = new ForecastAdapter(context,
                    this, loc);
            if (dailyAdapter.getItemCount() > 0) {
                dailyList.setAdapter(dailyAdapter);
            }
        }
    }

    /**
     * Any code but SUCCESS, a null application context or a thrown exception (forced to a nonzero
     * code) counts as unavailable.
     */
    private boolean isPlayServicesAvailable(Activity activity) {
        int resultCode;
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            Context c = activity.getApplicationContext();
            // Without an application context the check cannot run, and callers take the
            // LocationManager path.
            if (c == null) {
                return false;
            }
            resultCode = api.isGooglePlayServicesAvailable(c);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "862");
            resultCode = 13;
        }
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Runs ten seconds after refreshView throws. It redraws weatherData rather than the location
     * that failed. Because startRefresh starts another refreshView thread, an error that repeats
     * is retried every ten seconds while the fragment stays added and the data has parsed points.
     */
    private void loadFallbackWeather(Context context) {
        startRefresh(context, weatherData);
    }

    /**
     * Removes the LocationManager listener and clears locationActive, so startLocationCheck passes
     * its guard and begins a new session with fresh retries.
     */
    private void restartLocationUpdates() {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            LocationManager locationManager = (LocationManager)
                    activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationActive = false;
            startLocationCheck(activity);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1748");
        }
    }

    /**
     * Runs on the worker thread started by startRefresh and reads the latest point for each key of
     * l. No view is set here: every result is captured in final locals and handed to delayed steps
     * that do the binding. Any exception ends the draw and schedules loadFallbackWeather ten
     * seconds later.
     */
    private void refreshView(ForecastLocation l, Context context) {
        Log.d("ForecastCodeMF", "refreshView");
        try {
            // Seconds since the epoch. DateUtils takes milliseconds, hence the times 1000 below;
            // the forecast timestamps compared further down are in seconds too.
            long time = System.currentTimeMillis() / 1000;
            String timeZoneId = l.getTimeZoneId(context);
            // A fresh Formatter for each call, because formatDateRange appends to the Formatter it
            // is given; reusing one would join both dates into a single string.
            Formatter ft = new Formatter();
            String dateShort = DateUtils.formatDateRange(context,
                    ft,
                    time * 1000,
                    time * 1000,
                    DateUtils.FORMAT_SHOW_WEEKDAY, timeZoneId).toString();
            ft = new Formatter();
            String dateLong = DateUtils.formatDateRange(context,
                    ft,
                    time * 1000,
                    time * 1000,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME,
                    timeZoneId).toString();
            // A null name is formatted as the text null.
            String locName = String.format(Locale.getDefault(), "%s", l.getName());
            final String tempUnit = SettingsStore.getTempUnit(context);

            // The temperature point decides whether anything is drawn. A zero timestamp returns
            // before any further point is read and before any step is posted, leaving the screen
            // as it was.
            ForecastPoint tempPoint = l.getLatestPoint("TMP,2m");
            String temp = String.format(Locale.getDefault(), "%d%s",
                    Math.round(SettingsStore.getTempValue(context, tempPoint.value)), tempUnit);

            if (tempPoint.timestamp == 0) {
                return;
            }
            ForecastPoint tempMaxPoint = l.getLatestPoint("TMAX,2m");
            String tempMax = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, tempMaxPoint.value)), tempUnit);
            ForecastPoint tempMinPoint = l.getLatestPoint("TMIN,2m");
            String tempMin = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, tempMinPoint.value)), tempUnit);
            ForecastPoint appTempPoint = l.getLatestPoint("APTMP,2m");
            String appTemp = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, appTempPoint.value)), tempUnit);

            String dew = String.format(Locale.getDefault(), "%d%s",
                    Math.round(SettingsStore.getTempValue(context, l.getLatestPoint("DPT,2m").value)), tempUnit);

            String pres;
            ForecastPoint pressurePoint;
            // With isFullPrecision on, the mean-sea-level key is read, otherwise the surface key.
            // The chosen point's timestamp also decides, further down, whether the adapters are
            // rebuilt.
            boolean isFullPressure = SettingsStore.isFullPrecision(context);
            if (isFullPressure) {
                pressurePoint = l.getLatestPoint("PRMSL,msl");
            } else {
                pressurePoint = l.getLatestPoint("PRES,s");
            }
            // Conversion 3 keeps two decimals. Every other conversion rounds to a whole number, so
            // a converted 1013.6 shows as 1014.
            if (SettingsStore.getPressConversion(context) == 3) {
                pres = String.format(Locale.getDefault(), "%.2f%s",
                        SettingsStore.getPressValue(context, pressurePoint.value),
                        SettingsStore.getPressUnit(context));
            } else {
                pres = String.format(Locale.getDefault(), "%d%s",
                        Math.round(SettingsStore.getPressValue(context, pressurePoint.value)),
                        SettingsStore.getPressUnit(context));
            }

            String hum = String.format(Locale.getDefault(), "%d%%",
                    Math.round(l.getLatestPoint("RH,2m").value));
            float u = l.getLatestPoint("UGRD,10m").value;
            float v = l.getLatestPoint("VGRD,10m").value;
            // Speed is the length of the (u, v) vector: u = 3 and v = 4 give 5.
            windSpeed = Math.sqrt(Math.pow(u, 2) + Math.pow(v, 2));
            // Rotation for the two arrow icons: the vector angle atan2(v, u) in degrees, negated
            // because positive view rotation turns clockwise. u = 3 and v = 4 give -53.13.
            final float windDegree = (float) -(Math.atan2(v, u) * 180 / Math.PI);
            // Compass bearing the wind blows from, in 0 to 360: atan2(-u, -v) in degrees, plus
            // 360, modulo 360. u = 3 and v = 4 give -143.13 + 360 = 216.87, shown as 217°; u = 0
            // and v = -5 give 0°.
            double direction = (((Math.atan2(-u, -v) * 180) / Math.PI)
                    + 360) % 360;
            String windDir = String.format(Locale.getDefault(), "%.0f°", direction);
            final String windUnit = SettingsStore.getWindUnit(context);
            String wind = String.format(Locale.getDefault(), "%.1f%s",
                    SettingsStore.getWindValue(context, (float) windSpeed), windUnit);

            // Gusts are never shown below the sustained speed.
            float gusts = Math.max((float) windSpeed, l.getLatestPoint("GUST,s").value);

            String gust = String.format(Locale.getDefault(), "%.1f%s",
                    SettingsStore.getWindValue(context, gusts), windUnit);

            float prate = l.getLatestPoint("PRATE,s").value;
            float cprat = l.getLatestPoint("CPRAT,s").value;
            float totalRate = prate + cprat;
            String precipAmount;
            // Both rates are summed before conversion. For example, 0.00010 and 0.00005 give
            // 0.00015, and times 3600 that is 0.54 per hour: shown as 0.540 with conversion 1 or
            // 0.5 otherwise, if getPrecipitationValue leaves it unchanged.
            if (SettingsStore.getPrecipitationConversion(context) == 1) {
                precipAmount = String.format(Locale.getDefault(), "%.3f%s",
                        SettingsStore.getPrecipitationValue(context, totalRate * 3600),
                        SettingsStore.getPrecipitationUnit(context));
            } else {
                precipAmount = String.format(Locale.getDefault(), "%.1f%s",
                        SettingsStore.getPrecipitationValue(context, totalRate * 3600),
                        SettingsStore.getPrecipitationUnit(context));
            }
            float icePellets = l.getLatestPoint("CICEP,s").value;
            float freezingRain = l.getLatestPoint("CFRZR,s").value;
            float frozenPercent = l.getLatestPoint("CPOFP,s").value;
            float cloudValue = l.getLatestPoint("TCDC,ea").value;
            float liftedIndex = l.getLatestPoint("4LFTX,s").value;
            boolean isDay = SettingsStore.isDaytime(l, time);
            String cloudCover = String.format(Locale.getDefault(), "%d%%",
                    Math.round(cloudValue));
            double convectiveRate = cprat * 3600.0F;
            // Detail icon: the drop by default, switched to the flake for each frozen condition
            // code, 0 to 3; rain (4) keeps the drop.
            int toggleDrawableResource = R.drawable.icon_drop;
            int weatherIcon;
            int conditionCode;
            String weather;
            String precipitation;
            int precipVisibility;
            // The dry branch is used when both the convective and the total rate stay under 0.05
            // per hour (rates are per second, times 3600). Cloud bands above 80, 60, 40 and 20 map
            // to conditionCode 5..8, and anything else maps to 9. Wet conditions use codes 0..4.
            if (!(convectiveRate >= 0.05) && !(prate * 3600.0F >= 0.05)) {
                if (cloudValue > 80) {
                    weather = getString(R.string.cloudy_overcast);
                    precipitation = "";
                    conditionCode = 5;
                    weatherIcon = R.drawable.icon_overcast;
                } else if (cloudValue > 60) {
                    weatherIcon = isDay ? R.drawable.icon_mostly_cloudy_day : R.drawable.icon_mostly_cloudy_night;
                    weather = getString(R.string.cloudy_overcast);
                    precipitation = "";
                    conditionCode = 6;
                } else if (cloudValue > 40) {
                    weatherIcon = isDay ? R.drawable.icon_cloudy_day : R.drawable.icon_cloudy_night;
                    weather = getString(R.string.sky_cloudy);
                    precipitation = "";
                    conditionCode = 7;
                } else if (cloudValue > 20) {
                    weatherIcon = isDay ? R.drawable.icon_few_clouds_day : R.drawable.icon_few_clouds_night;
                    weather = getString(R.string.few_clouds);
                    precipitation = "";
                    conditionCode = 8;
                } else {
                    weatherIcon = isDay ? R.drawable.icon_clear_day : R.drawable.icon_clear_night;
                    weather = getString(R.string.clear_sky);
                    precipitation = "";
                    conditionCode = 9;
                }
                precipVisibility = View.GONE;
            } else {
                // Ice pellets are checked first, then freezing rain, so any positive pellet value
                // wins even when freezing rain is also forecast. Only when both are zero does the
                // frozen percentage choose.
                if (icePellets > 0.0) {
                    weather = getString(R.string.ice_pellets);
                    weatherIcon = R.drawable.icon_snow;
                    conditionCode = 0;
                    toggleDrawableResource = R.drawable.icon_flake;
                } else if (freezingRain > 0.0) {
                    weather = getString(R.string.frain);
                    weatherIcon = R.drawable.icon_freezing_rain;
                    conditionCode = 1;
                    toggleDrawableResource = R.drawable.icon_flake;
                } else {
                    // 90 or more gives code 2, under 10 gives code 4, and values in between give
                    // code 3.
                    if (frozenPercent >= 90) {
                        weather = getString(R.string.snowfall);
                        weatherIcon = R.drawable.icon_snow;
                        conditionCode = 2;
                        toggleDrawableResource = R.drawable.icon_flake;
                    } else if (!(frozenPercent >= 10)) {
                        weather = getString(R.string.rain);
                        weatherIcon = R.drawable.icon_rain;
                        conditionCode = 4;
                    } else {
                        weather = getString(R.string.frain);
                        weatherIcon = R.drawable.icon_freezing_rain;
                        conditionCode = 3;
                        toggleDrawableResource = R.drawable.icon_flake;
                    }
                }
                if (SettingsStore.getPrecipitationConversion(context) == 1) {
                    precipitation = String.format(Locale.getDefault(), "%.3f%s",
                            SettingsStore.getPrecipitationValue(context, totalRate * 3600),
                            SettingsStore.getPrecipitationUnit(context));
                } else {
                    precipitation = String.format(Locale.getDefault(), "%.1f%s",
                            SettingsStore.getPrecipitationValue(context, totalRate * 3600),
                            SettingsStore.getPrecipitationUnit(context));
                }
                // Read again only when no upcoming precipitation is found. There it decides
                // whether alert row A shows the current amount; the dry branch always leaves it
                // GONE.
                precipVisibility = View.VISIBLE;
            }
            // The large and extra-large size classes get the other icon dimension.
            int sizeClass = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int iconSize;
            if (sizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE || sizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                iconSize = R.dimen.weather_icon_size_large;
            } else {
                iconSize = R.dimen.weather_icon_size_small;
            }

            Bitmap bitmap;
            try {
                // Dry skies at 60% cloud or less use createMixedIcon for the thunder badge;
                // overcast, mostly cloudy or wet conditions use createOverlayIcon. In both, a
                // lifted index above -2 gives the plain icon, above -6 the badge in the second
                // special colour, and -6 or lower the first; -4 picks the second.
                if (!(cloudValue > 60.0) && !(convectiveRate >= 0.05) && !(prate * 3600.0F >= 0.05)) {
                    if (liftedIndex > -2) {
                        bitmap = SettingsStore.createTintedIcon(context, weatherIcon, 0, iconSize);
                    } else if (liftedIndex > -6) {
                        bitmap = SettingsStore.createMixedIcon(context, weatherIcon,
                                0, R.drawable.icon_thunder_badge, R.color.color_special_icon2, iconSize);
                    } else {
                        bitmap = SettingsStore.createMixedIcon(context, weatherIcon,
                                0, R.drawable.icon_thunder_badge, R.color.color_special_icon1, iconSize);
                    }
                } else if (liftedIndex > -2) {
                    bitmap = SettingsStore.createTintedIcon(context, weatherIcon, 0, iconSize);
                } else if (liftedIndex > -6) {
                    bitmap = SettingsStore.createOverlayIcon(context, weatherIcon,
                            0, R.drawable.icon_thunder_badge, R.color.color_special_icon2, iconSize);
                } else {
                    bitmap = SettingsStore.createOverlayIcon(context, weatherIcon,
                            0, R.drawable.icon_thunder_badge, R.color.color_special_icon1, iconSize);
                }
                float tempMinValue = l.getLatestPoint("TMIN,2m").value;
                // The lower of the current and minimum temperature is compared with the dew point.
                float minTemp = Math.min(l.getLatestPoint("TMP,2m").value, tempMinValue);
                float dewValue = l.getLatestPoint("DPT,2m").value;
                float humidityValue = l.getLatestPoint("RH,2m").value;
                // && binds tighter than ||, so visibility under 300 alone adds the fog badge;
                // otherwise calm wind, high humidity and a temperature near the dew point are all
                // needed. Wind 1.0, humidity 96, minimum 10.2 and dew point 9.0 qualify, since
                // 10.2 <= 10.5.
                float visibilityValue = l.getLatestPoint("VIS,s").value;
                // fog: calm, saturated air near the dew point, or low visibility
                if (windSpeed < 2.5 && humidityValue > 94.0F && minTemp <= dewValue + 1.5 || visibilityValue < 300.0F) {
                    bitmap = SettingsStore.overlayBadge(context, bitmap, 0, R.drawable.icon_fog, 0, iconSize);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1128");
                // On any failure the plain tinted icon is used, with no thunder or fog badge.
                bitmap = SettingsStore.createTintedIcon(context, weatherIcon, 0, iconSize);
            }

            int backgroundIcon;
            // conditionCode below 6 covers all precipitation codes plus overcast (5). With a lifted
            // index under -2 these get the day or night background of this first branch instead of
            // the per-code one.
            if (liftedIndex < -2 && conditionCode < 6) {
                backgroundIcon = isDay ? R.drawable.bg_day_thunder : R.drawable.bg_night_thunder;
            } else {
                // Codes 1 and 3 share the freezing-rain background; 9 and any other code fall
                // through to clear.
                if (isDay) {
                    if (conditionCode == 0) {
                        backgroundIcon = R.drawable.bg_day_ice_pellets;
                    } else if (conditionCode == 1) {
                        backgroundIcon = R.drawable.bg_day_freezing_rain;
                    } else if (conditionCode == 2) {
                        backgroundIcon = R.drawable.bg_day_snow;
                    } else if (conditionCode == 3) {
                        backgroundIcon = R.drawable.bg_day_freezing_rain;
                    } else if (conditionCode == 4) {
                        backgroundIcon = R.drawable.bg_day_rain;
                    } else if (conditionCode == 5) {
                        backgroundIcon = R.drawable.bg_day_overcast;
                    } else if (conditionCode == 6) {
                        backgroundIcon = R.drawable.bg_day_mostly_cloudy;
                    } else if (conditionCode == 7) {
                        backgroundIcon = R.drawable.bg_day_cloudy;
                    } else if (conditionCode == 8) {
                        backgroundIcon = R.drawable.bg_day_few_clouds;
                    } else {
                        backgroundIcon = R.drawable.bg_day_clear;
                    }
                } else {
                    if (conditionCode == 0) {
                        backgroundIcon = R.drawable.bg_night_ice_pellets;
                    } else if (conditionCode == 1) {
                        backgroundIcon = R.drawable.bg_night_freezing_rain;
                    } else if (conditionCode == 2) {
                        backgroundIcon = R.drawable.bg_night_snow;
                    } else if (conditionCode == 3) {
                        backgroundIcon = R.drawable.bg_night_freezing_rain;
                    } else if (conditionCode == 4) {
                        backgroundIcon = R.drawable.bg_night_rain;
                    } else if (conditionCode == 5) {
                        backgroundIcon = R.drawable.bg_night_overcast;
                    } else if (conditionCode == 6) {
                        backgroundIcon = R.drawable.bg_night_mostly_cloudy;
                    } else if (conditionCode == 7) {
                        backgroundIcon = R.drawable.bg_night_cloudy;
                    } else if (conditionCode == 8) {
                        backgroundIcon = R.drawable.bg_night_few_clouds;
                    } else {
                        backgroundIcon = R.drawable.bg_night_clear;
                    }
                }
            }

            // find when precipitation is expected to start within the next day
            long precipStart;
            int upcomingCode;
            // The look-ahead runs only while it is dry now, by the same thresholds as the dry
            // branch; otherwise no upcoming event is reported.
            if (convectiveRate < 0.05 && prate * 3600.0F < 0.05) {
                // now is time plus the offset from secondsToDayEnd, and to starts one day beyond
                // it. precipStart starts at to, which stands for none found.
                long offset = TimeFormatter.secondsToDayEnd(time, timeZoneId);
                long now = time + offset;
                long to = now + 24 * 60 * 60;
                precipStart = to;
                // Convective points at or above the threshold pull precipStart back to the
                // earliest such timestamp. The scan stops after the first point more than five
                // minutes past now, with that point included.
                Iterator points = l.getPointsFor("CPRAT,s").iterator();

                while (points.hasNext()) {
                    ForecastPoint point = (ForecastPoint) points.next();
                    // at least 0.05 per hour
                    if (point.value >= 1.388888888888889e-05) {
                        if (point.timestamp < precipStart) {
                            precipStart = point.timestamp;
                        }
                    }
                    if (point.timestamp > now + 5 * 60) {
                        break;
                    }
                }
                // Large-scale points do the same to to instead of precipStart, so to becomes the
                // earliest large-scale start.
                points = l.getPointsFor("PRATE,s").iterator();

                while (points.hasNext()) {
                    ForecastPoint point = (ForecastPoint) points.next();
                    if (point.value >= 1.388888888888889e-05) {
                        if (point.timestamp < to) {
                            to = point.timestamp;
                        }
                    }
                    if (point.timestamp > now + 5 * 60) {
                        break;
                    }
                }
                // A convective start not after time, or not before the large-scale start, is
                // replaced by the large-scale start, so precipStart is the earlier future start of
                // the two kinds.
                if (precipStart <= time || precipStart >= to) {
                    precipStart = to;
                }
                // Only a start after time and less than offset seconds away counts. With offset
                // 21600, a convective point at time + 7200 and no large-scale points, 7200 <
                // 21600, so the type at that moment is looked up. With nothing found, precipStart
                // - time is offset + 86400 and upcomingCode is -1.
                if (precipStart <= time || offset <= precipStart - time) {
                    upcomingCode = -1;
                    precipStart = 0;
                } else {
                    // The type comes from the points nearest the start, with wider limits than the
                    // current-condition check: 80 or more is snow and 20 to under 80 freezing
                    // rain. So 85 gives code 2 here but freezing rain in the current check.
                    float frozenPercentAtStart = l.getPointNear("CPOFP,s", precipStart).value;
                    if (l.getPointNear("CICEP,s", precipStart).value > 0.0) {
                        upcomingCode = 0;
                    } else if (l.getPointNear("CFRZR,s", precipStart).value > 0.0) {
                        upcomingCode = 1;
                    } else if (frozenPercentAtStart >= 80.0) {
                        upcomingCode = 2;
                    } else if (frozenPercentAtStart >= 20.0) {
                        upcomingCode = 3;
                    } else {
                        upcomingCode = 4;
                    }
                }
            } else {
                upcomingCode = -1;
                precipStart = 0;
            }

            String precipFirst;
            String precipSecond;
            String precipThird;
            int alertVisibilityC;
            int alertVisibilityB;
            int alertVisibilityA;
            int sunHint;
            // Each upcoming code fills different alert rows, each with the start time: 0 row C
            // only, 2 row B only, 1 and 3 rows A and B plus the sun hint, and 4 row A plus the sun
            // hint. The current-precipitation text used for 0 and 2 is empty here, because the
            // look-ahead runs only in the dry branch.
            if (upcomingCode >= 0 && precipStart > 0) {
                if (upcomingCode == 0) {
                    precipThird = TimeFormatter.formatDateRange(context, precipStart, timeZoneId);
                    precipFirst = precipitation;
                    precipSecond = "";
                    alertVisibilityC = View.VISIBLE;
                    alertVisibilityB = View.GONE;
                    alertVisibilityA = View.GONE;
                    sunHint = View.GONE;
                } else if (upcomingCode == 2) {
                    precipSecond = TimeFormatter.formatDateRange(context, precipStart, timeZoneId);
                    precipFirst = precipitation;
                    precipThird = "";
                    alertVisibilityC = View.GONE;
                    alertVisibilityB = View.VISIBLE;
                    alertVisibilityA = View.GONE;
                    sunHint = View.GONE;
                } else if (upcomingCode == 1 || upcomingCode == 3) {
                    precipSecond = TimeFormatter.formatDateRange(context, precipStart, timeZoneId);
                    precipFirst = TimeFormatter.formatDateRange(context, precipStart, timeZoneId);
                    precipThird = "";
                    alertVisibilityC = View.GONE;
                    alertVisibilityB = View.VISIBLE;
                    alertVisibilityA = View.VISIBLE;
                    sunHint = View.VISIBLE;
                } else {
                    precipFirst = TimeFormatter.formatDateRange(context, precipStart, timeZoneId);
                    precipSecond = "";
                    precipThird = "";
                    alertVisibilityC = View.GONE;
                    alertVisibilityB = View.GONE;
                    alertVisibilityA = View.VISIBLE;
                    sunHint = View.VISIBLE;
                }
            } else {
                // With nothing upcoming, row A shows the current amount while it is wet and stays
                // hidden when dry.
                precipFirst = precipitation;
                alertVisibilityA = precipVisibility;
                precipSecond = "";
                precipThird = "";
                alertVisibilityC = View.GONE;
                alertVisibilityB = View.GONE;
                sunHint = View.GONE;
            }

            final String precipitationUnit = SettingsStore.getPrecipitationUnit(context);
            final String pressureUnit = SettingsStore.getPressUnit(context);
            // changed is false only when lastUpdateTime is nonzero and equals the pressure
            // timestamp. After any reset to 0, or when new data arrives, both adapters are rebuilt
            // here on the worker and attached later.
            final boolean changed = !(lastUpdateTime == pressurePoint.timestamp && lastUpdateTime != 0);
            if (changed) {
                hourlyAdapter = new HourlyForecastAdapter(context,
                        this, l, 0L);
                dailyAdapter = new ForecastAdapter(context,
                        this, l);
                // The timestamp is kept only when both new adapters have items, so an empty build
                // is tried again on the next draw.
                if (hourlyAdapter.getItemCount() > 0 && dailyAdapter.getItemCount() > 0) {
                    lastUpdateTime = pressurePoint.timestamp;
                }
            }
            String uvIndex = String.format(Locale.getDefault(), "%s: %d",
                    context.getResources().getString(R.string.uv_index),
                    Math.round(l.getLatestPoint("DUVB,s").value));

            // The sun window and its progress are taken at time plus 24 hours, not at time itself.
            long tomorrow = time + 24 * 60 * 60;
            // Index 0 is the start and index 1 the end, in the same seconds as time; both are also
            // shown as sunrise and sunset.
            long[] sunWindow = SettingsStore.getSunWindow(l, tomorrow);
            final Bitmap summaryBitmap = bitmap;
            float progressValue;
            // The sun progress is clamped to just above 0 and just below 1, never exactly either.
            // It becomes sunArcProgress, and updateArcs only moves the sun arc while progress/45
            // is positive. Example: with a window from 06:00 to 18:00 and the reference time at
            // 12:00, this gives 0.5.
            if (tomorrow < sunWindow[0]) {
                progressValue = 0.00001f;
            } else if (tomorrow > sunWindow[1]) {
                progressValue = 0.999999f;
            } else {
                progressValue = (float) (1d * (tomorrow - sunWindow[0]) / (sunWindow[1] - sunWindow[0]));
            }
            sunArcProgress = progressValue;
            String sunrise = TimeFormatter.formatDateRange(context, sunWindow[0], timeZoneId);
            String sunset = TimeFormatter.formatDateRange(context, sunWindow[1], timeZoneId);
            long[] moon = new long[2];
            double longitude = l.getLongitudeE6() / 1E06;
            // Default moon window: the UTC day that holds time, moved back by 240 seconds per
            // degree of longitude (3600 / 15). At 30° east it starts 7200 s before midnight UTC
            // and ends one day later.
            moon[0] = (long) Math.floor(time / 86400.0) * 86400L - (long) (longitude * 3600.0 / 15.0);
            moon[1] = moon[0] + 86400L;
            String moonrise = getString(R.string.moon_time_none);
            String moonset = getString(R.string.moon_time_none);
            // Each rise event moves the window start and the rise text, and each set event that is
            // not a transit moves the end and the set text; the assignment inside the call stores
            // the time as well. Later events overwrite earlier ones, and with no events both texts
            // stay moon_time_none.
            Iterator events = TimeFormatter.findRiseSetEvents(time, l.getLongitudeE6() / 1E06, l.getLatitudeE6() / 1E06).iterator();

            while (events.hasNext()) {
                TimeFormatter.CrossingEvent ev = (TimeFormatter.CrossingEvent) events.next();
                if (ev.isRising) {
                    moonrise = TimeFormatter.formatDateRange(context, moon[0] = ev.time, timeZoneId);
                } else if (!ev.isTransit) {
                    moonset = TimeFormatter.formatDateRange(context, moon[1] = ev.time, timeZoneId);
                }
            }
            // When the end comes before the start, set events from tomorrow's list replace the end
            // and the set text.
            if (moon[1] < moon[0]) {
                events = TimeFormatter.findRiseSetEvents(tomorrow, l.getLongitudeE6() / 1E06, l.getLatitudeE6() / 1E06).iterator();

                while (events.hasNext()) {
                    TimeFormatter.CrossingEvent ev = (TimeFormatter.CrossingEvent) events.next();
                    if (!ev.isRising && !ev.isTransit) {
                        moonset = TimeFormatter.formatDateRange(context, moon[1] = ev.time, timeZoneId);
                    }
                }
            }
            float moonProgress;
            // Unlike the sun progress, this one is clamped to exactly 0 or 1. A value of 0 makes
            // speedB zero, so updateArcs leaves the moon arc unchanged.
            if (time < moon[0]) {
                moonProgress = 0f;
            } else if (moon[1] < time) {
                moonProgress = 1f;
            } else {
                moonProgress = (float) (1d * (time - moon[0]) / (moon[1] - moon[0]));
            }
            double lunarPhase = TimeFormatter.moonIllumination(time);
            // Illumination fraction as a whole percentage: 0.634 gives 63%.
            String moonPhase = String.format(Locale.getDefault(), "%.0f%%", lunarPhase * 100);
            String moonDuration = TimeFormatter.moonPhaseName(context, time, TimeFormatter.computeTransitions(time, 8));
            moonArcProgress = moonProgress;
            float vis = l.getLatestPoint("VIS,s").value;
            String visibility = String.format(Locale.getDefault(), "%d%s",
                    Math.round(SettingsStore.getVisibilityValueAdaptive(context, vis)),
                    SettingsStore.getVisibilityUnit(context, vis));
            // Final copies so the lambdas below can capture values that were assigned in branches.
            final String condition = weather;
            final int toggleDrawable = toggleDrawableResource;
            final String moonriseText = moonrise;
            final String moonsetText = moonset;
            // weatherData is set to l in a posted step rather than on this worker. The steps that
            // follow each get their own pause runnable of 0 to 300 ms: texts first, adapters and
            // reveal at 50 ms, details and arcs at 100 ms, clock at 150 ms, icon at 250 ms and
            // refreshAdapters at 300 ms.
            AppUtils.runBackgroundThenUiForContext(context, null, () -> setWeatherData(l));
            AppUtils.runBackgroundThenUiForContext(context, null, () -> bindCurrentWeather(dateShort, locName, dateLong, temp, tempMax, tempMin, appTemp, pres, hum, wind, windDegree, windUnit, gust, windDir));
            AppUtils.runBackgroundThenUiForContext(context, null, () -> bindDailySummary(summaryBitmap, condition, cloudCover, precipFirst, precipSecond, precipThird));
            AppUtils.runBackgroundThenUiForContext(context, null, () -> bindAlerts(alertVisibilityC, alertVisibilityB, alertVisibilityA, sunHint, context, toggleDrawable, tempUnit, precipitationUnit, pressureUnit));
            // The new adapters are attached only when this draw rebuilt them and they have items.
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseFiftyMs(), () -> applyHourlyAdapter(changed));
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseFiftyMs(), () -> applyDailyAdapter(changed));
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseHundredMs(), () -> bindDetails(uvIndex, sunrise, sunset, moonriseText, moonsetText, moonDuration, moonPhase, visibility, precipAmount, dew, hum));
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseHundredMs(), () -> startArcAnimation(true, context));
            // updateWindCache drops the cached spin value when the speed changed, so startRotation
            // restarts the spin only then.
            AppUtils.runBackgroundThenUiForContext(context, () -> updateWindCache(), () -> startRotation());
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseOneFifty(), () -> startClockThread(context));
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseFiftyMs(), () -> hideNavigation());
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseQuarter(), () -> updateWeatherIcon(context, isDay, true, backgroundIcon));
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseShort(), () -> refreshAdapters(context, l));
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1647");
            AppUtils.runBackgroundThenUiForContext(context, () -> pauseTenSeconds(), () -> loadFallbackWeather(context));
        }
    }

    /**
     * Receives the grant map from permissionLauncher. Either fine or coarse location is enough to
     * ask for a position; with neither, the session is stopped. A missing key counts as not
     * granted.
     */
    private void onPermissionResult(Map result) {
        try {
            Boolean fineLocationGranted = (Boolean) result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, Boolean.FALSE);
            Boolean coarseLocationGranted = (Boolean) result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, Boolean.FALSE);
            if (fineLocationGranted != null && fineLocationGranted) {
                Log.e("ForecastCodeMF", "GPS && GSM");
                startLocationUpdates();
            } else if (coarseLocationGranted != null && coarseLocationGranted) {
                Log.e("ForecastCodeMF", "GMS");
                startLocationUpdates();
            } else {
                Log.e("ForecastCodeMF", "no location permitted");
                stopLocationService();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "890");
        }
    }

    private void setWeatherData(ForecastLocation weatherData) {
        this.weatherData = weatherData;
    }

    private void hideSpinner() {
        locationButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Posted from refreshView, so it may run after the fragment has left. The isAdded check keeps
     * it from using the view fields that onDetach nulls. Pressure and wind each go to two views,
     * and both arrows get the same rotation.
     */
    private void bindCurrentWeather(String date, String loc, String dateLong, String temp, String tempMax, String tempMin, String apparentTemp, String press, String hum, String wind, float windDegrees, String windUnit, String windGusts, String windDir) {
        if (!isAdded()) return;
        dateText.setText(date);
        locationNameText.setText(loc);
        dateLongText.setText(dateLong);
        tempText.setText(temp);
        tempMaxText.setText(tempMax);
        tempMinText.setText(tempMin);
        apparentTempText.setText(apparentTemp);
        pressureText.setText(press);
        pressureTextAlt.setText(press);
        humidityText.setText(hum);
        windText.setText(wind);
        windDirectionIconA.setRotation(windDegrees);
        windTextAlt.setText(wind);
        windUnitText.setText(windUnit);
        windDirectionIconB.setRotation(windDegrees);
        gustText.setText(windGusts);
        windDirText.setText(windDir);
    }

    /**
     * Wakes every five seconds while locationRequesting is true. Once the fragment is no longer
     * added, it removes the session listener, clears locationActive and stops; on a normal exit it
     * sets locationRequesting false. A cleared reference throws inside the try and is only logged.
     */
    private static void pollLocationUpdates(WeakReference reference, LocationManager manager) {
        try {
            WeatherFragment f = (WeatherFragment) reference.get();
            while (f.locationRequesting) {
                if (!f.isAdded()) {
                    manager.removeUpdates(f.locationListener);
                    f.locationActive = false;
                    break;
                }
                SystemClock.sleep(5000L);
            }
            f.locationRequesting = false;
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1728");
        }
    }

    /**
     * An empty name is saved as -. A null name throws at isEmpty and is only logged, so nothing is
     * saved and onRefresh is not called.
     */
    private void handleCityName(String city) {
        try {
            if (!city.isEmpty()) {
                scheduleLocationName(pendingData, city);
            } else {
                scheduleLocationName(pendingData, "-");
            }
            onRefresh();
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1664");
        }
    }

    /**
     * Handles each position from either provider path. It needs an activity, a position and a
     * LocationManager. Once detached, or with auto-location off, it ends the session, but it still
     * processes this position below.
     */
    private void handleLocation(Location l, LocationListener ls) {
        Activity activity = getActivity();
        Context context = getContext();
        if (activity == null) {
            return;
        }
        if (l == null) {
            return;
        }
        LocationManager locationManager = (LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            if (!isAdded() || !SettingsStore.isAutoLocation(activity)) {
                locationManager.removeUpdates(ls);
                AppUtils.runBackgroundThenUiForContext(context, null, () -> this.hideSpinner());
                locationActive = false;
            }
            double lat = l.getLatitude();
            double lon = l.getLongitude();
            Log.d("ForecastCodeMF", "New Location: " + lat + "; " + lon);
            ForecastLocation update = new ForecastLocation();
            // The update carries the shown location's database id together with the new
            // coordinates.
            update.setDatabaseId(weatherData.getDatabaseId());
            // Coordinates are stored as integer millionths, truncated toward zero: 52.5200089
            // becomes 52520008.
            update.setLatitudeE6((int) (lat * 1E6));
            update.setLongitudeE6((int) (1E6 * lon));
            // Compares against the shown coordinates and only starts a name lookup after a move of
            // more than 500 m.
            checkLocationDistance(update, lat, lon);
            // Kept so later removals target this listener; from now on the location icon starts a
            // new session when clicked.
            locationListener = ls;
            locationButton.setOnClickListener(this);
            if (!locationRequesting) {
                WeakReference r = new WeakReference<>(this);
                new Thread(() -> pollLocationUpdates(r, locationManager)).start();
            }
            // With locationRetries starting at 2, the second position ends the session. The
            // counter is static, so any other instance shares it.
            locationRetries--;
            if (locationRetries == 0) {
                stopLocationService();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "745");
            try {
                locationManager.removeUpdates(ls);
                locationButton.setVisibility(View.INVISIBLE);
            } catch (Exception ez) {
                AppUtils.logError(ez, "ForecastCodeMF", "750");
            }

        }
    }

    private void showLocationName(Context context, String city) {
        try {
            AppUtils.runBackgroundThenUiForContext(context, null, () -> handleCityName(city));
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF1866");
        }
    }

    /**
     * Called after a download error. Older raw data is parsed and shown instead; without any, only
     * a no-connection message appears and the loading view is left as it was.
     */
    private void handleError(int errorCode, ForecastLocation l) {
        try {
            if (getActivity() != null && isAdded()) {
                Log.e("ForecastCodeMF", "onError " + errorCode);
                hideRefreshing();
                String prevData = l.getRawData();
                if (prevData != null && !prevData.isEmpty()) {
                    loadingView.setVisibility(View.INVISIBLE);
                    l.loadAsync(new DataCallback(this));
                } else {
                    getViewController().showMessage(getString(R.string.no_connection));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1801");
        }
    }

    /**
     * Saves only under auto-location. A null or empty name becomes the bracketed unknown-location
     * text, and after saving, loadStructure loads the data for this location.
     */
    private void saveLocationName(Context context, String city, ForecastLocation location) {
        if (context == null) {
            return;
        }
        try {
            if (!SettingsStore.isAutoLocation(context)) {
                return;
            }
            if (city == null || city.isEmpty()) {
                city = String.format(Locale.getDefault(), "[%s]",
                        getString(R.string.location_unknown));
            }
            location.setName(city);
            location.save(context);
            loadStructure(context, location);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF1836");
        }
    }

    /**
     * b is the flag the download service reported through StructureCallback.onLoaded. True goes on
     * to parse. False hides the loading view, stops the spinner and starts a location check
     * instead. The progress text is cleared in both cases.
     */
    private void handleFinished(boolean b, ForecastLocation l) {
        try {
            if (b) {
                l.loadAsync(new DataCallback(this));
            } else {
                loadingView.setVisibility(View.INVISIBLE);
                hideRefreshing();
                startLocationCheck(getContext());
            }
            if (progressText != null) {
                progressText.setText("");
            }
            Log.d("ForecastCodeMF", "" + l);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1793");
        }
    }

    /**
     * The fused provider's single result goes through a new LocationUpdater, the same route
     * LocationManager updates take. A null result, which getCurrentLocation can return, reaches
     * handleLocation and is dropped there.
     */
    private void onCurrentLocation(Location location) {
        Log.d("ForecastCodeMF", "getCurrentLocation " + location);
        (locationListener = new LocationUpdater(this)).onLocationChanged(location);
    }

    /**
     * Only a download of missing data shows the number, not a download of obsolete data, and only
     * for 1 to 99; 0, 100 or an obsolete-data download clears the text. p = 42 shows 42.
     */
    private void handleProgress(boolean isRefresh, int p) {
        try {
            if (!isRefresh && p < 100 && p > 0) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (progressText != null) {
                    progressText.setText(String.format(Locale.getDefault(),
                            "%d", p));
                    progressText.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressText != null) {
                    progressText.setText("");
                }
            }
            Log.e("ForecastCodeMF", "onProgress " + p);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1780");
        }
    }

    private static void pauseOneSecond() {
        SystemClock.sleep(1000L);
    }

    /**
     * Reached one second after a parse timeout: shows the loading view and stops the spinner.
     */
    private void handleStructureError() {
        try {
            Log.e("ForecastCodeMF", "Loading structure onError!");
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            hideRefreshing();
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1879");
        }
    }

    /**
     * Runnable target for handleLoadedStructure, like the two helpers that follow.
     */
    private void loadStructureData(ForecastLocation l) {
        refreshStructure(l);
    }

    private static void saveStructure(ForecastLocation l, Context context) {
        l.save(context);
    }

    private void startLocationFallback(Context context) {
        startLocationCheck(context);
    }

    /**
     * The parsed location becomes weatherData at once. The loading view stays up until
     * hideNavigation in refreshView's chain hides it. Three posted steps then draw it, save it and
     * check the device location.
     */
    private void handleLoadedStructure(ForecastLocation l, Context context) {
        try {
            Log.e("ForecastCodeMF", "onLoaded structure");
            this.weatherData = l;
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.VISIBLE);
            }
            hideRefreshing();
            AppUtils.runBackgroundThenUiForContext(context, null, () -> loadStructureData(l));
            AppUtils.runBackgroundThenUiForContext(context, null, () -> saveStructure(l, context));
            AppUtils.runBackgroundThenUiForContext(context, null, () -> startLocationFallback(context));
        } catch (Exception ex) {
            AppUtils.logError(ex, "ForecastCodeMF", "1871");
        }

    }

    /**
     * Needs an activity and an attached fragment. lastUpdateTime is reset first so refreshView
     * rebuilds both adapters from l, and then the drawer's location list is reloaded.
     */
    private void refreshStructure(ForecastLocation l) {
        try {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            Context context = getContext();
            ViewController vc = getViewController();
            if (activity != null && isAdded()) {
                Log.d("ForecastCodeMF", "refresh");
                if (context != null) {
                    try {
                        lastUpdateTime = 0;
                        startRefresh(context, l);
                    } catch (Exception e) {
                        AppUtils.logError(e, "ForecastCodeMF", "MF1021");
                    }
                }
                vc.reloadDrawerLocations();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "786");
        }
    }

    private void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /**
     * Nothing is drawn while the location has no parsed points. A missing or empty adapter resets
     * lastUpdateTime so refreshView rebuilds both. Every call starts a new worker thread.
     */
    private void startRefresh(Context context, ForecastLocation l) {
        if (l != null && isAdded()) {
            if (!l.hasParsedPoints()) {
                return;
            }
            HourlyForecastAdapter hourly = this.hourlyAdapter;
            ForecastAdapter daily;
            // daily is only read when hourly has items, because || short-circuits.
            if (hourly == null || hourly.getItemCount() <= 0 || (daily = dailyAdapter) == null || daily.getItemCount() <= 0) {
                lastUpdateTime = 0;
            }
            Runnable runnable = () -> refreshView(l, context);
            new Thread(runnable).start();
        }
    }

    /**
     * Runs after onResume. A shown id that is no longer stored is replaced by the first stored id.
     * With no ids at all, get(0) throws and the rest of the try is skipped, but loadStructure
     * still runs on the current data because it sits outside the try.
     */
    private void loadLocations(Context context) {
        try {
            ArrayList<Long> ids = ForecastLocation.loadIds(context);
            if (!ids.contains(weatherData.getDatabaseId())) {
                Long id = ids.get(0);
                weatherData.loadById(context, id);
            }
            // With fewer than two locations, previous and next do nothing, so the dividers are
            // hidden.
            if (ids.size() < 2) {
                dividerA.setVisibility(View.INVISIBLE);
                dividerB.setVisibility(View.INVISIBLE);
            } else {
                dividerA.setVisibility(View.VISIBLE);
                dividerB.setVisibility(View.VISIBLE);
            }
            // The availability answer arrives through the callback and is only used by later
            // checkLocationDistance calls.
            ServiceAvailability.checkAvailability(context, available -> setServiceAvailable(available));
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "448");
        }
        loadStructure(context, weatherData);
    }

    /**
     * The dialog is launched only when neither permission is held; holding either one goes
     * straight to startLocationUpdates.
     */
    private void requestLocationPermissions(Context c) {
        try {
            Log.d("ForecastCodeMF", "requestLocationPermissions");
            if (androidx.core.content.ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ForecastCodeMF", "Need permission request");
                permissionLauncher.launch(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                );
            } else {
                Log.d("ForecastCodeMF", "GPS || GSM");
                startLocationUpdates();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "912");
        }
    }

    private static void pauseThreeSeconds() {
        SystemClock.sleep(3000L);
    }

    /**
     * Passes callback[0], which calls this method again, as the end callback, so the slide repeats
     * as long as ViewAnimations invokes it.
     */
    private void runFirstAnimation(ViewAnimations.AnimationEndCallback[] callback) {
        ViewAnimations.fadeAndSlideView(detailsTextA, 50, null, callback[0]);
    }

    private void scheduleLocationName(final ForecastLocation l, final String city) {
        Context c = getContext();
        AppUtils.runBackgroundThenUiForContext(c, null,
                () -> saveLocationName(c, city, l));
    }

    /**
     * Same chaining as the first animation, with the opposite offset and callback[1].
     */
    private void runSecondAnimation(ViewAnimations.AnimationEndCallback[] callback) {
        ViewAnimations.fadeAndSlideView(detailsTextB, -50, null, callback[1]);
    }

    /**
     * true gives every card its background and hides every divider; false removes the backgrounds
     * (resource 0) and shows the dividers.
     */
    private void setNavigationVisible(boolean visible) {
        for (LinearLayout layout : windLayouts) {
            layout.setBackgroundResource((visible) ? R.drawable.wind_card_background : 0);
        }
        for (View divider : windDividers) {
            divider.setVisibility((visible) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The array lets each lambda refer to itself later, which a lambda cannot do through the local
     * it is being assigned to. Each chain is started once here and then continues through its end
     * callback.
     */
    private void startAnimations() {
        try {
            ViewAnimations.AnimationEndCallback[] callback = new ViewAnimations.AnimationEndCallback[2];
            callback[0] = () -> runFirstAnimation(callback);
            callback[0].onComplete();
            callback[1] = () -> runSecondAnimation(callback);
            callback[1].onComplete();
            Log.d("ForecastCodeMF", "onViewCreated");
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "433");
        }
    }

    /**
     * Sends the receiver and lastLocation to the address service; the name comes back in
     * LocationResultReceiver. Nothing is sent while the fragment is being removed or has no
     * activity.
     */
    private void startAddressService() {
        try {
            Context context = getActivity();
            if (isRemoving() || context == null) {
                return;
            }
            Intent intent = new Intent(context, FetchAddressIntentServiceOld.class);
            intent.putExtra(
                    "com.quaveren.weather.pocketweatherfree.RECEIVER", resultReceiver);
            intent.putExtra(
                    "com.quaveren.weather.pocketweatherfree.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
            Log.e("ForecastCodeMF", "startIntentService()");
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF2290");
        }
    }

    /**
     * The three precipitation texts fill the alert rows whose visibility bindAlerts sets.
     */
    private void bindDailySummary(Bitmap conditionIcon, String condition,
                                  String cloudCover, String precipFirst,
                                  String precipSecond, String precipThird) {
        if (!isAdded()) return;
        summaryIcon.setImageBitmap(conditionIcon);
        conditionText.setText(condition);
        cloudText.setText(cloudCover);
        cloudTextAlt.setText(cloudCover);
        precipText.setText(precipFirst);
        precipTextB.setText(precipSecond);
        precipTextC.setText(precipThird);
    }

    /**
     * Play services path. The client is created once and reused. Without permission it goes back
     * to requestLocationPermissions, which then launches the dialog. The success listener is bound
     * to the activity, so it is dropped when that activity stops.
     */
    private void startLocationUpdates() {
        try {
            Log.d("ForecastCodeMF", "startLocation");
            Context context = getContext();
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (context == null || activity == null) {
                stopLocationService();
                return;
            }
            if (locationClient == null) {
                locationClient = LocationServices.getFusedLocationProviderClient(context);
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("ForecastCodeMF", "no location permission");
                requestLocationPermissions(context);
                return;
            }
            CancellationTokenSource cancellationSource = new CancellationTokenSource();
            locationClient.getCurrentLocation(100, cancellationSource.getToken())
                    .addOnSuccessListener(activity, location -> onCurrentLocation(location));
        } catch (Exception e) {
            // After an exception the client is rebuilt, so the next attempt starts with a new one.
            AppUtils.logError(e, "ForecastCodeMF", "862");
            Context context = getContext();
            if (context != null) {
                locationClient = LocationServices.getFusedLocationProviderClient(context);
            }
        }
    }

    /**
     * Besides the alert rows and unit labels, it swaps the detail icon to the drop or the flake
     * and clicks the reload button when there is one.
     */
    private void bindAlerts(int alertVisibilityC, int alertVisibilityB,
                            int alertVisibilityA, int sunHintVisibility,
                            Context context, int toggleIcon,
                            String tempUnit, String precipUnit,
                            String pressUnit) {
        if (!isAdded()) return;
        alertLayoutC.setVisibility(alertVisibilityC);
        alertLayoutB.setVisibility(alertVisibilityB);
        alertLayoutA.setVisibility(alertVisibilityA);
        sunHintText.setVisibility(sunHintVisibility);
        detailsIcon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), toggleIcon, null));
        if (reloadButton != null) {
            reloadButton.performClick();
        }
        tempUnitText.setText(tempUnit);
        precipUnitText.setText(precipUnit);
        pressureUnitText.setText(pressUnit);
    }

    /**
     * The legacy LocationManager path, used without Play services. It only runs for the first
     * stored location, with auto-location on and no request active. locationActive is set before
     * the manager and permission checks, so the manager returns leave it true until a stop call
     * clears it; the permission request clears it, so the check after the grant starts again.
     */
    private void startGpsLocation() {
        Log.d("ForecastCodeMF", "startLocationFromGPS");
        try {
            if (weatherData == null || !isAdded()) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            ArrayList<Long> ids = ForecastLocation.loadIds(context);
            if (weatherData.getDatabaseId() != ids.get(0)) {
                return;
            }
            if (!locationActive && SettingsStore.isAutoLocation(context)) {
                locationActive = true;
                locationRetries = 2;
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    return;
                }
                locationButton.setVisibility(View.VISIBLE);
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 31337);
                    } else {
                        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 31337);
                    }
                    locationActive = false;
                    return;

                }
                // One listener serves both providers, each asked for at most one update per 60 s
                // and per 1000 m. Each request has its own try, so a missing provider does not
                // keep the other from registering.
                LocationUpdater updater = (LocationUpdater) (locationListener = new LocationUpdater(this));
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L,
                            1000.0F, updater);
                } catch (Exception e) {
                    AppUtils.logError(e, "ForecastCodeMF", "721");
                }
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            60000L, 1000.0F, locationListener);
                } catch (Exception e) {
                    AppUtils.logError(e, "ForecastCodeMF", "726");
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "728");
        }
    }

    private static void pauseFiftyMs() {
        SystemClock.sleep(50L);
    }

    /**
     * Chooses the location path. With Play services it repeats the checks of startGpsLocation
     * (attached, first stored location, auto-location, no active session) before requesting
     * permissions. Without them, or when the check throws, it falls back to startGpsLocation.
     */
    private void startLocationCheck(Context context) {
        try {
            Log.d("ForecastCodeMF", "startLocationFromGPS2");
            if (isPlayServicesAvailable(getActivity())) {
                try {
                    if (weatherData == null || !isAdded()) {
                        return;
                    }
                    if (context == null) {
                        return;
                    }
                    ArrayList<Long> ids = ForecastLocation.loadIds(context);
                    if (weatherData.getDatabaseId() != ids.get(0)) {
                        return;
                    }
                    if (!locationActive && SettingsStore.isAutoLocation(context)) {
                        locationActive = true;
                        // Two positions per session, counted down in handleLocation.
                        locationRetries = 2;
                        locationButton.setVisibility(View.VISIBLE);
                        requestLocationPermissions(context);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "ForecastCodeMF", "830");
                }
            } else {
                startGpsLocation();
            }
        } catch (Exception e1) {
            AppUtils.logError(e1, "ForecastCodeMF", "904");
            startGpsLocation();
        }
    }

    /**
     * Attaches the adapter refreshView built, but only when it was rebuilt and has items.
     */
    private void applyHourlyAdapter(boolean apply) {
        if (apply && hourlyAdapter != null && hourlyAdapter.getItemCount() > 0) {
            hourlyList.setAdapter(hourlyAdapter);
        }
    }

    private void showRefreshing() {
        try {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "551");
        }
    }

    /**
     * Without a registered listener it returns before clearing the flags.
     */
    private void stopGpsLocation() {
        Log.d("ForecastCodeMF", "stopLocationFromGPS");
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            LocationManager locationManager = (LocationManager)
                    activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return;
            }
            if (locationListener == null) {
                return;
            }
            locationManager.removeUpdates(locationListener);
            locationRequesting = false;
            locationActive = false;
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "672");
        }
    }

    private void applyDailyAdapter(boolean apply) {
        if (apply && dailyAdapter != null && dailyAdapter.getItemCount() > 0) {
            dailyList.setAdapter(dailyAdapter);
        }
    }

    /**
     * Ends the session for the path in use. Under Play services it clears both flags; otherwise
     * stopGpsLocation removes the listener and clears them.
     */
    private void stopLocationService() {
        try {
            Log.d("ForecastCodeMF", "stopLocationFromGPS2");
            if (isPlayServicesAvailable(getActivity())) {
                try {
                    if (locationClient != null) locationClient.getLastLocation();
                    locationRequesting = false;
                    locationActive = false;
                } catch (Exception ex) {
                    AppUtils.logError(ex, "ForecastCodeMF", "820");
                }
            } else {
                stopGpsLocation();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "883");
            stopGpsLocation();
        }
    }

    private static void pauseHundredMs() {
        SystemClock.sleep(100L);
    }

    private void hideRefreshing() {
        try {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "545");
        }
    }

    private void bindDetails(String uvIndex, String sunrise, String sunset, String moonrise, String moonset, String moonDuration, String moonPhase, String visibility, String precipitation, String dew, String hum) {
        if (!isAdded()) return;
        uvIndexText.setText(uvIndex);
        sunriseText.setText(sunrise);
        sunsetText.setText(sunset);
        moonriseText.setText(moonrise);
        moonsetText.setText(moonset);
        moonDurationText.setText(moonDuration);
        moonPhaseText.setText(moonPhase);
        visibilityText.setText(visibility);
        precipAmountText.setText(precipitation);
        dewPointText.setText(dew);
        humidityTextAlt.setText(hum);
    }

    /**
     * Wraps around the stored order: with ids [4, 7, 9] and 9 shown, index 3 wraps to 0 and shows
     * 4. A shown id missing from the list gives -1 + 1 = 0, the first.
     */
    private void showNextLocation() {
        try {
            ArrayList<Long> i = ForecastLocation.loadIds(getContext());
            if (i.size() < 2) {
                return;
            }
            long idx = i.indexOf(weatherData.getDatabaseId()) + 1;
            if (idx >= i.size()) {
                idx = 0;
            }
            getViewController().showForecast(false, true, i.get((int) idx), true);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "406");
        }
    }

    /**
     * Wraps the other way: with 4 shown, index -1 becomes the last position, 9. A missing id gives
     * -2, which also becomes the last.
     */
    private void showPreviousLocation() {
        try {
            ArrayList<Long> i = ForecastLocation.loadIds(getContext());
            if (i.size() < 2) {
                return;
            }
            long idx = i.indexOf(weatherData.getDatabaseId()) - 1;
            if (idx < 0) {
                idx = (long) i.size() - 1;
            }
            getViewController().showForecast(false, true, i.get((int) idx), false);
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "417");
        }
    }

    private static void pauseConditional(boolean fast) {
        SystemClock.sleep(fast ? 50 : 100);
    }

    /**
     * A zero speed skips that arc, so a zero progress leaves it at its last distance.
     */
    private void updateArcs(float speedA, float distanceA, float speedB, float distanceB) {
        if (speedA > 0 && sunArc != null) {
            sunArc.setDistance(distanceA);
        }
        if (speedB > 0 && moonArc != null) {
            moonArc.setDistance(distanceB);
        }
    }

    /**
     * Reads both progress values once. Dividing by 45 gives a step, and count times step reaches
     * the full progress at count 45; progress 0.5 steps by about 0.0111 and ends at 0.5. After the
     * last step it waits ten seconds and starts again from 0, so a progress written later by
     * refreshView only takes effect in a new thread.
     */
    private void runArcAnimation(boolean fast, Context context) {
        Thread thread = arcThread;
        try {
            final float speedA = sunArcProgress / 45, speedB = moonArcProgress / 45;
            float count = 0f;
            // interrupt from onDestroyView does not wake SystemClock.sleep, so this field check is
            // what ends the loop.
            while (isAdded() && arcThread != null && thread == arcThread) {
                SystemClock.sleep(fast ? 50 : 100);
                float distanceA = count * speedA;
                float distanceB = count * speedB;
                AppUtils.runBackgroundThenUiForContext(context, () -> pauseConditional(fast),
                        () -> this.updateArcs(speedA, distanceA, speedB, distanceB));

                // count only takes whole values, so the float comparison with 45 is exact.
                if (count == 45f) {
                    SystemClock.sleep(10 * 1000);
                    // A new or cleared arcThread during the ten-second wait ends this loop.
                    if (thread != arcThread) {
                        return;
                    }
                    count = 0f;
                } else {
                    count += 1f;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "1663");
        }
    }

    /**
     * Only one arc thread is started while the field is set. Clearing the field in onPause or
     * onDestroyView ends the loop.
     */
    private void startArcAnimation(boolean fast, Context context) {
        if (arcThread == null) {
            arcThread = new Thread(() -> runArcAnimation(fast, context));
            try {
                arcThread.start();
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1669");
            }
        }
    }

    /**
     * Compares the cached value with the spin value of the current speed. Wind 5 gives 7200, so a
     * cache of 7200 is kept and any other value is dropped.
     */
    private void updateWindCache() {
        if (rotationAngles != null) {
            double speed = 36000.0 / this.windSpeed;
            if (rotationAngles[0] != speed) {
                rotationAngles = null;
            }
        }
    }

    /**
     * Restarts the spin at each end until rotationAngles is cleared or the fragment is detached.
     */
    private void runRotationOne(ViewAnimations.AnimationEndCallback[] callback) {
        if (isAdded() && rotationAngles != null) {
            ViewAnimations.spinView(rotationViewA, rotationAngles, callback[0]);
        }
    }

    private void runRotationTwo(ViewAnimations.AnimationEndCallback[] callback) {
        if (isAdded() && rotationAngles != null) {
            ViewAnimations.spinView(rotationViewB, rotationAngles, callback[1]);
        }
    }

    /**
     * Runs only when no cached value exists. Any running view animation is cancelled first, so the
     * new spin replaces the old one; wind 10 gives 3600.
     */
    private void startRotation() {
        if (!isAdded()) return;
        if (rotationAngles == null) {
            rotationAngles = new double[1];
            rotationAngles[0] = 36000.0 / windSpeed;
            rotationViewA.animate().cancel();
            rotationViewB.animate().cancel();
            ViewAnimations.AnimationEndCallback[] callback = new ViewAnimations.AnimationEndCallback[2];
            callback[0] = () -> runRotationOne(callback);
            callback[0].onComplete();
            callback[1] = () -> runRotationTwo(callback);
            callback[1].onComplete();
        }
    }

    private static void pauseOneFifty() {
        SystemClock.sleep(150L);
    }

    private void refreshIfAttached(Context context) {
        if (isAdded()) {
            startRefresh(context, weatherData);
        }
    }

    /**
     * Redraws once per minute, just after the minute changes. At 12:00:57.000 the next minute is
     * 3000 ms away, which is raised to the 5000 ms floor, so it wakes at 12:01:02 and then waits
     * 58 s. The loop ends when clockThread is cleared or replaced, checked before each wait, or
     * once the fragment is detached.
     */
    private void runClockLoop(Context context) {
        try {
            Thread clockThread = this.clockThread;
            while (isAdded()) {
                if (this.clockThread == null || clockThread != this.clockThread) {
                    return;
                }
                long delay =
                        (System.currentTimeMillis() / (60 * 1000) + 1) * (60 * 1000) - System.currentTimeMillis();
                if (delay < 5000) {
                    delay = 5000;
                }
                SystemClock.sleep(delay);
                AppUtils.runBackgroundThenUiForContext(context, null, () -> refreshIfAttached(context));
            }
        } catch (Exception e) {
            Log.e("ForecastCodeMF", "MF1357 " + e.getMessage());
        }
    }

    private void startClockThread(Context context) {
        if (clockThread == null) {
            clockThread = new Thread(() -> runClockLoop(context));
            try {
                clockThread.start();
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "MF1731");
            }
        }
    }

    /**
     * Reveals the content and hides the loading view; guarded because it runs after a delay.
     */
    private void hideNavigation() {
        if (!isAdded()) return;
        AppUtils.animateCircularReveal(revealView, true);
        loadingView.setVisibility(View.INVISIBLE);
    }

    private static void pauseQuarter() {
        SystemClock.sleep(250L);
    }

    private static void pauseShort() {
        SystemClock.sleep(300L);
    }

    private static void pauseTenSeconds() {
        SystemClock.sleep(10000L);
    }

    /**
     * Never returns null; a missing location is replaced by an empty one.
     */
    public ForecastLocation getWeatherForecast() {
        if (weatherData == null) {
            weatherData = new ForecastLocation();
        }
        return weatherData;
    }

    /**
     * Stored data counts as obsolete when its last update is more than 24 h old, and it stays
     * obsolete if parsing that time fails. Missing or obsolete data is downloaded; data without
     * parsed points is parsed; otherwise the view is refreshed directly.
     */
    public void loadStructure(Context c, ForecastLocation l) {
        try {
            Log.e("ForecastCodeMF", "loadStructure: " + l);
            if (l == null || !isAdded()) {
                return;
            }

            if (!l.hasParsedPoints()) {
                Log.e("ForecastCodeMF", "loadStructure 2: " + l);
                // Without parsed points the spinner is shown, since either a download or a parse
                // follows.
                showRefreshing();
            }
            String rawData = l.getRawData();
            boolean obsolete = true;
            try {
                // A failed parse keeps obsolete true, so the data is downloaded again.
                long updateTime = ForecastLocation.parseUpdateTime(l.getLastUpdate());
                long now = System.currentTimeMillis() / 1000;
                // Example: updated at 1000000 s with now at 1090000 s gives 1086400 < 1090000, so
                // the data is obsolete.
                obsolete = updateTime + 24 * 60 * 60 < now;
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "613");
            }

            if (rawData == null || rawData.isEmpty() || obsolete) {
                // obsolete is passed on as the refresh flag that hides the progress number.
                DownloadIntentService.start(c, new StructureCallback(this, obsolete), l);

            } else if (!l.hasParsedPoints()) {
                l.loadAsync(new DataCallback(this));
            } else {
                refreshStructure(l);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "583");
        }
    }

    /**
     * Each post method hands the call to runBackgroundThenUiForContext with the current context.
     */
    public void postLocation(LocationListener l, Location location) {
        AppUtils.runBackgroundThenUiForContext(getContext(), null, () -> handleLocation(location, l));
    }

    public void postError(int errorCode, ForecastLocation l) {
        AppUtils.runBackgroundThenUiForContext(getContext(), null, () -> handleError(errorCode, l));
    }

    public void postFinished(ForecastLocation l, boolean b) {
        Log.e("ForecastCodeMF", "onFinished ");
        AppUtils.runBackgroundThenUiForContext(getContext(), null, () -> handleFinished(b, l));
    }

    public void postProgress(int p, boolean isRefresh) {
        AppUtils.runBackgroundThenUiForContext(getContext(), null, () -> handleProgress(isRefresh, p));
    }

    /**
     * Waits one second before showing the error state.
     */
    public void postStructureError() {
        AppUtils.runBackgroundThenUiForContext(getContext(), () -> pauseOneSecond(), () ->
                handleStructureError());
    }

    /**
     * Dropped when the fragment has no context; otherwise handled after 100 ms.
     */
    public void postStructureLoaded(ForecastLocation l) {
        Context c = getContext();
        if (c == null) {
            return;
        }
        AppUtils.runBackgroundThenUiForContext(c, () -> pauseHundredMs(), () ->
                handleLoadedStructure(l, c));
    }

    /**
     * Compares the new coordinates with the shown location's stored ones and resolves a name only
     * after a move of more than 500 m; 0.005° of latitude, about 556 m, is enough. With
     * serviceAvailable the geocoder callback delivers the name; otherwise the address intent
     * service does, through a new LocationResultReceiver.
     */
    public void checkLocationDistance(ForecastLocation l, double latitude, double longitude) {
        if (serviceAvailable) {
            Location storedPoint = new Location("geo");
            storedPoint.setLatitude(weatherData.getLatitudeE6() / 1E06);
            storedPoint.setLongitude(weatherData.getLongitudeE6() / 1E06);
            Location newPoint = new Location("geo");
            newPoint.setLatitude(latitude);
            newPoint.setLongitude(longitude);
            if (storedPoint.distanceTo(newPoint) > 500) {
                pendingData = l;
                Context c = getContext();
                ReverseGeocoder.reverseGeocode(c, latitude, longitude, s -> showLocationName(c, s));
            }
        } else {
            Location storedPoint = new Location("geo");
            storedPoint.setLatitude(weatherData.getLatitudeE6() / 1E06);
            storedPoint.setLongitude(weatherData.getLongitudeE6() / 1E06);
            Location newPoint = new Location("geo");
            newPoint.setLatitude(latitude);
            newPoint.setLongitude(longitude);
            if (storedPoint.distanceTo(newPoint) > 500) {
                lastLocation = newPoint;
                if (getContext() != null) {
                    // Replies are handled on the main looper when a context exists, and on the
                    // calling thread's looper otherwise.
                    resultReceiver = new LocationResultReceiver(new Handler(getContext().getMainLooper()));
                } else {
                    resultReceiver = new LocationResultReceiver(new Handler());
                }
                pendingData = l;
                startAddressService();
            }
        }
    }

    /**
     * Each text leads the same way as its divider: a to the previous location, b to the next. The
     * floating button toggles the details, and the location icon starts a new session.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.details_text_a) {
                showPreviousLocation();
            } else if (id == R.id.details_text_b) {
                showNextLocation();
            } else if (id == R.id.divider_a) {
                showPreviousLocation();
            } else if (id == R.id.divider_b) {
                showNextLocation();
            } else if (id == R.id.fab) {
                toggleDetails();
            } else if (id == R.id.location_icon) {
                onRefreshAction();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "596");
        }
    }

    /**
     * Binds the views and empty adapters, shows the loading view, and loads the location whose id
     * came in the arguments; its data is loaded later, from onResume. Several setup parts sit in
     * their own try, so a part that fails is logged without stopping the rest.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        try {
            Log.d("ForecastCodeMF", "onCreateView");
            revealView = view.findViewById(R.id.reveal_view);
            reloadButton = (Button) view.findViewById(R.id.reload);
            LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation_layout);
            loadingView = view.findViewById(R.id.loading_view);
            progressText = (TextView) view.findViewById(R.id.progress_text);
            weatherIconView = (ImageView) view.findViewById(R.id.icon);
            dateText = (TextView) view.findViewById(R.id.label_temp);
            dateLongText = (TextView) view.findViewById(R.id.temperature);
            locationNameText = (TextView) view.findViewById(R.id.details_text_f);
            locationButton = (ImageView) view.findViewById(R.id.location_icon);
            tempText = (TextView) view.findViewById(R.id.temp_max);
            tempMaxText = (TextView) view.findViewById(R.id.temp_min);
            tempMinText = (TextView) view.findViewById(R.id.temp_label);
            apparentTempText = (TextView) view.findViewById(R.id.temp_real);
            windText = (TextView) view.findViewById(R.id.date_long);
            windDirectionIconA = (ImageView) view.findViewById(R.id.wind_arrow_a);
            windTextAlt = (TextView) view.findViewById(R.id.date_long_alt);
            windUnitText = (TextView) view.findViewById(R.id.press);
            detailsLayoutB = (LinearLayout) view.findViewById(R.id.details_views_b);
            windDirText = (TextView) view.findViewById(R.id.precip_a);
            windDirectionIconB = (ImageView) view.findViewById(R.id.wind_arrow_b);
            gustText = (TextView) view.findViewById(R.id.cloud_alt);
            windDirText = (TextView) view.findViewById(R.id.precip_a);
            pressureText = (TextView) view.findViewById(R.id.dewpoint);
            pressureTextAlt = (TextView) view.findViewById(R.id.dew_point);
            pressureUnitText = (TextView) view.findViewById(R.id.unit_label);
            detailsLayoutA = (LinearLayout) view.findViewById(R.id.details_views_a);
            humidityText = (TextView) view.findViewById(R.id.humidity);
            humidityTextAlt = (TextView) view.findViewById(R.id.summary_e);
            summaryIcon = (ImageView) view.findViewById(R.id.summary_icon);
            conditionText = (TextView) view.findViewById(R.id.precip);
            cloudText = (TextView) view.findViewById(R.id.cloud);
            cloudTextAlt = (TextView) view.findViewById(R.id.cloud_b);
            precipText = (TextView) view.findViewById(R.id.wind_dir);
            precipTextB = (TextView) view.findViewById(R.id.precip_b);
            precipTextC = (TextView) view.findViewById(R.id.summary_c);
            sunHintText = (TextView) view.findViewById(R.id.sun_hint);
            alertLayoutA = (LinearLayout) view.findViewById(R.id.alert_a);
            alertLayoutB = (LinearLayout) view.findViewById(R.id.alert_b);
            alertLayoutC = (LinearLayout) view.findViewById(R.id.alert_c);
            hourlyList = (RecyclerView) view.findViewById(R.id.hourlycards);
            tempUnitText = (TextView) view.findViewById(R.id.alert_second);
            precipUnitText = (TextView) view.findViewById(R.id.icon_text);
            dailyList = (RecyclerView) view.findViewById(R.id.dailycards);
            uvIndexText = (TextView) view.findViewById(R.id.detail_b);
            moonDurationText = (TextView) view.findViewById(R.id.detail_f);
            ViewGroup sunArcLayout = (LinearLayout) view.findViewById(R.id.wind_graph_a);
            sunriseText = (TextView) view.findViewById(R.id.detail_c);
            sunsetText = (TextView) view.findViewById(R.id.detail_d);
            ViewGroup moonArcLayout = (LinearLayout) view.findViewById(R.id.wind_graph_b);
            moonriseText = (TextView) view.findViewById(R.id.detail_a);
            moonsetText = (TextView) view.findViewById(R.id.detail_e);
            moonPhaseText = (TextView) view.findViewById(R.id.summary_a);
            rotationViewA = (ImageView) view.findViewById(R.id.fan_arrow_a);
            rotationViewB = (ImageView) view.findViewById(R.id.fan_arrow_b);
            visibilityText = (TextView) view.findViewById(R.id.summary_b);
            detailsIcon = (ImageView) view.findViewById(R.id.summary_img);
            precipAmountText = (TextView) view.findViewById(R.id.summary_f);
            dewPointText = (TextView) view.findViewById(R.id.summary_g);
            scrollView = (NestedScrollView) view.findViewById(R.id.scroller2);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshlist);
            windLayouts = new LinearLayout[]{
                    (LinearLayout) view.findViewById(R.id.card7),
                    (LinearLayout) view.findViewById(R.id.card6),
                    (LinearLayout) view.findViewById(R.id.card5),
                    (LinearLayout) view.findViewById(R.id.card4),
                    (LinearLayout) view.findViewById(R.id.card3),
                    (LinearLayout) view.findViewById(R.id.card2),
            };
            windDividers = new View[]{
                    view.findViewById(R.id.timespan1),
                    view.findViewById(R.id.timespan2),
                    view.findViewById(R.id.timespan3),
                    view.findViewById(R.id.timespan4),
                    view.findViewById(R.id.timespan5),
                    view.findViewById(R.id.timespan6),
            };
            Bundle arguments = getArguments();
            // Without arguments the location with id 1 is loaded.
            final long dbId = (arguments != null) ? arguments.getLong("id") : 1;
            weatherData = new ForecastLocation();
            weatherData.loadById(getContext(), dbId);

            revealView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            Context context = getContext();
            // Without a context the view is returned with only the lookups and the stored location
            // done.
            if (context == null) {
                return view;
            }

            final TextView hourlyDate = (TextView) view.findViewById(R.id.hourly_date);
            final LinearLayoutManager layoutManagerTwo =
                    new MyLinearLayoutManager(context);
            layoutManagerTwo.setOrientation(LinearLayoutManager.HORIZONTAL);
            hourlyList.setLayoutManager(layoutManagerTwo);
            hourlyList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            // Empty adapters with no location are attached now, so both lists exist before any
            // data; refreshView replaces them later.
            hourlyAdapter = new HourlyForecastAdapter(context,
                    this, null, 0L);
            hourlyList.setAdapter(hourlyAdapter);
            // Shows the date range covered by the first and last visible hourly cards, in the
            // location's time zone; the timestamps are seconds, hence times 1000.
            hourlyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    try {
                        super.onScrolled(recyclerView, dx, dy);
                        // Reads the adapter back from the list when the field is null.
                        if (hourlyAdapter == null) {
                            hourlyAdapter = (HourlyForecastAdapter) recyclerView.getAdapter();
                        }
                        int firstVisible = layoutManagerTwo.findFirstVisibleItemPosition();
                        int lastVisible = layoutManagerTwo.findLastVisibleItemPosition();
                        long renderedTimeA = hourlyAdapter.getTimestampAt(firstVisible);
                        long renderedTimeB = hourlyAdapter.getTimestampAt(lastVisible);
                        String timeZone = weatherData.getTimeZoneId(context);
                        String range = DateUtils.formatDateRange(context,
                                new Formatter(),
                                renderedTimeA * 1000, renderedTimeB * 1000, DateUtils.FORMAT_ABBREV_MONTH
                                        | DateUtils.FORMAT_NO_MIDNIGHT
                                        | DateUtils.FORMAT_NO_NOON
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_SHOW_YEAR,
                                timeZone).toString();
                        hourlyDate.setText(range);
                    } catch (Exception ex) {
                        AppUtils.logError(ex, "ForecastCodeMF", "MF258");
                    }
                }
            });
            toggleIcon = (ImageView) view.findViewById(R.id.fab);
            toggleIcon.setOnClickListener(this);
            // Restores the expanded or collapsed details state that toggleDetails saves.
            if (SettingsStore.isExtendedList(context)) {
                detailsLayoutA.setVisibility(View.VISIBLE);
                detailsLayoutB.setVisibility(View.VISIBLE);
                toggleIcon.setImageResource(R.drawable.icon_collapse);
            } else {
                detailsLayoutA.setVisibility(View.GONE);
                detailsLayoutB.setVisibility(View.GONE);
                toggleIcon.setImageResource(R.drawable.icon_expand);
            }
            LinearLayoutManager layoutManagerOne =
                    new MyLinearLayoutManager(context);
            layoutManagerOne.setOrientation(LinearLayoutManager.HORIZONTAL);
            dailyList.setLayoutManager(layoutManagerOne);
            dailyList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            dailyAdapter = new ForecastAdapter(context,
                    this, null);
            dailyList.setAdapter(dailyAdapter);
            // A left swipe shows the next location and a right swipe the previous one; each
            // handler also fires the layout's own click handling through performClick.
            navigationLayout.setOnTouchListener(new SwipeGestureListener(getActivity()) {
                @Override
                public boolean onSwipeLeft() {
                    super.onSwipeLeft();
                    showNextLocation();
                    navigationLayout.performClick();
                    return false;
                }

                @Override
                public boolean onSwipeRight() {
                    super.onSwipeRight();
                    showPreviousLocation();
                    navigationLayout.performClick();
                    return false;
                }

                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    navigationLayout.performClick();
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    navigationLayout.performClick();
                    return super.onTouch(v, event);
                }
            });
            refreshLayout.requestDisallowInterceptTouchEvent(true);
            refreshLayout.setOnRefreshListener(new RefreshListener(context, this));
            // Settings 0 and 1 set the backdrop here; 2 and 3 are handled on each draw in
            // updateWeatherIcon.
            int background = SettingsStore.getBackground(context);
            if (background == 0) {
                scrollView.setBackgroundResource(R.drawable.screen_bg_light);
            }
            if (background == 1) {
                scrollView.setBackgroundResource(R.drawable.screen_bg_dark);
            }
            detailsTextA = (TextView) view.findViewById(R.id.details_text_a);
            detailsTextB = (TextView) view.findViewById(R.id.details_text_b);
            dividerA = view.findViewById(R.id.divider_a);
            dividerB = view.findViewById(R.id.divider_b);
            // The arcs are built in code and replace whatever the two layouts held.
            sunArc = new ArcDotView(context, R.drawable.icon_clear_day);
            sunArcLayout.removeAllViews();
            sunArcLayout.addView(sunArc);
            moonArc = new ArcDotView(context, R.drawable.icon_clear_night);
            moonArcLayout.removeAllViews();
            moonArcLayout.addView(moonArc);
            // Card backgrounds are on for settings 0 and 3 or higher, off for 1 and 2.
            boolean backgroundSetting = background > 2 || background == 0;
            try {
                setNavigationVisible(backgroundSetting);
                detailsTextA.setOnClickListener(this);
                detailsTextB.setOnClickListener(this);
                // With fewer than two stored rows, the previous and next texts are hidden.
                if (ForecastLocation.countRows(getContext()) < 2) {
                    detailsTextA.setVisibility(View.GONE);
                    detailsTextB.setVisibility(View.GONE);
                } else {
                    detailsTextA.setVisibility(View.VISIBLE);
                    detailsTextB.setVisibility(View.VISIBLE);
                }
                dividerA.setOnClickListener(this);
                dividerB.setOnClickListener(this);
                LocationFragment.requestLocationSettings(getActivity());
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "MF356");
            }
            // The listener holds the fragment and the scroll view weakly and is removed again in
            // onDestroyView.
            scrollListener = new ScrollListener();
            scrollListener.setFragment(this);
            scrollListener.setView(scrollView);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            try {
                getViewController().startConsent();
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "MF365");
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "MF367");
        }
        return view;
    }

    /**
     * Clearing fadeThread ends a running fade loop; the session is also stopped and the adapter
     * timestamp reset.
     */
    @Override
    public void onDestroy() {
        Log.d("ForecastCodeMF", "onDestroy");
        super.onDestroy();
        try {
            fadeThread = null;
            lastUpdateTime = 0;
            stopLocationService();
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "478");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("ForecastCodeMF", "onDestroyView");
        try {
            // interrupt does not cut SystemClock.sleep short, so clearing the fields is what stops
            // the loops. The scroll listeners are removed and the location session is stopped as
            // well.
            if (arcThread != null) {
                arcThread.interrupt();
            }
            arcThread = null;
            windThreadB = null;
            clockThread = null;
            rotationThread = null;
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
            hourlyList.clearOnScrollListeners();
            stopLocationService();
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "530");
        }
    }

    /**
     * Drops every view reference. The posted bind steps check isAdded, and refreshAdapters checks
     * hourlyAdapter for null, before they use these fields.
     */
    @Override
    public void onDetach() {
        Log.d("ForecastCodeMF", "onDestroy");
        super.onDetach();
        try {
            locationRequesting = false;
            dailyAdapter = null;
            dailyList = null;
            hourlyList = null;
            locationListener = null;
            hourlyAdapter = null;
            scrollView = null;
            refreshLayout = null;
            moonArc = null;
            sunArc = null;
            loadingView = null;
            revealView = null;
            weatherIconView = null;
            progressText = null;
            locationNameText = null;
            humidityTextAlt = null;
            dewPointText = null;
            precipAmountText = null;
            visibilityText = null;
            moonPhaseText = null;
            moonsetText = null;
            moonriseText = null;
            sunsetText = null;
            sunriseText = null;
            moonDurationText = null;
            uvIndexText = null;
            precipUnitText = null;
            tempUnitText = null;
            sunHintText = null;
            precipTextC = null;
            precipTextB = null;
            precipText = null;
            cloudTextAlt = null;
            cloudText = null;
            conditionText = null;
            windDirText = null;
            gustText = null;
            windUnitText = null;
            windTextAlt = null;
            windText = null;
            humidityText = null;
            pressureUnitText = null;
            pressureTextAlt = null;
            pressureText = null;
            apparentTempText = null;
            tempMinText = null;
            tempMaxText = null;
            tempText = null;
            dateLongText = null;
            dateText = null;
            detailsLayoutB = null;
            detailsLayoutA = null;
            alertLayoutC = null;
            alertLayoutB = null;
            alertLayoutA = null;
            windLayouts = null;
            windDividers = null;
            toggleIcon = null;
            locationButton = null;
            detailsIcon = null;
            rotationViewB = null;
            rotationViewA = null;
            summaryIcon = null;
            windDirectionIconB = null;
            windDirectionIconA = null;
            detailsTextA = null;
            detailsTextB = null;
            dividerB = null;
            dividerA = null;
            reloadButton = null;
            rotationAngles = null;
            scrollListener = null;
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "507");
        }
    }

    /**
     * Clearing the thread fields ends the arc, clock and fade loops at their next check, and
     * clearing rotationAngles stops the spin chain. lastUpdateTime 0 makes the next draw rebuild
     * both adapters.
     */
    @Override
    public void onPause() {
        Log.d("ForecastCodeMF", "onPause");
        super.onPause();
        try {
            arcThread = null;
            windThreadB = null;
            clockThread = null;
            rotationThread = null;
            fadeThread = null;
            rotationAngles = null;
            lastUpdateTime = 0;
            stopLocationService();
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "544");
        }
    }

    /**
     * Answers the request made by startGpsLocation. Only a granted first result, confirmed by a
     * fresh permission check, starts another check. locationActive was cleared when the request
     * was made, so that check can start a session.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 31337) {
            try {
                Context context = getContext();
                if (context != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startLocationCheck(context);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "749");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ForecastCodeMF", "onResume");
        // Reset on every resume so the first draw builds new adapters.
        lastUpdateTime = 0;
        try {
            Context context = getContext();
            ViewController c = getViewController();
            c.setToolbarVisible(true);
            c.setDrawerEnabled(true);
            c.setAddLocationItemVisible(true);
            // A cached instance shown again before its old view was destroyed skips onCreateView,
            // so the id that showForecast gave it is read here.
            if (getArguments() != null && weatherData.getDatabaseId() != getArguments().getLong("id")) {
                weatherData = new ForecastLocation();
                weatherData.loadById(context, getArguments().getLong("id"));
            }
            // loadLocations is posted through runBackgroundThenUi with the activity and leads on
            // to loadStructure.
            AppUtils.runBackgroundThenUi(getActivity(), null, () -> loadLocations(context));
        } catch (Exception e) {
            AppUtils.logError(e, "ForecastCodeMF", "465");
            // When the toolbar setup or the id check throws, addLocation is called on the view
            // controller.
            getViewController().addLocation(false, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two label animations start after a three-second wait.
        AppUtils.runBackgroundThenUiForContext(getContext(), () -> pauseThreeSeconds(), () -> startAnimations());
    }

    /**
     * Holds the context and the fragment weakly, so the refresh layout keeping this listener does
     * not keep them from being collected.
     */
    private static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        WeakReference contextRef;
        WeakReference fragmentRef;

        RefreshListener(Context context, WeatherFragment fragment) {
            contextRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * A pull only loads when the data has no parsed points. With parsed data it just stops the
         * spinner, and any failure stops it too.
         */
        private void refreshFrom(WeatherFragment f) {
            try {
                Context c = (Context) contextRef.get();
                ForecastLocation weather = f.getWeatherForecast();
                if (c == null || weather == null) {
                    return;
                }
                if (!weather.hasParsedPoints()) {
                    f.loadStructure(c, weather);
                } else {
                    f.hideRefreshing();
                }
            } catch (Exception ex) {
                f.hideRefreshing();
            }
        }

        @Override
        public void onRefresh() {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                if (null == f) {
                    return;
                }
                AppUtils.runBackgroundThenUiForContext(f.getContext(), null, () -> refreshFrom(f));
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "636");
            }
        }

    }

    /**
     * Shows or hides the toolbar by scroll position. It removes itself from the view tree once the
     * fragment is detached or when toggling throws.
     */
    private static class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        WeakReference fragmentRef;
        WeakReference viewRef;

        public void setFragment(WeatherFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        public void setView(NestedScrollView v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void onScrollChanged() {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                NestedScrollView v = (NestedScrollView) viewRef.get();
                if (f == null || v == null) {
                    return;
                }
                Context c = f.getContext();
                if (c == null) {
                    return;
                }
                if (!f.isAdded()) {
                    try {
                        v.getViewTreeObserver().removeOnScrollChangedListener(this);
                    } catch (Exception e) {
                        AppUtils.logError(e, "ForecastCodeMF", "705");
                    }
                    return;
                }
                try {
                    int scrollY = v.getScrollY();
                    ViewController vc = f.getViewController();
                    // Past the threshold dimension a shown toolbar slides away. At or below it, a
                    // hidden toolbar is reset.
                    if (scrollY > c.getResources().getDimensionPixelSize(R.dimen.arc_height)) {
                        if (vc.isToolbarShown()) {
                            vc.slideToolbarAway();
                        }
                    } else {
                        if (!vc.isToolbarShown()) {
                            vc.resetToolbar();
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, "ForecastCodeMF", "MF723");
                    try {
                        v.getViewTreeObserver().removeOnScrollChangedListener(this);
                    } catch (Exception ea) {
                        AppUtils.logError(ea, "ForecastCodeMF", "722");
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "726");
            }

        }
    }

    /**
     * Handed to DownloadIntentService. Each event goes through runBackgroundThenUiForContext to a
     * deliver method, which looks up the fragment and calls its post method, which posts once
     * more.
     */
    public static class StructureCallback implements WeatherService.WeatherCallback {
        private final WeakReference fragmentRef;
        private final WeakReference contextRef;
        private final boolean isRefresh;

        StructureCallback(WeatherFragment fragment, boolean isObsolete) {
            fragmentRef = new WeakReference<>(fragment);
            // The context is read once here; a fragment without one gives a reference to null.
            contextRef = new WeakReference<>(fragment.getContext());
            isRefresh = isObsolete;
        }

        private void deliverError(int e, ForecastLocation weatherData) {
            try {
                WeatherFragment fragment = (WeatherFragment) fragmentRef.get();
                if (fragment != null) {
                    fragment.postError(e, weatherData);
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, "ForecastCodeMF", "1910");
            }
        }

        private void deliverFinished(ForecastLocation l, boolean rawData) {
            try {
                WeatherFragment fragment = (WeatherFragment) fragmentRef.get();
                if (fragment != null) {
                    fragment.postFinished(l, rawData);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1900");
            }
        }

        private void deliverProgress(int p) {
            try {
                WeatherFragment fragment = (WeatherFragment) fragmentRef.get();
                if (fragment != null) {
                    fragment.postProgress(p, isRefresh);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1890");
            }
        }

        @Override
        public void onError(int e, ForecastLocation weatherData) {
            try {
                AppUtils.runBackgroundThenUiForContext((Context) contextRef.get(), null,
                        () -> deliverError(e, weatherData));
            } catch (Exception ex) {
                AppUtils.logError(ex, "ForecastCodeMF", "1911");
            }
        }

        @Override
        public void onLoaded(ForecastLocation l, boolean rawData) {
            try {
                AppUtils.runBackgroundThenUiForContext((Context) contextRef.get(), null,
                        () -> deliverFinished(l, rawData));
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1895");
            }
        }

        @Override
        public void onProgress(int p) {
            try {
                AppUtils.runBackgroundThenUiForContext((Context) contextRef.get(), null,
                        () -> deliverProgress(p));
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1879");
            }
        }
    }

    /**
     * Handed to loadAsync. A timeout maps to postStructureError and a result to
     * postStructureLoaded, with the same forwarding as StructureCallback.
     */
    private static class DataCallback implements ForecastLocation.StructureCallback {
        private final WeakReference fragmentRef;
        private final WeakReference contextRef;

        DataCallback(WeatherFragment f) {
            fragmentRef = new WeakReference<>(f);
            contextRef = new WeakReference<>(f.getContext());
        }

        private void deliverTimeout() {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                if (f != null) {
                    f.postStructureError();
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1980");
            }
        }

        private void deliverLoaded(ForecastLocation l) {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                if (f != null) {
                    f.postStructureLoaded(l);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1965");
            }
        }

        @Override
        public void onTimeout() {
            try {
                AppUtils.runBackgroundThenUiForContext((Context) contextRef.get(), null, () -> deliverTimeout());
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1982");
            }
        }

        @Override
        public void onLoaded(ForecastLocation l) {
            try {
                AppUtils.runBackgroundThenUiForContext((Context) contextRef.get(), null, () -> deliverLoaded(l));
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1966");
            }
        }
    }

    /**
     * Serves both the fused single result and the LocationManager registrations. Both
     * onLocationChanged forms pass the position and this listener to postLocation, so
     * handleLocation can later remove this same listener.
     */
    private static class LocationUpdater implements LocationListener {
        private final WeakReference fragmentRef;

        LocationUpdater(WeatherFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        private void forwardLocation(WeatherFragment f, Location location) {
            f.postLocation(this, location);
        }

        /**
         * Only the last position of a batch is used.
         */
        private void forwardLocations(WeatherFragment f, List locations) {
            f.postLocation(this, (Location) locations.get(locations.size() - 1));
        }

        /**
         * Does nothing, like the provider and status callbacks below.
         */
        @Override
        public void onFlushComplete(int requestCode) {
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                if (f != null) {
                    AppUtils.runBackgroundThenUiForContext(f.getContext(), null,
                            () -> forwardLocation(f, location));
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1764");
            }
        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onLocationChanged(List list) {
            try {
                WeatherFragment f = (WeatherFragment) fragmentRef.get();
                if (f != null) {
                    AppUtils.runBackgroundThenUiForContext(f.getContext(), null,
                            () -> forwardLocations(f, list));
                }
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "1764");
            }
        }
    }

    /**
     * An inner class rather than a static one, so it can reach pendingData and
     * scheduleLocationName. Result code 0 reads the name from the result bundle; any other code
     * saves - as the name. A refresh is posted in both cases, while a null bundle or a missing
     * context ends it with neither.
     */
    public class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData == null) {
                return;
            }
            try {
                Context context = WeatherFragment.this.getContext();
                if (context == null) {
                    return;
                }
                if (resultCode == 0) {
                    String city = resultData.getString("com.quaveren.weather.pocketweatherfree.RESULT_DATA_KEY");
                    WeatherFragment.this.scheduleLocationName(WeatherFragment.this.pendingData, city);
                } else {
                    WeatherFragment.this.scheduleLocationName(WeatherFragment.this.pendingData, "-");
                }
                AppUtils.runBackgroundThenUiForContext(context, null, WeatherFragment.this::onRefresh);
            } catch (Exception e) {
                AppUtils.logError(e, "ForecastCodeMF", "2107");
            }
        }
    }
}
