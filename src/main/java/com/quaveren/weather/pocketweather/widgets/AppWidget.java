/*
 * Draws weather widgets as bitmaps and pushes them to the home screen. Each render method inflates
 * a layout into a detached RelativeLayout and fills it from the latest forecast points of a
 * ForecastLocation. It sorts the conditions into an index from 0 to 9 that picks the condition
 * text, icon and day or night background, then measures, lays out and draws the tree into an
 * ARGB_8888 bitmap. The provider callbacks gather widget ids from four provider classes and update
 * each id on its own thread: updateWidget reads that widget's saved location and background
 * preferences, loads the location, and when the asynchronous load finishes it picks a renderer by
 * the widget's initial layout. It then sets the bitmap and a click intent on RemoteViews.
 * onReceive passes the intent to EventReceiver at most once a minute per instance, then refreshes
 * every widget whenever the intent has a non-empty action.
 */
package com.quaveren.weather.pocketweather.widgets;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.TimeFormatter;

import app.weather.ForecastLocation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.notifications.EventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {

    /**
     * Time in milliseconds when onReceive last handed an intent to EventReceiver. Starting at 0
     * means the first onReceive on an instance always hands it on. It is an instance field, so the
     * one-minute limit is counted per provider object and not across the process.
     */
    private long lastReceiveTime = 0;
    /**
     * Flags for the click PendingIntent built in updateWidget. The static block below sets the
     * final value when the class loads, before any method can read it.
     */
    public static int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

    static {
        // From API 31 every PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE, so it is
        // added to FLAG_UPDATE_CURRENT on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        }
    }

    /**
     * Builds the detailed widget image: time, date, location name, four temperatures, a condition
     * text, a warning label and a condition background. It returns null only when no
     * LayoutInflater service is available. uiBackground 0 clears the background, 1 is light, 2 is
     * dark, 3 is light by day and dark by night, and any other value shows the condition drawable
     * in the moon view and recolours the condition strip.
     */
    public static Bitmap renderDetailedWidget(Context context, ForecastLocation myFL, int uiBackground) {
        int iconid;
        // Stays 0 only if iconid falls outside 0 to 9. The classification below always yields a
        // value in that range, so the switches always assign a drawable.
        int wicon = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        // A bare RelativeLayout is the parent so the inflated root gets RelativeLayout params, and
        // attachToRoot true adds the inflated tree as its child. The tree is never attached to a
        // window and exists only to be drawn into the returned bitmap.
        RelativeLayout viewLayout = new RelativeLayout(context);
        inflater.inflate(R.layout.app_widget_layout, viewLayout, true);
        // Whole seconds since the epoch, used for the time string and isDaytime. It is multiplied
        // back by 1000 for DateUtils, which drops any part of a second.
        long currentTime = System.currentTimeMillis()/1000l;

        RelativeLayout mainLayout = viewLayout.findViewById(R.id.main);

        ImageView ivMoon = viewLayout.findViewById(R.id.moon);
        View weatherColor = viewLayout.findViewById(R.id.weatherColor);

        TextView tvTime = viewLayout.findViewById(R.id.tvTime);
        TextView tvPeriod = viewLayout.findViewById(R.id.tvPeriod);
        TextView tvDate = viewLayout.findViewById(R.id.tvDate);
        TextView tvLocname = viewLayout.findViewById(R.id.tvLocname);
        // The location's own zone, so both time and date show the clock at the forecast place
        // rather than on the device.
        String timeZoneId = myFL.getTimeZoneId(context);
        String currentTimeStr = TimeFormatter.formatDateRange(context, currentTime, timeZoneId);
        Formatter dateFormatter = new Formatter();

        // Start and end are equal, so DateUtils prints one date with an abbreviated month and the
        // year and no time. DateUtils appends to the Formatter it is given, so a fresh Formatter
        // keeps text from earlier calls out of the string.
        String currentDateStr = DateUtils.formatDateRange(context, dateFormatter, currentTime*1000, currentTime*1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR, timeZoneId).toString();

        // Exactly one of the two views gets the time string: tvTime in 24-hour mode, tvPeriod
        // otherwise. The other is blanked so no text left over from the layout stays visible.
        if (DateFormat.is24HourFormat(context)) {
            tvTime.setText(currentTimeStr);
            tvPeriod.setText("");
        }else{
            tvTime.setText("");
            tvPeriod.setText(currentTimeStr);
        }

        tvDate.setText(currentDateStr);

        String locName = myFL.getName();
        tvLocname.setText(locName);

        TextView textTT = viewLayout.findViewById(R.id.textTT);
        // Each temperature takes the value of the latest point for its key, converts it with
        // SettingsStore.getTempValue, rounds it to a whole number and appends the unit string. For
        // example, a converted 21.6 shows as 22 and -0.4 shows as 0.
        textTT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMP,2m").value)), SettingsStore.getTempUnit(context)));
        TextView maxT = viewLayout.findViewById(R.id.maxT);
        maxT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMAX,2m").value)), SettingsStore.getTempUnit(context)));
        TextView minT = viewLayout.findViewById(R.id.minT);
        minT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMIN,2m").value)), SettingsStore.getTempUnit(context)));
        TextView feelsT = viewLayout.findViewById(R.id.feelsT);
        feelsT.setText(String.format(Locale.getDefault(),"%d%s",Math.round( SettingsStore.getTempValue(context, myFL.getLatestPoint("APTMP,2m").value)), SettingsStore.getTempUnit(context)));
        // Only the latest point of each series counts. The two rates decide whether there is
        // precipitation at all, the next three pick its kind, cc picks the cloud band, and li
        // drives the thunder background and the tvLI label.
        float precipSfc = myFL.getLatestPoint("PRATE,s").value;
        float precipConv = myFL.getLatestPoint("CPRAT,s").value;
        float snowRate = myFL.getLatestPoint("CICEP,s").value;
        float rainRate = myFL.getLatestPoint("CFRZR,s").value;
        float rainProb = myFL.getLatestPoint("CPOFP,s").value;
        float cc = myFL.getLatestPoint("TCDC,ea").value;
        float li = myFL.getLatestPoint("4LFTX,s").value;
        String conditions = "";
        // Decides the day or night drawable set below and the light or dark background when
        // uiBackground is 3.
        boolean isDay = SettingsStore.isDaytime(myFL, currentTime);

        // Either rate times 3600 must reach 0.05. A precipSfc of 0.00002 gives 0.072 and enters
        // this branch, while 0.00001 gives 0.036 and falls through to the cloud tests. Inside, the
        // checks run in order and the first match wins: snowRate above 0 gives index 0 even if
        // rainRate is also positive, then rainRate, then rainProb at 90 or more, then at 10 or
        // more, and otherwise plain rain.
        if ((precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            if (snowRate > 0.0) {
                conditions = context.getString(R.string.ice_pellets);
                iconid = 0;
            } else if (rainRate > 0.0) {
                conditions = context.getString(R.string.frain);
                iconid = 1;
            } else if (rainProb >= 90.0) {
                conditions = context.getString(R.string.snowfall);
                iconid = 2;
            } else if (rainProb >= 10.0) {
                conditions = context.getString(R.string.frain);
                iconid = 3;
            } else {
                conditions = context.getString(R.string.rain);
                iconid = 4;
            }
        } else if (cc > 80.0) {
            // Without precipitation, cc is compared with strict greater-than bands. Above 80 gives
            // index 5, above 60 gives 6, above 40 gives 7, above 20 gives 8, and anything else
            // gives 9. So cc of exactly 80 gives 6 and exactly 20 gives 9. Indices 5 and 6 share
            // one text but use different drawables.
            conditions = context.getString(R.string.cloudy_overcast);
            iconid = 5;
        } else if (cc > 60.0) {
            conditions = context.getString(R.string.cloudy_overcast);
            iconid = 6;
        } else if (cc > 40.0) {
            conditions = context.getString(R.string.sky_cloudy);
            iconid = 7;
        } else if (cc > 20.0) {
            conditions = context.getString(R.string.few_clouds);
            iconid = 8;
        } else {
            conditions = context.getString(R.string.clear_sky);
            iconid = 9;
        }

        // The thunder drawable replaces the normal one only when li is below -2 and the index is 0
        // to 5, meaning precipitation or cc above 80. With li -3 and cc 70, the index is 6 and the
        // mostly cloudy drawable stays.
        if (li < -2.0f && iconid < 6) {
            wicon = isDay?R.drawable.bg_day_thunder:R.drawable.bg_night_thunder;
        } else {
            // The day and night switches map the same ten indices. Indices 1 and 3 share the
            // freezing rain drawable in both sets.
            if (isDay){
                switch(iconid){
                    case 0:
                        wicon = R.drawable.bg_day_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_day_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_day_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_day_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_day_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_day_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_day_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_day_clear;
                        break;
                }

            }else{
                switch(iconid) {
                    case 0:
                        wicon = R.drawable.bg_night_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_night_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_night_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_night_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_night_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_night_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_night_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_night_clear;
                        break;
                }
            }
        }

        // Every branch of the classification sets conditions, so the empty starting value never
        // reaches the view.
        TextView v = viewLayout.findViewById(R.id.wcd);
        v.setText(conditions);
        // The strip gets the condition colour first. Icon mode further down overwrites it with the
        // icon background colour, so this call must stay before the background selection.
        weatherColor.setBackgroundColor(context.getResources().getColor(R.color.widget_condition_background));


        TextView tvLI = viewLayout.findViewById(R.id.tvLI);
        // The label shows whenever li is below -2, whatever the index, unlike the thunder
        // background, which also needs an index below 6. INVISIBLE keeps the label's space, so the
        // other views do not shift when it is hidden.
        if (li<-2f) {
            tvLI.setVisibility(View.VISIBLE);
        }else{
            tvLI.setVisibility(View.INVISIBLE);
        }
        //BACKGROUND SELECTION
        if (uiBackground == 0){//none
            // Resource id 0 removes any background. With the ARGB_8888 bitmap below, the area
            // behind the views stays transparent.
            mainLayout.setBackgroundResource(0);
        } else if (uiBackground == 1){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
        } else if (uiBackground == 2){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
        } else if (uiBackground == 3){//auto
            if (isDay) {
                mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
            }else{
                mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
            }
        }else{//icon
            // Only this fallback branch sets the moon image. In the other modes the moon view
            // keeps whatever the layout file gives it.
            ivMoon.setImageResource(wicon);
            weatherColor.setBackgroundColor(context.getResources().getColor(R.color.widget_icon_background));

        }

        // The view is never attached to a window, so measure and layout must be called by hand
        // before draw, or the children have no size or position. UNSPECIFIED in both directions
        // lets the layout take its natural wrap-content size.
        viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        viewLayout.layout(0, 0, viewLayout.getMeasuredWidth(), viewLayout.getMeasuredHeight());

        // The bitmap takes the measured size exactly. Bitmap.createBitmap throws
        // IllegalArgumentException if either size is 0.
        Bitmap bmp = Bitmap.createBitmap(viewLayout.getMeasuredWidth(),
                viewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        viewLayout.draw(canvas);

        return bmp;
    }

    /**
     * Shows the same header, location and temperatures as the detailed renderer. The picture and
     * its description come from AppUtils.buildWeatherIcon instead of the local text choice. The 0
     * to 9 index is worked out only to pick the moon drawable for icon mode, and this layout has
     * no condition strip or warning label.
     */
    public static Bitmap renderImageWidget(Context context, ForecastLocation myFL, int uiBackground) {
        int iconid;
        int wicon = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        RelativeLayout viewLayout = new RelativeLayout(context);
        // A different layout resource from the detailed renderer, but the same view ids are looked
        // up, so both layouts must define them.
        inflater.inflate(R.layout.app_widget_layout_image, viewLayout, true);
        long currentTime = System.currentTimeMillis()/1000l;

        RelativeLayout mainLayout = viewLayout.findViewById(R.id.main);

        ImageView ivMoon = viewLayout.findViewById(R.id.moon);

        TextView tvTime = viewLayout.findViewById(R.id.tvTime);
        TextView tvPeriod = viewLayout.findViewById(R.id.tvPeriod);
        TextView tvDate = viewLayout.findViewById(R.id.tvDate);
        TextView tvLocname = viewLayout.findViewById(R.id.tvLocname);
        String timeZoneId = myFL.getTimeZoneId(context);
        String currentTimeStr = TimeFormatter.formatDateRange(context, currentTime, timeZoneId);
        Formatter dateFormatter = new Formatter();

        String currentDateStr = DateUtils.formatDateRange(context, dateFormatter, currentTime*1000, currentTime*1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR, timeZoneId).toString();

        if (DateFormat.is24HourFormat(context)) {
            tvTime.setText(currentTimeStr);
            tvPeriod.setText("");
        }else{
            tvTime.setText("");
            tvPeriod.setText(currentTimeStr);
        }

        tvDate.setText(currentDateStr);

        String locName = myFL.getName();
        tvLocname.setText(locName);

        TextView textTT = viewLayout.findViewById(R.id.textTT);
        textTT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMP,2m").value)), SettingsStore.getTempUnit(context)));
        TextView maxT = viewLayout.findViewById(R.id.maxT);
        maxT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMAX,2m").value)), SettingsStore.getTempUnit(context)));
        TextView minT = viewLayout.findViewById(R.id.minT);
        minT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMIN,2m").value)), SettingsStore.getTempUnit(context)));
        TextView feelsT = viewLayout.findViewById(R.id.feelsT);
        feelsT.setText(String.format(Locale.getDefault(),"%d%s",Math.round( SettingsStore.getTempValue(context, myFL.getLatestPoint("APTMP,2m").value)), SettingsStore.getTempUnit(context)));
        float precipSfc = myFL.getLatestPoint("PRATE,s").value;
        float precipConv = myFL.getLatestPoint("CPRAT,s").value;
        float snowRate = myFL.getLatestPoint("CICEP,s").value;
        float rainRate = myFL.getLatestPoint("CFRZR,s").value;
        float rainProb = myFL.getLatestPoint("CPOFP,s").value;
        float cc = myFL.getLatestPoint("TCDC,ea").value;
        float li = myFL.getLatestPoint("4LFTX,s").value;
        boolean isDay = SettingsStore.isDaytime(myFL, currentTime);

        // Same thresholds and order as the detailed renderer, but only the index is kept, because
        // the text comes from buildWeatherIcon.
        if ((precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            if (snowRate > 0.0) {
                iconid = 0;
            } else if (rainRate > 0.0) {
                iconid = 1;
            } else if (rainProb >= 90.0) {
                iconid = 2;
            } else if (rainProb >= 10.0) {
                iconid = 3;
            } else {
                iconid = 4;
            }
        } else if (cc > 80.0) {
            iconid = 5;
        } else if (cc > 60.0) {
            iconid = 6;
        } else if (cc > 40.0) {
            iconid = 7;
        } else if (cc > 20.0) {
            iconid = 8;
        } else {
            iconid = 9;
        }

        // Same thunder rule: li below -2 together with an index from 0 to 5.
        if (li < -2.0f && iconid < 6) {
            wicon = isDay?R.drawable.bg_day_thunder:R.drawable.bg_night_thunder;
        } else {
            if (isDay){
                switch(iconid){
                    case 0:
                        wicon = R.drawable.bg_day_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_day_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_day_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_day_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_day_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_day_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_day_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_day_clear;
                        break;
                }

            }else{
                switch(iconid) {
                    case 0:
                        wicon = R.drawable.bg_night_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_night_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_night_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_night_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_night_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_night_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_night_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_night_clear;
                        break;
                }
            }
        }

        //BACKGROUND SELECTION
        // The one-element arrays are slots read back after the call. A slot the call leaves unset
        // stays null.
        Bitmap[] bitmaps = new Bitmap[1];
        String[] descArray = new String[1];
        // buildWeatherIcon gets the same currentTime as the rest of this method, so the icon and
        // the time and date texts describe the same moment.
        AppUtils.buildWeatherIcon(context, myFL, descArray, bitmaps, currentTime);
        Bitmap iconBM = bitmaps[0];


        ImageView ivWeatherPictoC = viewLayout.findViewById(R.id.weatherPictoC);
        // The same bitmap goes into both image views. If the slot was left null,
        // setImageBitmap(null) leaves the view empty.
        ivWeatherPictoC.setImageBitmap(iconBM);
        ImageView ivWeatherPictoCmsize = viewLayout.findViewById(R.id.weatherPictoCmsize);
        ivWeatherPictoCmsize.setImageBitmap(iconBM);

        TextView v = viewLayout.findViewById(R.id.wcd);
        // A null description shows as empty text, because TextView treats null as an empty string.
        v.setText(descArray[0]);


        // Same background modes as the detailed renderer, except that icon mode sets only the moon
        // image, because this layout has no colour strip to recolour.
        if (uiBackground == 0){//none
            mainLayout.setBackgroundResource(0);
        } else if (uiBackground == 1){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
        } else if (uiBackground == 2){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
        } else if (uiBackground == 3){//auto
            if (isDay) {
                mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
            }else{
                mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
            }
        }else{//icon
            ivMoon.setImageResource(wicon);

        }

        // The same measure, layout and draw sequence as the detailed renderer, sized by the image
        // layout's natural content.
        viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        viewLayout.layout(0, 0, viewLayout.getMeasuredWidth(), viewLayout.getMeasuredHeight());

        Bitmap bmp = Bitmap.createBitmap(viewLayout.getMeasuredWidth(),
                viewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        viewLayout.draw(canvas);

        return bmp;
    }

    /**
     * Builds the compact image: location name, current and feels-like temperatures, a composed
     * weather icon and the background. There is no time or date. The icon drawable is chosen
     * together with the 0 to 9 index, the icon size follows the device's screen size class, and li
     * decides how the icon is composed.
     */
    public static Bitmap renderCompactWidget(Context context, ForecastLocation myFL, int uiBackground) {
        int iconResource;
        // The second layer passed to createMixedIcon and createOverlayIcon when li is at or below
        // -2.
        int iconbackResource = R.drawable.icon_thunder_badge;
        int icon;
        int wicon = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        RelativeLayout viewLayout = new RelativeLayout(context);
        inflater.inflate(R.layout.app_widget_medium_layout, viewLayout, true);
        long currentTime = System.currentTimeMillis()/1000l;

        RelativeLayout mainLayout = viewLayout.findViewById(R.id.main);

        ImageView ivMoon = viewLayout.findViewById(R.id.moon);

        TextView tvLocname = viewLayout.findViewById(R.id.tvLocname);

        String locName = myFL.getName();
        tvLocname.setText(locName);

        TextView textTT = viewLayout.findViewById(R.id.textTT);
        // Only two temperatures are shown here, and no min or max is read.
        textTT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMP,2m").value)), SettingsStore.getTempUnit(context)));
        TextView feelsT = viewLayout.findViewById(R.id.feelsT);
        feelsT.setText(String.format(Locale.getDefault(),"%d%s",Math.round( SettingsStore.getTempValue(context, myFL.getLatestPoint("APTMP,2m").value)), SettingsStore.getTempUnit(context)));

        float precipSfc = myFL.getLatestPoint("PRATE,s").value;
        float precipConv = myFL.getLatestPoint("CPRAT,s").value;
        float snowRate = myFL.getLatestPoint("CICEP,s").value;
        float rainRate = myFL.getLatestPoint("CFRZR,s").value;
        float rainProb = myFL.getLatestPoint("CPOFP,s").value;
        float cc = myFL.getLatestPoint("TCDC,ea").value;
        float li = myFL.getLatestPoint("4LFTX,s").value;
        boolean isDay = SettingsStore.isDaytime(myFL, currentTime);

        // Same thresholds as the other renderers, but each case also picks a drawable. For indices
        // 0 to 5 the drawable is the same by day and night. For 6 to 9 isDay chooses between the
        // day and night versions.
        if ((precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            if (snowRate > 0.0) {
                iconResource = R.drawable.icon_snow;
                icon = 0;
            } else if (rainRate > 0.0) {
                iconResource = R.drawable.icon_freezing_rain;
                icon = 1;
            } else if (rainProb >= 90.0) {
                iconResource = R.drawable.icon_snow;
                icon = 2;
            } else if (rainProb >= 10.0) {
                iconResource = R.drawable.icon_freezing_rain;
                icon = 3;
            } else {
                iconResource = R.drawable.icon_rain;
                icon = 4;
            }
        } else if (cc > 80.0) {
            iconResource = R.drawable.icon_overcast;
            icon = 5;
        } else if (cc > 60.0) {
            iconResource = isDay?R.drawable.icon_mostly_cloudy_day:R.drawable.icon_mostly_cloudy_night;
            icon = 6;
        } else if (cc > 40.0) {
            iconResource = isDay?R.drawable.icon_cloudy_day:R.drawable.icon_cloudy_night;
            icon = 7;
        } else if (cc > 20.0) {
            iconResource = isDay?R.drawable.icon_few_clouds_day:R.drawable.icon_few_clouds_night;
            icon = 8;
        } else {
            iconResource = isDay?R.drawable.icon_clear_day:R.drawable.icon_clear_night;
            icon = 9;
        }

        int iconSizeRes;
        // The mask keeps only the size class bits of screenLayout. Large and xlarge get the large
        // icon dimension, and small, normal and undefined get the small one.
        int deviceSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (deviceSize == Configuration.SCREENLAYOUT_SIZE_LARGE || deviceSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            iconSizeRes = R.dimen.weather_icon_size_large;
        }else{
            iconSizeRes = R.dimen.weather_icon_size_small;
        }

        // Every branch below either assigns iconBM or throws. Two tests pick the method. If cc is
        // above 60 or there is precipitation, createMixedIcon is used; otherwise createOverlayIcon
        // is used. li above -2 gives a plain tinted icon, li from above -6 up to -2 uses
        // color_special_icon2, and li at or below -6 uses color_special_icon1. For example, li -2
        // takes the icon2 path and li -6 takes the icon1 path.
        Bitmap iconBM = null;

        // any failure while composing the icon falls back to the plain tinted icon
        if (cc > 60.0 || (precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            // The fallback call inside each catch block is not wrapped in a try of its own. If it
            // throws, the exception leaves this method.
            if (li > -2f) {
                try {
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                }
            } else {
                if (li > -6f) {
                    try {
                        iconBM = SettingsStore.createMixedIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon2, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                } else {
                    try {
                        iconBM = SettingsStore.createMixedIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon1, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                }
            }
        } else {
            if (li > -2f) {
                try {
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                }
            } else {
                if (li > -6f) {
                    try {
                        // createOverlayIcon is used only when neither cc above 60 nor
                        // precipitation holds. Otherwise the arguments match the createMixedIcon
                        // calls above.
                        iconBM = SettingsStore.createOverlayIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon2, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                } else {
                    try {
                        iconBM = SettingsStore.createOverlayIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon1, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                }
            }
        }

        // Uses the same drawable mapping as the other renderers. The badge starts at li -2
        // inclusive, but the thunder background needs li strictly below -2, so li -2 gives a
        // badged icon over a normal background.
        if (li < -2.0f && icon < 6) {
            wicon = isDay?R.drawable.bg_day_thunder:R.drawable.bg_night_thunder;
        } else {
            if (isDay){
                switch(icon){
                    case 0:
                        wicon = R.drawable.bg_day_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_day_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_day_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_day_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_day_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_day_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_day_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_day_clear;
                        break;
                }

            }else{
                switch(icon){
                    case 0:
                        wicon = R.drawable.bg_night_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_night_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_night_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_night_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_night_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_night_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_night_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_night_clear;
                        break;
                }
            }
        }

        //BACKGROUND SELECTION
        ImageView ivWeatherPictoC = viewLayout.findViewById(R.id.weatherPictoC);
        // The composed icon goes into both image views of the layout.
        ivWeatherPictoC.setImageBitmap(iconBM);
        ImageView ivWeatherPictoCmsize = viewLayout.findViewById(R.id.weatherPictoCmsize);
        ivWeatherPictoCmsize.setImageBitmap(iconBM);

        // Same four background modes plus icon mode. Here too only the moon image changes in icon
        // mode.
        if (uiBackground == 0){//none
            mainLayout.setBackgroundResource(0);
        } else if (uiBackground == 1){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
        } else if (uiBackground == 2){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
        } else if (uiBackground == 3){//auto
            if (isDay) {
                mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
            }else{
                mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
            }
        }else{//icon
            ivMoon.setImageResource(wicon);

        }

        // Sized by the compact layout's wrap-content measurement, and the bitmap must not be
        // created before layout runs.
        viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        viewLayout.layout(0, 0, viewLayout.getMeasuredWidth(), viewLayout.getMeasuredHeight());

        Bitmap bmp = Bitmap.createBitmap(viewLayout.getMeasuredWidth(),
                viewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        viewLayout.draw(canvas);

        return bmp;
    }

    /**
     * Builds the smallest image: the current temperature, the composed icon and the background.
     * The icon and background logic matches the compact renderer step for step, including the
     * screen-size dimension and the li thresholds.
     */
    public static Bitmap renderMinimalWidget(Context context, ForecastLocation myFL, int uiBackground) {
        int iconResource;
        int wicon = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        RelativeLayout viewLayout = new RelativeLayout(context);
        // The minimal layout must define textTT, moon, main and both picture ids. No other text
        // views are filled here.
        inflater.inflate(R.layout.app_widget_minimal_layout, viewLayout, true);
        long currentTime = System.currentTimeMillis()/1000l;

        RelativeLayout mainLayout = viewLayout.findViewById(R.id.main);

        ImageView ivMoon = viewLayout.findViewById(R.id.moon);

        TextView textTT = viewLayout.findViewById(R.id.textTT);
        textTT.setText(String.format(Locale.getDefault(),"%d%s", Math.round(SettingsStore.getTempValue(context, myFL.getLatestPoint("TMP,2m").value)), SettingsStore.getTempUnit(context)));

        // The badge layer used for the mixed and overlay icons when li is at or below -2.
        int iconbackResource = R.drawable.icon_thunder_badge;

        float precipSfc = myFL.getLatestPoint("PRATE,s").value;
        float precipConv = myFL.getLatestPoint("CPRAT,s").value;
        float snowRate = myFL.getLatestPoint("CICEP,s").value;
        float rainRate = myFL.getLatestPoint("CFRZR,s").value;
        float rainProb = myFL.getLatestPoint("CPOFP,s").value;
        float cc = myFL.getLatestPoint("TCDC,ea").value;
        float li = myFL.getLatestPoint("4LFTX,s").value;
        boolean isDay = SettingsStore.isDaytime(myFL, currentTime);

        int icon;
        // The index is kept alongside the drawable only to choose the background drawable further
        // down.
        if ((precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            if (snowRate > 0.0) {
                iconResource = R.drawable.icon_snow;
                icon = 0;
            } else if (rainRate > 0.0) {
                iconResource = R.drawable.icon_freezing_rain;
                icon = 1;
            } else if (rainProb >= 90.0) {
                iconResource = R.drawable.icon_snow;
                icon = 2;
            } else if (rainProb >= 10.0) {
                iconResource = R.drawable.icon_freezing_rain;
                icon = 3;
            } else {
                iconResource = R.drawable.icon_rain;
                icon = 4;
            }
        } else if (cc > 80.0) {
            iconResource = R.drawable.icon_overcast;
            icon = 5;
        } else if (cc > 60.0) {
            iconResource = isDay?R.drawable.icon_mostly_cloudy_day:R.drawable.icon_mostly_cloudy_night;
            icon = 6;
        } else if (cc > 40.0) {
            iconResource = isDay?R.drawable.icon_cloudy_day:R.drawable.icon_cloudy_night;
            icon = 7;
        } else if (cc > 20.0) {
            iconResource = isDay?R.drawable.icon_few_clouds_day:R.drawable.icon_few_clouds_night;
            icon = 8;
        } else {
            iconResource = isDay?R.drawable.icon_clear_day:R.drawable.icon_clear_night;
            icon = 9;
        }

        int iconSizeRes;
        // Large and xlarge screens get the large dimension, and all other size classes get the
        // small one.
        int deviceSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (deviceSize == Configuration.SCREENLAYOUT_SIZE_LARGE || deviceSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            iconSizeRes = R.dimen.weather_icon_size_large;
        }else{
            iconSizeRes = R.dimen.weather_icon_size_small;
        }

        // Same three li bands and the same choice between mixed and overlay as in the compact
        // renderer. The plain tinted icon is also what each catch block falls back to.
        Bitmap iconBM = null;

        // any failure while composing the icon falls back to the plain tinted icon
        if (cc > 60.0 || (precipConv * 3600.0f) >= 0.05 || (precipSfc * 3600.0f) >= 0.05) {
            if (li > -2f) {
                try {
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                }
            } else {
                if (li > -6f) {
                    try {
                        iconBM = SettingsStore.createMixedIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon2, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                } else {
                    try {
                        iconBM = SettingsStore.createMixedIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon1, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                }
            }
        } else {
            if (li > -2f) {
                try {
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                } catch (Exception e) {
                    e.printStackTrace();
                    iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                }
            } else {
                if (li > -6f) {
                    try {
                        iconBM = SettingsStore.createOverlayIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon2, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                } else {
                    try {
                        iconBM = SettingsStore.createOverlayIcon(context, iconResource, 0, iconbackResource, R.color.color_special_icon1, iconSizeRes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iconBM = SettingsStore.createTintedIcon(context, iconResource, 0, iconSizeRes);
                    }
                }
            }
        }

        // li below -2 together with an index from 0 to 5 gives the thunder background. At exactly
        // -2 the icon is badged but the background is not thunder.
        if (li < -2.0f && icon < 6) {
            wicon = isDay?R.drawable.bg_day_thunder:R.drawable.bg_night_thunder;
        } else {
            if (isDay){
                switch(icon){
                    case 0:
                        wicon = R.drawable.bg_day_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_day_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_day_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_day_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_day_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_day_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_day_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_day_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_day_clear;
                        break;
                }

            }else{
                switch(icon){
                    case 0:
                        wicon = R.drawable.bg_night_ice_pellets;
                        break;
                    case 1:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 2:
                        wicon = R.drawable.bg_night_snow;
                        break;
                    case 3:
                        wicon = R.drawable.bg_night_freezing_rain;
                        break;
                    case 4:
                        wicon = R.drawable.bg_night_rain;
                        break;
                    case 5:
                        wicon = R.drawable.bg_night_overcast;
                        break;
                    case 6:
                        wicon = R.drawable.bg_night_mostly_cloudy;
                        break;
                    case 7:
                        wicon = R.drawable.bg_night_cloudy;
                        break;
                    case 8:
                        wicon = R.drawable.bg_night_few_clouds;
                        break;
                    case 9:
                        wicon = R.drawable.bg_night_clear;
                        break;
                }
            }
        }

        ImageView ivWeatherPictoC = viewLayout.findViewById(R.id.weatherPictoC);
        // Both picture views get the same bitmap, as in the other icon renderers.
        ivWeatherPictoC.setImageBitmap(iconBM);
        ImageView ivWeatherPictoCmsize = viewLayout.findViewById(R.id.weatherPictoCmsize);
        ivWeatherPictoCmsize.setImageBitmap(iconBM);

        // uiBackground values other than 0 to 3 all reach the icon mode branch, including negative
        // ones.
        if (uiBackground == 0){//none
            mainLayout.setBackgroundResource(0);
        } else if (uiBackground == 1){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
        } else if (uiBackground == 2){
            mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
        } else if (uiBackground == 3){//auto
            if (isDay) {
                mainLayout.setBackgroundResource(R.drawable.widget_bg_light);
            }else{
                mainLayout.setBackgroundResource(R.drawable.widget_bg_dark);
            }
        }else{//icon
            ivMoon.setImageResource(wicon);

        }

        // Measure, layout, then draw into a bitmap of the measured size, the same sequence as in
        // the other three renderers.
        viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        viewLayout.layout(0, 0, viewLayout.getMeasuredWidth(), viewLayout.getMeasuredHeight());

        Bitmap bmp = Bitmap.createBitmap(viewLayout.getMeasuredWidth(),
                viewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        viewLayout.draw(canvas);

        return bmp;
    }

    /**
     * Shortcut that gets the AppWidgetManager and collects ids from all four provider classes.
     */
    private static int[] getAllWidgetIds(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return getAllWidgetIdsFrom(context,appWidgetManager);
    }
    /**
     * Joins the ids in the order AppWidget, AppWidgetMedium, AppWidgetSmall, AppWidgetImage. Each
     * copy starts at the sum of the earlier lengths, so lengths 2, 1, 0 and 3 give offsets 0, 2, 3
     * and 3 and a total of 6. An empty array adds nothing.
     */
    private static int[] getAllWidgetIdsFrom(Context context, AppWidgetManager appWidgetManager){
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
        int[] mediumIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetMedium.class));
        int[] smallIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetSmall.class));
        int[] imageIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetImage.class));

        int[] fullids = new int[ids.length + mediumIds.length+smallIds.length+imageIds.length];
        System.arraycopy(ids, 0, fullids, 0, ids.length);
        System.arraycopy(mediumIds, 0, fullids, ids.length, mediumIds.length);
        System.arraycopy(smallIds, 0, fullids, ids.length+mediumIds.length, smallIds.length);
        System.arraycopy(imageIds, 0, fullids, ids.length+mediumIds.length+smallIds.length, imageIds.length);

        return fullids;
    }

    /**
     * Runs on a worker thread started by onUpdate. Any exception thrown before updateWidget
     * returns is logged with its message and stack trace and goes no further, so one failing
     * widget does not stop the others.
     */
    private void updateWidgetSafely(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        try {
            updateWidget(context, appWidgetManager, appWidgetId);
        } catch (Exception e){
            Log.e("exampleCodeAW","AW106 "+e.getMessage()+" "+ Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Counts only AppWidget and AppWidgetImage instances and treats a null id array as zero. The
     * medium and small providers are left out of this check.
     */
    public static boolean hasAppOrImageWidgets(Context context){
        int numWidgets = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
        int[] imageIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetImage.class));
        numWidgets = (ids != null)?ids.length:0;
        numWidgets += (imageIds != null)?imageIds.length:0;
        return numWidgets != 0;
    }
    /**
     * Calls onUpdate on a new provider instance directly, without a broadcast. Each id across all
     * four providers then gets its own worker thread.
     */
    public static void refreshAllWidgets(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = getAllWidgetIdsFrom(context, appWidgetManager);
        AppWidget widgetProvider = new AppWidget();
        widgetProvider.onUpdate(context, appWidgetManager, ids);
    }

    /**
     * True when at least one widget of any of the four providers exists.
     */
    public static boolean hasAnyWidgets(Context context){
        return getAllWidgetIds(context).length != 0;
    }

    /**
     * Needs getAppWidgetInfo to return info for the id, because its initialLayout chooses both the
     * RemoteViews layout and the renderer. If either the location or the background preference is
     * missing or empty, the method returns without changing the widget. The widget is pushed only
     * from the loadAsync callback.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        Log.d("exampleCodeAW","updateAppWidget "+appWidgetId);

        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        int layoutId = info.initialLayout;
        // The widget stays on its initial layout, and the rendered bitmap later goes into its
        // image view.
        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        Random random = new Random();

        String locid = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "locationId");
        String backg = AppWidgetConfigureActivity.loadPref(context, appWidgetId, "background");

        if (locid == null || locid.isEmpty() || backg == null || backg.isEmpty()){
            return;
        }else{
            // If locid does not parse as a long, the first stored location id is used instead.
            // locid is rewritten so the click intent carries the id that is actually loaded.
            long id = -1;
            try {
                id = Long.parseLong(locid);
            } catch (Exception e){
                e.printStackTrace();
                ArrayList<Long> ids = ForecastLocation.loadIds(context);
                id = ids.get(0);
                locid = ""+id;//update locid with real loc
            }
            ForecastLocation myFL = new ForecastLocation();
            boolean success = myFL.loadById(context, id);
            // If loading fails, the first stored location is tried. With no stored locations the
            // widget is left as it is. The result of that second load is not checked.
            if (!success){
                ArrayList<Long> ids = ForecastLocation.loadIds(context);
                if (ids.size() > 0) {
                    myFL.loadById(context, ids.get(0));
                    locid = ""+ids.get(0);//update locid with real loc
                } else {
                    return;
                }
            }
            // A background preference that does not parse leaves 0, the mode that clears the
            // background.
            int uiBackground = 0;
            try {
                uiBackground = Integer.parseInt(backg);
            } catch (Exception e){
                e.printStackTrace();
            }

            // Opens MainActivity with the location id as a string extra, so a click goes to the
            // location this widget shows.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("location",locid);

            // The data URI is built from the widget id. Intent.filterEquals compares data but not
            // extras, so with request code 0 each widget still gets its own PendingIntent instead
            // of all widgets sharing one.
            String bundleId = "#togetituniqie"+appWidgetId+random.nextInt(30);
            Uri data = Uri.withAppendedPath(Uri.parse("myapp://widget/id/" + bundleId),
                    String.valueOf(appWidgetId));
            notificationIntent.setData(data);
            // FLAG_UPDATE_CURRENT gives a request matching an existing PendingIntent this
            // intent's extras.
            views.setOnClickPendingIntent(R.id.main, PendingIntent.getActivity(context, 0, notificationIntent, AppWidget.pendingIntentFlags));

            // The anonymous callback can only capture effectively final locals. uiBackground is
            // assigned twice, so it is copied into a variable assigned once.
            int uiBackgroundCopy = uiBackground;
            // Nothing is pushed until onLoaded runs. On a timeout the widget keeps whatever it
            // showed before. The callback captures views, layoutId, appWidgetId, context and
            // appWidgetManager from this call.
            myFL.loadAsync(new ForecastLocation.StructureCallback() {
                @Override
                public void onTimeout() {

                }

                @Override
                public void onLoaded(ForecastLocation loaded) {
                    // layoutId chooses the renderer: app_widget uses renderImageWidget,
                    // app_widget_medium uses renderCompactWidget, app_widget_minimal uses
                    // renderMinimalWidget, and any other layout uses renderDetailedWidget. All
                    // four put their bitmap into the same image view.
                    if (layoutId == R.layout.app_widget){
                        Bitmap bmp = renderImageWidget(context, loaded, uiBackgroundCopy);
                        views.setImageViewBitmap(R.id.image, bmp);
                    } else if (layoutId == R.layout.app_widget_medium){
                        Bitmap bmp = renderCompactWidget(context, loaded, uiBackgroundCopy);
                        views.setImageViewBitmap(R.id.image, bmp);
                    }else if (layoutId == R.layout.app_widget_minimal){
                        Bitmap bmp = renderMinimalWidget(context, loaded, uiBackgroundCopy);
                        views.setImageViewBitmap(R.id.image, bmp);
                    }else{
                        Bitmap bmp = renderDetailedWidget(context, loaded, uiBackgroundCopy);
                        views.setImageViewBitmap(R.id.image, bmp);
                    }

                    // The pin shows when the latest TMP point's timestamp is more than 14400
                    // seconds from now in either direction, because of the absolute value. A point
                    // 18000 seconds old shows it, and one 10800 seconds old hides it.
                    if (Math.abs(loaded.getLatestPoint("TMP,2m").timestamp-(System.currentTimeMillis()/1000)) > 14400){//4 hours
                        views.setViewVisibility(R.id.locationPin, View.VISIBLE);
                    }else{
                        views.setViewVisibility(R.id.locationPin, View.INVISIBLE);
                    }
                    // Sends the whole RemoteViews, bitmap, pin state and click intent together,
                    // replacing the widget's content in one call.
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                }
            });

        }
    }

    /**
     * Returns at once: each id gets its own thread, so widgets load in parallel and can finish in
     * any order. All threads share the same context and manager.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("exampleCodeAW","onUpdate");
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            new Thread(() -> updateWidgetSafely(context, appWidgetManager, appWidgetId)).start();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("exampleCodeAW","onDeleted");

        // Removes both keys that updateWidget needs. Any later update for these ids then returns
        // before rendering.
        for (int appWidgetId : appWidgetIds) {
            AppWidgetConfigureActivity.deletePref(context, appWidgetId, "background");
            AppWidgetConfigureActivity.deletePref(context, appWidgetId, "locationId");
        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("exampleCodeAW","onEnabled");
        // The platform calls onEnabled when the first widget of this provider is added. The alarms
        // started here keep the app's scheduled events running.
        EventReceiver.scheduleAlarms(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("exampleCodeAW","onDisabled");
        // The platform calls onDisabled when the last widget of this provider is removed, and the
        // alarms are cancelled with false as the second argument.
        EventReceiver.cancelAlarms(context, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider.onReceive first routes the standard widget actions to onUpdate,
        // onDeleted, onEnabled and onDisabled. The action check below then runs for every intent
        // with an action, including those standard ones.
        super.onReceive(context, intent);
        // The intent goes to EventReceiver only if more than 60000 ms have passed since the last
        // hand-off. With the last one at 1,000,000 ms, the next is allowed after 1,060,000 ms.
        // lastReceiveTime is updated only when the hand-off happens.
        if (System.currentTimeMillis() > lastReceiveTime+ (60l * 1000l)){
            new EventReceiver().onReceive(context, intent);
            lastReceiveTime = System.currentTimeMillis();
        }
        Log.d("exampleCodeAW","onReceive "+intent.getAction());

        // Any non-empty action refreshes every widget of all four providers. The loop before
        // onUpdate only logs the ids.
        if (intent.getAction() != null && !intent.getAction().isEmpty()){
            Log.d("exampleCodeAW","onReceive performing "+intent.getAction()+"!");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = getAllWidgetIdsFrom(context, appWidgetManager);
            Log.d("exampleCodeAW","ids len: "+ids.length);
            for (int id : ids) {
                Log.d("exampleCodeAW","id: "+id);
            }

            onUpdate(context, appWidgetManager, ids);

        }
    }


}
