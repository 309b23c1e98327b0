/*
 * Builds the settings screen and ties each control to a SettingsStore value. It also draws the
 * notification preview with the static renderForecastBitmap, which the spinner and callback
 * classes call too. Auto location runs a chain: a shared static FallbackLocationListener forwards
 * fixes to onLocationUpdated, which either reuses the stored name or calls fetchAddressForLocation
 * to start the address service. LocationResultReceiver then stores the result, and on success
 * downloadForecastNow fetches a forecast into weatherData. The static addressReceived flag stops
 * forwarding once a result arrives, and startFallbackLocationUpdates clears it again. imageWidth
 * and imageHeight are static: onCreateView resets them and updateImageSize raises them to the
 * preview view's size.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.forecast.StringArrayAdapter;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.ViewAnimations;

import app.notify.WeatherNotifications;

import app.weather.ForecastLocation;
import app.weather.WeatherService;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quaveren.weather.pocketweather.notifications.EventReceiver;
import com.quaveren.weather.pocketweather.services.DownloadIntentService;
import com.quaveren.weather.pocketweather.services.FetchAddressIntentServiceOld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Settings screen for units, location, notifications and the notification style preview. Each
 * control writes its value to SettingsStore as soon as it changes; there is no separate save step.
 */
public class WeatherSettingsFragment extends BaseFragment {
    /**
     * Static, so one listener is shared by every instance of the fragment.
     * startFallbackLocationUpdates rebinds it to the current fragment before registering it, and
     * stopLocationUpdates removes this same object.
     */
    private static final FallbackLocationListener locationListener = new FallbackLocationListener();
    /**
     * Set true when LocationResultReceiver gets a non-null bundle and set false on each
     * startFallbackLocationUpdates. While true, FallbackLocationListener forwards no fixes.
     */
    private static boolean addressReceived = false;
    /**
     * Filled from auto location fixes and stored settings. onCreateView gives it database id 1,
     * downloadForecastNow downloads into it, and onRelocateClicked saves it.
     */
    private final ForecastLocation weatherData = new ForecastLocation();
    /**
     * Raw list of Location fixes that arrived while the address service was already running. The
     * receiver replays only the last one and clears the rest.
     */
    private final ArrayList pendingLocations = new ArrayList();
    /**
     * Replaced for each address lookup and passed to the service as an intent extra in
     * startAddressService.
     */
    private LocationResultReceiver resultReceiver;
    /**
     * Forecast shown in the style preview. The render callbacks set it through setForecast, and
     * ForecastSpinnerListener and the temperature spinner read it.
     */
    private ForecastLocation currentForecast;
    /**
     * Fix sent to the address service. The receiver later writes its coordinates to SettingsStore,
     * so it must be set before startAddressService runs.
     */
    private Location lastLocation;
    /**
     * Smallest layout size in pixels for the rendered card. Being static, it is shared with the
     * static renderer and all fragment instances.
     */
    private static int imageWidth = 600;
    private static int imageHeight = 150;
    private SwitchCompat locationSwitch;

    ForecastLocation getForecast() {
        return currentForecast;
    }

    void setForecast(ForecastLocation forecast) {
        currentForecast = forecast;
    }

    // Renders the forecast notification layout for the given location into a bitmap.
    static Bitmap renderForecastBitmap(Context context, ForecastLocation location, int notStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no card can be built and null is returned; callers pass the result
        // straight to setImageBitmap.
        if (inflater == null) return null;
        Bitmap image = null;
        // The inflated layout is attached to this throwaway parent so the parent can be measured
        // and drawn into a bitmap at the end.
        RelativeLayout parent = new RelativeLayout(context);
        View v = inflater.inflate(R.layout.forecast_notification, parent, true);
        // Seconds since the epoch, used only for the day or night check; the time label uses
        // milliseconds directly.
        long timestamp = System.currentTimeMillis() / 1000;

        RelativeLayout rel = v.findViewById(R.id.relativeMain);
        // Sets the card to the current static size, which is at least 600 by 150 after
        // onCreateView.
        rel.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
        TextView titleText = v.findViewById(R.id.title);
        titleText.setText(location.getName());
        TextView descriptionText = v.findViewById(R.id.description);
        TextView timeText = v.findViewById(R.id.day        );
        timeText.setText(DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
        TextView temperatureText = v.findViewById(R.id.temperature);
        // The latest 2 m temperature is converted with the stored unit, rounded, and followed by
        // the unit symbol; a converted 21.6 shows as 22.
        temperatureText.setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, location.getLatestPoint("TMP,2m").value)), SettingsStore.getTempUnit(context)));

        // Rates are per second. The check below multiplies by 3600, so 0.00002 per second becomes
        // 0.072 per hour and passes the 0.05 threshold.
        float precipRate = location.getLatestPoint("PRATE,s").value;
        float convectiveRate = location.getLatestPoint("CPRAT,s").value;
        float icePellets = location.getLatestPoint("CICEP,s").value;
        float freezingRain = location.getLatestPoint("CFRZR,s").value;
        float frozenPercent = location.getLatestPoint("CPOFP,s").value;
        float cloudCover = location.getLatestPoint("TCDC,ea").value;
        float liftedIndex = location.getLatestPoint("4LFTX,s").value;
        String shortDescription;
        int iconRes;
        boolean isDay = SettingsStore.isDaytime(location, timestamp);
        // Precipitation takes precedence over cloud cover: if either rate reaches 0.05 per hour, a
        // precipitation text is picked; otherwise cloudCover picks one of five bands.
        if (convectiveRate * 3600 >= 0.05 || precipRate * 3600 >= 0.05) {
            // The snowflake stays for the ice pellet and the 90-or-more frozen cases; the sleet
            // and drizzle branches replace it.
            iconRes = R.drawable.snowflake;
            // The first matching field wins. From 10 to 89, frozenPercent gives sleet; 90 and up
            // gives freezing. Drizzle is used when nothing matches.
            if (icePellets > 0) {
                shortDescription = context.getString(R.string.good_snow);
            } else if (freezingRain > 0) {
                shortDescription = context.getString(R.string.good_sleet);
                iconRes = R.drawable.sleet;
            } else if (frozenPercent >= 90) {
                shortDescription = context.getString(R.string.good_freezing);
            } else if (frozenPercent >= 10) {
                shortDescription = context.getString(R.string.good_sleet);
                iconRes = R.drawable.sleet;
            } else {
                shortDescription = context.getString(R.string.drizzle);
                iconRes = R.drawable.drop;
            }
        } else if (cloudCover > 80) {
            shortDescription = context.getString(R.string.overcast);
            iconRes = R.drawable.cloud1;
        } else if (cloudCover > 60) {
            shortDescription = context.getString(R.string.overcast);
            iconRes = isDay ? R.drawable.cloud2_day : R.drawable.cloud2_night;
        } else if (cloudCover > 40) {
            shortDescription = context.getString(R.string.partly_cloudy);
            iconRes = isDay ? R.drawable.cloud3_day : R.drawable.cloud3_night;
        } else if (cloudCover > 20) {
            shortDescription = context.getString(R.string.good_fair);
            iconRes = isDay ? R.drawable.sun2 : R.drawable.moon2;
        } else {
            shortDescription = context.getString(R.string.good_clear);
            iconRes = isDay ? R.drawable.sun : R.drawable.moon;
        }
        descriptionText.setText(shortDescription);

        // Large and xlarge screens get the big size. iconSizeRes holds a dimen resource id, not a
        // pixel count.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean largeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        int iconSizeRes = largeScreen ? R.dimen.forecast_icon_size_big : R.dimen.forecast_icon_size_small;


        // Heavy cloud or precipitation uses the mixed icon; otherwise the overlay icon is used.
        // liftedIndex splits each case into three bands: above -2 gives a plain tint, above -6
        // uses almost_cloudy, and anything lower uses really_cloudy. Exactly -2 lands in the middle
        // band.
        if (cloudCover > 60 || convectiveRate * 3600 >= 0.05 || precipRate * 3600 >= 0.05) {
            // The outer test reuses the thresholds from above, so this branch matches exactly the
            // precipitation and overcast cases, and the else branch matches partly cloudy, fair
            // and clear.
            if (liftedIndex > -2) {
                try {
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            } else if (liftedIndex > -6) {
                try {
                    // If the mixed icon throws, the plain tinted icon is drawn instead, so a
                    // failing tint color still gives an icon.
                    image = SettingsStore.createMixedIcon(context, iconRes, 0, R.drawable.white_pixel, R.color.almost_cloudy, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            } else {
                try {
                    image = SettingsStore.createMixedIcon(context, iconRes, 0, R.drawable.white_pixel, R.color.really_cloudy, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            }
        } else {
            if (liftedIndex > -2) {
                try {
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            } else if (liftedIndex > -6) {
                try {
                    image = SettingsStore.createOverlayIcon(context, iconRes, 0, R.drawable.white_pixel, R.color.almost_cloudy, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            } else {
                try {
                    image = SettingsStore.createOverlayIcon(context, iconRes, 0, R.drawable.white_pixel, R.color.really_cloudy, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    image = SettingsStore.createTintedIcon(context, iconRes, 0, iconSizeRes);
                }
            }
        }

        ImageView iv = v.findViewById(R.id.image);
        iv.setImageBitmap(image);

        // notStyle is the stored notification style spinner position. 2 follows day or night, and
        // 3 and 4 clear the background. 4 also switches the text to the bw colors. Any other value
        // keeps the layout default.
        if (notStyle == 0) {
            rel.setBackgroundResource(R.drawable.notification_square);
        } else if (notStyle == 1) {
            rel.setBackgroundResource(R.drawable.notification_square_black);
        } else if (notStyle == 2) {
            if (isDay)
                rel.setBackgroundResource(R.drawable.notification_square);
            else rel.setBackgroundResource(R.drawable.notification_square_black);
        } else if (notStyle == 3) {
            // A resource id of 0 removes the background, leaving the card transparent.
            rel.setBackgroundResource(0);
        } else if (notStyle == 4) {
            rel.setBackgroundResource(0);
            temperatureText.setTextColor(context.getResources().getColor(R.color.notification_style_bw_text_main));
            titleText.setTextColor(context.getResources().getColor(R.color.notification_style_bw_text_main));
            descriptionText.setTextColor(context.getResources().getColor(R.color.notification_style_bw_text_main));
            timeText.setTextColor(context.getResources().getColor(R.color.notification_style_bw_text_secondary));
        }


        parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Measuring with UNSPECIFIED lets the parent take the size its content asks for. The
        // layout call then places it at that size. createBitmap needs this measured size, which
        // stays zero until measure runs.
        parent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
        Bitmap ret = Bitmap.createBitmap(parent.getMeasuredWidth(), parent.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        parent.draw(canvas);

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resets the static size each time the view is created, so a larger size from an earlier
        // screen does not carry over; updateImageSize may raise it again.
        imageWidth = 600;
        imageHeight = 150;
        // weatherData gets database id 1 before any later save from onRelocateClicked.
        weatherData.setDatabaseId(1L);
        return inflater.inflate(R.layout.fragment_onboarding_screen1, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated starts the updates again when auto location is on.
        stopLocationUpdates();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        // Without a context no control is wired and the screen stays inert.
        if (context == null) return;

        // Saved location ids decide toolbar visibility here and which location
        // ForecastSpinnerListener previews.
        final ArrayList ids = ForecastLocation.loadIds(context);

        BaseFragment.ViewController vc = getViewController();
        // With saved locations, the toolbar shows; without them, it is hidden.
        if (ids.size() > 0) {
            vc.setToolbarVisible(true);
            vc.setDrawerEnabled(false);
            vc.setAddLocationItemVisible(false);

            vc.resetToolbar();

        } else {
            vc.setToolbarVisible(false);
            vc.setDrawerEnabled(false);
            vc.setAddLocationItemVisible(false);
        }

        LocationFragment.requestLocationPermission(getActivity());

        final ImageView forecastImage = view.findViewById(R.id.forecastImage);

        // No background work is passed, only the UI step that copies the preview view's size into
        // the static fields, keeping the larger of each.
        AppUtils.runBackgroundThenUiForContext(context, null, () -> updateImageSize(forecastImage));

        AppCompatSpinner tempSpinner = view.findViewById(R.id.unitCombo1);
        // The selected item id is stored as the unit index, and setSelection takes the stored
        // value as a position, so the two must agree; reordering this array changes what stored
        // values mean.
        String[] tempUnits = new String[]{"K", "°C", "°F"};

        tempSpinner.setAdapter(new StringArrayAdapter(tempUnits));
        tempSpinner.setSelection(SettingsStore.getTempConversion(context));
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                SettingsStore.setTempConversion(context, (int) id);
                // The info notification is redrawn right away so it shows the new unit.
                if (SettingsStore.isInfoNotification(context)) WeatherNotifications.showInfoNotification(context);

                // Redraws only when a preview forecast exists. The renderer reads the field again
                // inside r2, so it picks up a forecast set in the meantime.
                if (WeatherSettingsFragment.this.currentForecast != null) {
                    Runnable r1 = () -> {
                        SystemClock.sleep(100);
                    };
                    Runnable r2 = () -> {
                        try {
                            // The style is read again here, so the redraw matches the current
                            // notification style.
                            Bitmap b = renderForecastBitmap(context, WeatherSettingsFragment.this.currentForecast, SettingsStore.getNotificationStyle(context));
                            // The new bitmap is shown after another pass with the same 100 ms
                            // sleep, r1, and then both sync calls run.
                            AppUtils.runBackgroundThenUiForContext(context, r1, () -> {
                                forecastImage.setImageBitmap(b);
                                EventReceiver.runSyncIfEnabled(context);
                                EventReceiver.runSync(context);
                            });
                        } catch (Exception e) {
                            // Render failures are only logged, and the old preview stays.
                            Log.e("acmeAppsCodeCF", "CF108 " + Arrays.toString(e.getStackTrace()));
                        }
                    };
                    AppUtils.runBackgroundThenUiForContext(context, r1, r2);
                }

            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        AppCompatSpinner pressureSpinner = view.findViewById(R.id.unitCombo8);
        String[] pressureUnits = new String[]{"hPa", "mb", "mmHg", "inHg"};

        pressureSpinner.setAdapter(new StringArrayAdapter(pressureUnits));
        pressureSpinner.setSelection(SettingsStore.getPressConversion(context));
        pressureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                SettingsStore.setPressConversion(context, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        AppCompatSpinner pressureLevelSpinner = view.findViewById(R.id.unitCombo9);
        // The boolean maps to a position matching the array order: Station is 0 and MSL is 1.
        int pressureLevelPosition = SettingsStore.getPressMSL(context) ? 1 : 0;
        String[] pressureLevels = new String[]{getString(R.string.Station), getString(R.string.MSL)};

        pressureLevelSpinner.setAdapter(new StringArrayAdapter(pressureLevels));
        pressureLevelSpinner.setSelection(pressureLevelPosition);
        pressureLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Any nonzero id stores MSL.
                SettingsStore.setPressMSL(context, (id != 0));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        AppCompatSpinner windSpinner = view.findViewById(R.id.unitCombo10);
        String[] windUnits = new String[]{"m/s", "km/h", "mph", "bft", "kt"};

        windSpinner.setAdapter(new StringArrayAdapter(windUnits));
        windSpinner.setSelection(SettingsStore.getWindConversion(context));
        windSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                SettingsStore.setWindConversion(context, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        AppCompatSpinner precipitationSpinner = view.findViewById(R.id.unitCombo2);
        String[] precipitationUnits = new String[]{"mm/h", "in/h"};

        precipitationSpinner.setAdapter(new StringArrayAdapter(precipitationUnits));
        precipitationSpinner.setSelection(SettingsStore.getPrecipitationConversion(context));
        precipitationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                SettingsStore.setPrecipitationConversion(context, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });


        AppCompatSpinner visibilitySpinner = view.findViewById(R.id.unitCombo7);
        String[] visibilityUnits = new String[]{"km", "mi"};

        visibilitySpinner.setAdapter(new StringArrayAdapter(visibilityUnits));
        visibilitySpinner.setSelection(SettingsStore.getVisibilityConversion(context));
        visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                SettingsStore.setVisibilityConversion(context, (int) id);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        final ImageView locationImage = view.findViewById(R.id.locationImage);
        locationSwitch = view.findViewById(R.id.autoLocation);

        // Checked state comes from the store before the listener is attached, so restoring it
        // starts nothing by itself.
        locationSwitch.setChecked(SettingsStore.isAutoLocation(context));
        locationSwitch.setOnCheckedChangeListener((compoundButton, b) -> onAutoLocationSwitchChanged(context, locationImage, compoundButton, b));

        // Listening starts only when auto location is already on; startFallbackLocationUpdates
        // also returns without registering if no location permission is granted.
        if (SettingsStore.isAutoLocation(context)) startFallbackLocationUpdates();


        final SwitchCompat notSwitch = view.findViewById(R.id.showNotification);
        notSwitch.setChecked(SettingsStore.isInfoNotification(context));
        notSwitch.setOnCheckedChangeListener((compoundButton, b) -> onNotificationSwitchChanged(context, compoundButton, b));

        AppCompatSpinner styleSpinner = view.findViewById(R.id.widgetStyle);

        String[] styles = new String[]{getString(R.string.Automatic), getString(R.string.Light), getString(R.string.Dark), getString(R.string.Transparent), getString(R.string.Transparent_BW)};

        styleSpinner.setAdapter(new StringArrayAdapter(styles));
        styleSpinner.setSelection(SettingsStore.getNotificationStyle(context));
        // A spinner reports its initial selection on layout, so this listener usually saves the
        // same style and draws the preview once without user input.
        styleSpinner.setOnItemSelectedListener(new ForecastSpinnerListener(this, context, ids, forecastImage));


        AppCompatSpinner timeZoneSpinner = view.findViewById(R.id.timeZoneCombo);
        String[] timeZoneSources = new String[]{getString(R.string.Local), getString(R.string.Location)};

        timeZoneSpinner.setAdapter(new StringArrayAdapter(timeZoneSources));
        // Stored true means Local, which is position 0.
        timeZoneSpinner.setSelection(SettingsStore.getTimeZone(context) ? 0 : 1);
        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // Only id 0, Local, stores true.
                SettingsStore.setTimeZone(context, id == 0);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        AppCompatSpinner backgroundSpinner = view.findViewById(R.id.appStyleCombo);
        String[] backgrounds = new String[]{getString(R.string.Light), getString(R.string.Dark), getString(R.string.Automatic), getString(R.string.Always)};

        backgroundSpinner.setAdapter(new StringArrayAdapter(backgrounds));
        backgroundSpinner.setSelection(SettingsStore.getBackground(context));
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // Stored by position, unlike the unit spinners, which store the item id.
                SettingsStore.setBackground(context, position);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });


        final SwitchCompat forecastDownloadSwitch = view.findViewById(R.id.startGPSOnSwitch);
        // For this switch the stored value 0 means on and 1 means off.
        forecastDownloadSwitch.setChecked(SettingsStore.getAutoUpdate(context) == 0);
        forecastDownloadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onForecastDownloadSwitchChanged(context, buttonView, isChecked));

        final TextView hourlyLabel = view.findViewById(R.id.textView14);
        final SwitchCompat hourlyForecasts = view.findViewById(R.id.switch2);

        // Set before the listener is attached, so restoring the state neither saves nor refreshes
        // forecasts.
        hourlyForecasts.setChecked(SettingsStore.isFullPrecision(context));

        setHourlyLabel(hourlyLabel, hourlyForecasts.isChecked());

        hourlyForecasts.setOnCheckedChangeListener((buttonView, isChecked) -> onHourlyLabelSwitchChanged(hourlyLabel, context, buttonView, isChecked));


        final TextView dailyLabel = view.findViewById(R.id.textView15);
        final SwitchCompat dailyForecasts = view.findViewById(R.id.switch3);

        dailyForecasts.setChecked(SettingsStore.isLongDays(context));

        setDailyLabel(dailyLabel, dailyForecasts.isChecked());

        dailyForecasts.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyLabelSwitchChanged(dailyLabel, context, buttonView, isChecked));

        final TextView warningsLabel = view.findViewById(R.id.updating);


        // The click work runs on a new thread because refreshDelayedBackground sleeps for a second
        // between its two posted steps.
        warningsLabel.setOnClickListener(v -> startBackgroundThread(context, warningsLabel, v));

        final SwitchCompat extendedListSwitch = view.findViewById(R.id.switch7);

        extendedListSwitch.setChecked(SettingsStore.isExtendedList(context));
        extendedListSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onExtendedListSwitchChanged(context, buttonView, isChecked));

        Button relocate = view.findViewById(R.id.relocate);
        // Relocate is offered only when no location is saved; otherwise the button is removed from
        // the layout.
        if (ForecastLocation.loadIds(context).size() > 0) {
            relocate.setVisibility(View.GONE);
        } else
            relocate.setOnClickListener(v -> onRelocateClicked(context, v));
    }

    /**
     * Keeps the larger of the static size and the view's size. A view not yet laid out reports 0
     * by 0, which leaves the 600 by 150 default.
     */
    private static void updateImageSize(ImageView forecastImage) {
        try {
            imageWidth = Math.max(imageWidth, forecastImage.getWidth());
            imageHeight = Math.max(imageHeight, forecastImage.getHeight());
        } catch (Exception e) {
            Log.e("acmeAppsCodeCF", "CF77" + Arrays.toString(e.getStackTrace()));
        }
    }

    private void startFallbackLocationUpdates() {
        try {
            // Cleared so fixes are forwarded again until the next address result arrives.
            addressReceived = false;
            Activity activity = getActivity();
            if (activity == null) return;
            LocationManager locationManager = (LocationManager) activity.getSystemService(Service.LOCATION_SERVICE);
            if (locationManager == null) return;

            // Binding happens before the permission check, so the shared listener points at this
            // fragment even when registration is skipped.
            locationListener.setFragment(this);
            locationListener.setLocationManager(locationManager);

            // Either fine or coarse permission is enough; with neither, no provider is registered.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            try {
                // Each provider present on the device gets updates at most every 10 s and only
                // after 300 m of movement; a missing provider is skipped.
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 300, locationListener);

                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 300, locationListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            Log.e("acmeAppsCodeCF", "LF670: " + e.getLocalizedMessage());
        }
    }

    /**
     * Scans running services for the address service class by name. It returns false when there is
     * no activity or ActivityManager.
     */
    private boolean isFetchServiceRunning() {
        Activity activity = this.getActivity();
        ActivityManager manager;
        if (activity == null || (manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)) == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FetchAddressIntentServiceOld.class.getName().equals(service.service.getClassName())) {
                Log.e("acmeAppsCodeCF", "Service FetchAddressIntentService is working!");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 31337 is handled, and only the first grant result counts. A grant
        // starts updates and checks the switch, which fires onAutoLocationSwitchChanged and starts
        // them again; a denial unchecks it, which stops them.
        if (requestCode == 31337) {
            if (getContext() != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFallbackLocationUpdates();
                if (locationSwitch != null && !locationSwitch.isChecked()) locationSwitch.setChecked(true);
            } else {
                if (locationSwitch != null && locationSwitch.isChecked()) locationSwitch.setChecked(false);
            }
        }
    }

    private void onAutoLocationSwitchChanged(Context context, ImageView locationImage, CompoundButton compoundButton, boolean b) {
        try {
            // The old value is read before saving so the wobble plays only when the stored value
            // actually changes.
            boolean wasAutoLocation = SettingsStore.isAutoLocation(context);
            SettingsStore.setAutoLocation(context, b);
            if (wasAutoLocation != b) ViewAnimations.startWobble(locationImage);

            if (b) {
                LocationFragment.requestLocationPermission(getActivity());
                locationImage.setImageResource(R.drawable.ic_location_on_black_24dp);
                startFallbackLocationUpdates();
            } else {
                locationImage.setImageResource(R.drawable.ic_location_off_black_24dp);
                stopLocationUpdates();
            }
        } catch (Exception e) {
            Log.e("acmeAppsCodeCF", "CF238: " + e.getMessage());
        }
    }

    private void applyBackground(TextView v) {
        v.setBackground(v.getResources().getDrawable(R.drawable.button_style));
    }

    /**
     * Runs on the thread made by startBackgroundThread. It posts openWarningSettings, which shows
     * the disabled style, sleeps 1 s on that thread, then posts restoring the normal button
     * background.
     */
    private void refreshDelayedBackground(Context context, TextView v) {
        Runnable r1 = () -> openWarningSettings(v);
        Runnable r2 = () -> applyBackground(v);
        AppUtils.runBackgroundThenUiForContext(context, null, r1);

        SystemClock.sleep(1000);

        AppUtils.runBackgroundThenUiForContext(context, null, r2);
    }

    private void startBackgroundThread(Context context, TextView v, View clicked) {
        new Thread(() -> refreshDelayedBackground(context, v)).start();
    }

    private static void onExtendedListSwitchChanged(Context context, CompoundButton compoundButton, boolean b) {
        SettingsStore.setExtendedList(context, b);
    }

    /**
     * Saves only when auto location is on and both coordinates are non-zero; a coordinate of
     * exactly 0 counts as unset. Otherwise the add-location screen opens.
     */
    private void onRelocateClicked(Context context, View v) {
        if (SettingsStore.isAutoLocation(context) && weatherData.getLongitudeE6() != 0 && weatherData.getLatitudeE6() != 0) {
            weatherData.save(context);
            getViewController().showForecast(false, true, 1, true);
        } else {
            getViewController().addLocation(true, true);
        }
    }

    private static void doNothing() {
    }

    private static void uncheckSwitch(CompoundButton compoundButton) {
        compoundButton.setChecked(false);
    }

    /**
     * Turning notifications on needs the notification permission. A denial unchecks the switch,
     * which calls this again with false and runs the disable path.
     */
    private void onNotificationSwitchChanged(Context context, CompoundButton compoundButton, boolean b) {
        // Read before any change, so enableNotifications can tell a switch from off to on apart
        // from a repeat.
        boolean before = SettingsStore.isInfoNotification(context);

        if (b) {
            Runnable onAccept = () -> enableNotifications(context, before);
            Runnable onExplain = WeatherSettingsFragment::doNothing;
            Runnable onDeny = () -> uncheckSwitch(compoundButton);
            getViewController().askNotificationPermission(onAccept, onExplain, onDeny);
        } else {
            EventReceiver.cancelAlarms(context, false);
            WeatherNotifications.cancelPermanentNotification(context);
            // Turning off deletes the channel and stores false, so the next enable sees before as
            // false and recreates the channel.
            WeatherNotifications.deletePermanentChannel(context);
            SettingsStore.setInfoNotification(context, false);
        }
    }

    private static void enableNotifications(Context context, boolean before) {
        SettingsStore.setInfoNotification(context, true);
        // Channel creation and its settings screen happen only on a change from off to on; the
        // notification and alarms are refreshed every time.
        if (!before) {
            WeatherNotifications.createPermanentChannel(context);
            WeatherNotifications.openPermanentChannelSettings(context);
        }
        WeatherNotifications.showInfoNotification(context);
        EventReceiver.scheduleAlarms(context);
    }

    private static void onForecastDownloadSwitchChanged(Context context, CompoundButton compoundButton, boolean isChecked) {
        // Topic subscription and the stored flag change together: checked means subscribed with
        // auto update 0, unchecked means unsubscribed with 1.
        if (isChecked) {
            FirebaseMessaging.getInstance().subscribeToTopic("forecastDownloads");
            SettingsStore.setAutoUpdate(context, 0);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("forecastDownloads");
            SettingsStore.setAutoUpdate(context, 1);
        }
    }

    private void onHourlyLabelSwitchChanged(TextView hourlyLabel, Context context, CompoundButton buttonView, boolean isChecked) {
        setHourlyLabel(hourlyLabel, isChecked);
        SettingsStore.setFullPrecision(context, isChecked);
        refreshAllForecasts(context);
    }

    private void onDailyLabelSwitchChanged(TextView dailyLabel, Context context, CompoundButton buttonView, boolean isChecked) {
        setDailyLabel(dailyLabel, isChecked);
        SettingsStore.setLongDays(context, isChecked);
        refreshAllForecasts(context);
    }

    private void openWarningSettings(TextView v) {
        // Shows the disabled look while the warning settings open; refreshDelayedBackground
        // restores the normal style a second later.
        v.setBackground(getResources().getDrawable(R.drawable.button_disabled_style));
        getViewController().showWarningSettings(true, true);
    }

    // Receiver for data sent from FetchAddressIntentService.
    public class LocationResultReceiver extends ResultReceiver {
        /**
         * Results are delivered through this Handler. fetchAddressForLocation creates it on the
         * thread that calls it.
         */
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A null bundle is ignored and leaves addressReceived unchanged.
            if (resultData == null) return;

            try {
                // Set before the result is handled, so even a failed lookup stops the fallback
                // listener from forwarding more fixes.
                addressReceived = true;

                Context context = getContext();
                // Code 0 is handled as success: the returned address becomes the location name
                // with lastLocation's coordinates, and a forecast download follows.
                if (resultCode == 0) {
                    final String address = resultData.getString("com.quaveren.weather.pocketweatherfree.RESULT_DATA_KEY");
                    SettingsStore.setLocationName(context, address);
                    SettingsStore.setLatitude(context, lastLocation.getLatitude());
                    SettingsStore.setLongitude(context, lastLocation.getLongitude());

                    downloadForecastNow();

                } else {
                    Location storedPoint = new Location("geo");
                    storedPoint.setLatitude(SettingsStore.getLatitude(context));
                    storedPoint.setLongitude(SettingsStore.getLongitude(context));

                    // On failure, a fix more than 500 m from the stored point, say 800 m, sets the
                    // placeholder "-"; a nearer fix keeps the stored name. Because "-" has length
                    // 1, the name checks elsewhere treat it as unset.
                    if (storedPoint.distanceTo(lastLocation) > 500) SettingsStore.setLocationName(context, "-");
                    else
                        SettingsStore.setLocationName(context, SettingsStore.getLocationName(context));
                    SettingsStore.setLatitude(context, lastLocation.getLatitude());
                    SettingsStore.setLongitude(context, lastLocation.getLongitude());

                }

                // Only the newest queued fix is replayed, and older ones are dropped.
                if (!pendingLocations.isEmpty()) {
                    final Location last = (Location) pendingLocations.get(pendingLocations.size() - 1);
                    pendingLocations.clear();
                    fetchAddressForLocation(last);
                }
            } catch (Exception e) {
                Log.e("acmeAppsCodeCF", "LF613: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Forwards fixes to the bound fragment until an address result sets addressReceived.
     */
    private static class FallbackLocationListener implements LocationListener {
        WeatherSettingsFragment fragment;
        LocationManager locationManager;

        void setFragment(WeatherSettingsFragment fragment) {
            this.fragment = fragment;
        }

        void setLocationManager(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onLocationChanged(Location location) {
            try {
                // A fragment that is no longer added unregisters the listener from the manager
                // stored at registration.
                if (!fragment.isAdded()) {
                    locationManager.removeUpdates(this);
                    locationManager.removeUpdates(this);
                }

                // Fixes go to whichever fragment setFragment bound last, and only until an address
                // result sets the flag.
                if (location != null && !isAddressReceived()) {
                    fragment.onLocationUpdated(location);
                    Log.d("acmeAppsCodeCF", "Fallback Location changed: " + location.toString());
                }
            } catch (Exception e) {
                Log.e("acmeAppsCodeCF", "LF576: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    private static boolean isAddressReceived() {
        return addressReceived;
    }

    /**
     * Looks up an address only for fixes more than 500 m from the stored point, or nearby while the
     * stored name is a placeholder such as "-". While a lookup runs, the fix is queued, and the
     * receiver replays the newest one.
     */
    private void fetchAddressForLocation(Location location) {
        try {
            Context context = getContext();
            if (context == null) return;

            Location storedPoint = new Location("geo");
            storedPoint.setLatitude(SettingsStore.getLatitude(context));
            storedPoint.setLongitude(SettingsStore.getLongitude(context));

            // A fix 300 m from the stored point with a real name is skipped. The same fix is
            // looked up when the name is "-" or empty, as is any fix beyond 500 m.
            if (storedPoint.distanceTo(location) > 500 || SettingsStore.getLocationName(context).length() <= 1) {
                if (isFetchServiceRunning()) {
                    pendingLocations.add(location);
                    return;
                }
                // lastLocation and a new receiver must be set before startAddressService, which
                // puts both into the intent.
                lastLocation = location;
                resultReceiver = new LocationResultReceiver(new Handler());
                startAddressService();
            }
        } catch (Exception e) {
            Log.e("acmeAppsCodeCF", "LF553: " + e.getLocalizedMessage());
        }
    }

    // Reuses the stored place when the new fix is close to it, otherwise looks up a new address.
    private void onLocationUpdated(Location location) {
        if (location == null) return;

        Context context = getContext();
        if (context != null) {
            Location storedPoint = new Location("geo");
            storedPoint.setLatitude(SettingsStore.getLatitude(context));
            storedPoint.setLongitude(SettingsStore.getLongitude(context));
            String name = SettingsStore.getLocationName(context);

            // A nearby fix with a real name only updates weatherData, storing degrees times
            // 1,000,000 so 51.5 becomes 51500000; no address lookup or download starts here.
            if (storedPoint.distanceTo(location) <= 500 && name.length() > 1) {
                weatherData.setName(name);
                weatherData.setLatitudeE6((int) (location.getLatitude() * 1E6));
                weatherData.setLongitudeE6((int) (location.getLongitude() * 1E6));
            } else {
                fetchAddressForLocation(location);
            }
        }
    }

    private void setDailyLabel(TextView dailyLabel, boolean isChecked) {
        if (isChecked) dailyLabel.setText(getString(R.string.longForecastsYes));
        else dailyLabel.setText(getString(R.string.longForecastsNo));
    }

    private void setHourlyLabel(TextView hourlyLabel, boolean isChecked) {
        if (isChecked) hourlyLabel.setText(getString(R.string.hourlyForecastsYes));
        else hourlyLabel.setText(getString(R.string.hourlyForecastsNo));
    }

    private static void refreshAllForecasts(Context context) {
        // The raw list from loadAll is cast to ForecastLocation. Each entry gets rewindLastUpdate,
        // which the hourly and daily switches use after saving their new value.
        for (ForecastLocation location : (ArrayList<ForecastLocation>) ForecastLocation.loadAll(context)) {
            location.rewindLastUpdate(context);
        }
    }

    private void startAddressService() {
        // Passes the receiver and lastLocation as extras, and the service reports back to
        // LocationResultReceiver. Without an activity nothing starts and the receiver never fires.
        try {
            final Activity activity = getActivity();
            if (activity == null) return;

            Intent intent = new Intent(activity, FetchAddressIntentServiceOld.class);
            intent.putExtra("com.quaveren.weather.pocketweatherfree.RECEIVER", resultReceiver);
            intent.putExtra("com.quaveren.weather.pocketweatherfree.LOCATION_DATA_EXTRA", lastLocation);
            activity.startService(intent);
        } catch (Exception e) {
            Log.e("acmeAppsCodeCF", "LF571: " + e.getLocalizedMessage());
        }
    }

    @SuppressLint("MissingPermission")
    private void stopLocationUpdates() {
        // Both provider registrations end, since both use the one shared static listener.
        try {
            Activity activity = getActivity();
            if (activity == null) return;

            LocationManager locationManager = (LocationManager) activity.getSystemService(Service.LOCATION_SERVICE);
            if (locationManager == null) return;

            locationManager.removeUpdates(locationListener); //remove location callback:
            locationManager.removeUpdates(locationListener);
        }catch (Exception e) {
            AppUtils.logError(e, "acmeAppsCodeCF", "888");
        }
    }

    private void downloadForecastNow() {
        Context context = getContext();
        if (context == null) return;

        // Copies the name and coordinates the receiver just stored into weatherData, converted to
        // degrees times 1,000,000, before the download starts.
        weatherData.setName(SettingsStore.getLocationName(context));
        weatherData.setLatitudeE6((int) (SettingsStore.getLatitude(context) * 1E6));
        weatherData.setLongitudeE6((int) (SettingsStore.getLongitude(context) * 1E6));

        WeatherService.WeatherCallback listener = new WeatherService.WeatherCallback() {

            @Override
            public void onLoaded(ForecastLocation location, boolean b) {
                // A loaded result is saved; errors and progress are ignored.
                location.save(context);
            }

            @Override
            public void onError(int errorCode, ForecastLocation location) {
            }

            @Override
            public void onProgress(int progress) {
            }

        };
        DownloadIntentService.start(context, listener, weatherData);
    }

}
