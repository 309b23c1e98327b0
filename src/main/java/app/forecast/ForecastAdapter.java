/*
 * Turns a location's model forecast into a row of day cards, each with a label, date, weather icon
 * and temperature graph. The constructor runs the work in a fixed order. buildDays cuts the
 * temperature series into 24-hour windows centred on local noon, then computeRanges fills each
 * window's low and high and links them to the neighbouring days. Next, assignIcons picks each
 * day's icon from precipitation, cloud, stability, humidity, wind and visibility, and a shared
 * temperature scale and card width are worked out. Binding only reads the prepared DayItem fields.
 * The window scans assume every point list is in ascending time order, since they stop at the
 * first sample past the window end.
 */
package app.forecast;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.TimeFormatter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import app.locationpicker.BaseFragment;
import app.weather.ForecastLocation;
import app.weather.ForecastPoint;

/**
 * RecyclerView adapter with one item per DayItem in days; the context and presenter are held
 * through weak references and dropped on detach.
 */
public class ForecastAdapter extends RecyclerView.Adapter {

    private static final String APP_TAG = "sampleWeatherMDFLA";

    // Minimum hourly precipitation that counts as rain
    private static final double PRECIPITATION_THRESHOLD = 0.05;

    /**
     * One forecast day. windowStart and windowEnd are epoch seconds 12 hours either side of local
     * noon, and the prev/next fields copy the neighbouring days' ranges for the graph.
     */
    private static class DayItem {
        long windowStart, windowEnd;
        long sunrise, sunset;
        String label = "";
        Bitmap icon = null;
        /**
         * The prev and next values keep these starting values until computeRanges copies in a
         * neighbour's range; the first day's prev values become its own range instead.
         */
        float prevMax = Float.MIN_VALUE, maxTemp = Float.MIN_VALUE, nextMax = Float.MIN_VALUE;
        float prevMin = Float.MAX_VALUE, minTemp = Float.MAX_VALUE, nextMin = Float.MAX_VALUE;
        /**
         * Set to -1 for the first day, +1 for the last day (and for a lone day), and 0 for the
         * rest; computeRanges uses position > -1 to decide whether to link a day to the one before
         * it.
         */
        int position = 0;
        /**
         * Counts primary samples strictly inside the window; onDayClicked needs at least 8 before
         * it opens the detail view.
         */
        int sampleCount = 0;
    }

    /**
     * Pixel width given to every card: a fifth of the display width, but never less than the
     * minimum width dimension; it stays 0 if no window manager is found.
     */
    private int cardWidth;

    private final ArrayList days = new ArrayList<>(); // List of days which compose the weather forecast

    /**
     * Set once in the constructor across all days and passed to every graph, so all cards share
     * one vertical scale.
     */
    private float minValue = Float.MAX_VALUE, maxValue = Float.MIN_VALUE; // Auto-scale between min and max values

    private ForecastLocation dataSource;
    /**
     * Held weakly so the adapter does not keep the screen or presenter alive; every use checks
     * get() for null.
     */
    private WeakReference contextRef, presenterRef;

    /**
     * Weather Icon Adapter
     * Uses precipitation, cloud cover, stability and humidity model data
     * to decide for an icon for each day
     */
    private void assignIcons(ArrayList forecast) {
        // Model data load
        ArrayList convective = dataSource.getPointsFor("CPRAT,s");
        ArrayList grid = dataSource.getPointsFor("PRATE,s");

        // After alignment, index i in grid and convective refers to the same time, which
        // rainLikelihood and maxWithOffset rely on when they pair the two lists by index.
        alignLists( grid, convective );

        ArrayList iceL = dataSource.getPointsFor("CICEP,s");
        ArrayList frzrL = dataSource.getPointsFor("CFRZR,s");
        ArrayList snowL = dataSource.getPointsFor("CPOFP,s");

        ArrayList clouds = dataSource.getPointsFor("TCDC,ea");
        ArrayList csLifted4 = dataSource.getPointsFor("4LFTX,s");
        ArrayList tempMinL = dataSource.getPointsFor("TMIN,2m");
        ArrayList tempL = dataSource.getPointsFor("TMP,2m");
        ArrayList dewL = dataSource.getPointsFor("DPT,2m");
        ArrayList relHumL = dataSource.getPointsFor("RH,2m");
        ArrayList uL = dataSource.getPointsFor("UGRD,10m");
        ArrayList vL = dataSource.getPointsFor("VGRD,10m");
        ArrayList visL = dataSource.getPointsFor("VIS,s");

        // Analyze the precipitation type of each day
        for (DayItem day : (ArrayList<DayItem>) forecast) {
            // These stay 0 unless the day reaches the precipitation threshold, so dry days never
            // reach the snow or freezing checks.
            float ice = 0;
            float frzr = 0;
            float snow = 0;

            // Rates are multiplied by 3600 before each threshold test; for example a rate of
            // 0.00002 gives 0.072, which passes the 0.05 threshold.
            float c_rate = maxOver(day, convective, 0);
            float g_rate = maxOver(day, grid, 0);
            if( c_rate * 3600 >= PRECIPITATION_THRESHOLD || g_rate * 3600 >= PRECIPITATION_THRESHOLD ) {
                ice = maxWithOffset(day, iceL, grid, convective, 0);
                frzr = maxWithOffset(day, frzrL, grid, convective, 0);
                snow = maxWithOffset(day, snowL, grid, convective, 0);
                // Ignore precipitation that shows up in too few samples of the day
                double likelihood = rainLikelihood(day, grid, convective, 0);
                // Zeroing both rates sends the day down the cloud-based icon branch; ice, frzr and
                // snow keep their values but are then never read.
                if (likelihood < 0.5) {
                    c_rate = 0;
                    g_rate = 0;
                }
            }

            float cloud = averageOver(day, clouds, 0);
            // The highest stability value in the window picks the special badge colour further
            // down.
            float lifted = maxOver(day, csLifted4, 0);


            // The grid rate wins whenever it reaches the threshold, even if the convective one is
            // larger. For example, c=0.1 and g=0.06 per hour give 0.06, while c=0.1 and g=0.02
            // give 0.1.
            float precipitation = c_rate * 3600;
            if( g_rate * 3600 >= PRECIPITATION_THRESHOLD )
                precipitation = g_rate * 3600;

            int baseicon = R.drawable.icsun;
            if ( precipitation >= PRECIPITATION_THRESHOLD ) {
                baseicon = R.drawable.icrain;

                // Ice and freezing flags are checked before the snow percentage. Snow of 90 or
                // more gives the snow icon, 10 to 89 gives mixed, and below 10 leaves rain.
                if (ice > 0.5) {
                    baseicon = R.drawable.icsnow;
                } else if (frzr > 0.5) {
                    baseicon = R.drawable.icrainsnow;
                } else if( snow >= 90 ) { // %
                    baseicon = R.drawable.icsnow;
                } else if( snow >= 10 ) { // %
                    baseicon = R.drawable.icrainsnow;
                }
            } else {
                // Cloud cover bands, checked from the top: 65 picks iccloudw, 45 picks icmcloud
                // and 15 keeps the sun.
                if (cloud > 80) {
                    baseicon = R.drawable.iccloud;
                } else if (cloud > 60) {
                    baseicon = R.drawable.iccloudw;
                } else if (cloud > 40) {
                    baseicon = R.drawable.icmcloud;
                } else if (cloud > 20) {
                    baseicon = R.drawable.icmsun;
                } else
                    baseicon = R.drawable.icsun;
            }

            int base = 0;
            Context context = (Context) contextRef.get();
            // If the context has been collected, the method returns, and this day and all later
            // days keep a null icon.
            if( context == null ) return;
            // The screen size class picks which dimension resource sets the generated icon size.
            int screenlayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch( screenlayout ) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    base = R.dimen.large_icon_size;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    base = R.dimen.xlarge_icon_size;
                    break;
                default:
                    base = R.dimen.normal_icon_size;
            }

            Bitmap resource = null;
            // For cloudy or wet days the badge is mixed into the icon, and otherwise it is
            // overlaid. Above -2 no badge is added, from above -6 up to -2 it uses the second
            // special colour, and at -6 or below the first.
            if ((cloud > 60) || ( precipitation >= PRECIPITATION_THRESHOLD ) ) {
                if( lifted > -2 ) {   // Stable
                    resource =  SettingsStore.createTintedIcon(context, baseicon, 0, base);
                } else if( lifted > -6 ) {
                    resource = SettingsStore.createMixedIcon(context, baseicon, 0, R.drawable.icspecialtiny, R.color.color_special_icon2, base);
                } else {
                    resource = SettingsStore.createMixedIcon(context, baseicon, 0, R.drawable.icspecialtiny, R.color.color_special_icon1, base);
                }
            } else if( lifted > -2 ) {   // Stable
                resource = SettingsStore.createTintedIcon(context, baseicon, 0, base);
            } else if( lifted > -6 ) {
                resource = SettingsStore.createOverlayIcon(context, baseicon, 0, R.drawable.icspecialtiny, R.color.color_special_icon2, base);
            } else {
                resource = SettingsStore.createOverlayIcon(context, baseicon, 0, R.drawable.icspecialtiny, R.color.color_special_icon1, base);
            }

            float temp = averageOver(day, tempL, 0);
            float tempMin = averageOver(day, tempMinL, 0);
            float dew = averageOver(day, dewL, 0);
            float relHum = averageOver(day, relHumL, 0);
            // The lowest visibility in the window is used, so a single poor sample can trigger the
            // badge below.
            float vis = minOver(day, visL, 0);
            // Mean wind speed over the window; it is 0 if the wind lists fail to read, which meets
            // the calm test below.
            float wind = averageWind(day, uL, vL, 0);

            // The lower of the two temperature means is compared with the dew point.
            temp = Math.min(temp,tempMin);

            // Overlay for calm humid air near the dew point, or for poor visibility
            if( (wind < 2.5) && (relHum > 94) && (temp <= dew+1.5) ) {
                // Example: wind 1.8, humidity 96, temperature 10.2 and dew point 9.0 gives 10.2 <=
                // 10.5, so the badge is added; both branches add the same badge.
                resource = SettingsStore.overlayBadge(
                        context, resource, 0, R.drawable.icoconditions, 0,
                        base);
            } else if( vis < 300 ) {
                resource = SettingsStore.overlayBadge(
                        context, resource, 0, R.drawable.icoconditions, 0,
                        base);
            }

            day.icon = resource;
        }
    }

    // Computes each day's temperature range and links it to the neighbouring days
    private void computeRanges(ArrayList forecast, ArrayList days) {
        // pos is shared across days and never reset, so each sample is visited once in total; this
        // relies on the days being in ascending window order.
        int pos = 0;
        DayItem prev = null;
        for (DayItem day : (ArrayList<DayItem>) days) {
            while (pos < forecast.size()) {
                ForecastPoint sample = (ForecastPoint) forecast.get(pos);
                // A sample exactly at windowEnd counts toward this day and is consumed, so the
                // next day never sees it. The loop breaks only on a sample past windowEnd, and
                // that sample is left for the next day.
                if( ( day.windowStart <= sample.timestamp ) && (sample.timestamp <= day.windowEnd ) ) {
                    if (day.minTemp > sample.value)
                        day.minTemp = sample.value;
                    if (day.maxTemp < sample.value)
                        day.maxTemp = sample.value;
                } else if( sample.timestamp >= day.windowEnd ) {
                    break;
                }
                pos++;
            }
            // A day's range is complete before it is linked, so prev.nextMax and prev.nextMin
            // receive final values.
            if( ( day.position > -1 ) && ( prev != null ) ) {
                day.prevMax = prev.maxTemp;
                day.prevMin = prev.minTemp;
                prev.nextMax = day.maxTemp;
                prev.nextMin = day.minTemp;
            } else {
                day.prevMax = day.maxTemp;
                day.prevMin = day.minTemp;
            }
            prev = day;
        }
    }


    private void buildDays( ArrayList forecast, ArrayList days ) {
        // Epoch seconds, the same unit as ForecastPoint timestamps and the day windows.
        long timestamp = System.currentTimeMillis() / 1000; // Current time

        // The stored longitude is degrees times one million, so 30500000 becomes 30.5.
        double averageLongitude = dataSource.getLongitudeE6() / 1_000_000.0;
        // Rounds down to a multiple of 86400; for example 100000 becomes 86400.
        long todayStart = (long)Math.floor( timestamp / 86400.0 ) * 86400; // Today 00:00 UTC in posix

        Context context = (Context)contextRef.get();
        if(context == null)	return;
        String dataTimezoneId = dataSource.getTimeZoneId(context);
        TimeZone systemTimezone = TimeZone.getDefault();
        // Falls back to the device time zone when the location has no zone id.
        TimeZone dataTimezone = ( (dataTimezoneId == null) || (dataTimezoneId.isEmpty()) ) ? systemTimezone : TimeZone.getTimeZone(dataTimezoneId);

        // Build days between current and max timestamp
        long firstPt = todayStart - 12 * 3600; // 12 hours before today 00:00
        long lastPt;
        // The last sample bounds the loop; if reading it throws (for example on an empty list),
        // the fallback leaves 0 for an empty list, so no day is built.
        try {
            lastPt = ((ForecastPoint) forecast.get(forecast.size()-1)).timestamp;
        } catch (Exception e) {
            lastPt = 0;
            for(Object forecastPoint : forecast) {
                ForecastPoint point = (ForecastPoint) forecastPoint;
                try {
                    lastPt = point.timestamp;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // Each day value is a UTC noon, starting one day before today's UTC midnight. This makes
        // sure the local day containing now is built even when its local noon falls before UTC
        // midnight.
        for( long day = firstPt; day <= lastPt; day += 24 * 3600 ){
            // Shift to the location's local time
            long midday = day - ( (dataTimezoneId != null && !dataTimezoneId.isEmpty()) ?
                    ((long) (dataTimezone.getOffset(day * 1_000) / 1_000)) : // Get the timezone offset at that point
                    ((long) (3600.0 * averageLongitude / 15.0)) );           // Time offset estimated from the longitude
            // Element 0 is taken as sunrise and element 1 as sunset.
            long[] times = SettingsStore.getSunWindow( dataSource, day );
            long sunrise = times[0];
            long sunset = times[1];
            // A 0 sun time counts as missing, and local noon is used instead.
            if( sunrise == 0 ) sunrise = midday;
            if( sunset == 0 ) sunset = midday;

            DayItem dayItem = new DayItem();
            // The window runs from 12 hours before to 12 hours after local noon, so each day
            // covers local midnight to midnight.
            dayItem.windowStart = midday - 12 * 3600;
            dayItem.sunrise = sunrise;
            dayItem.sunset = sunset;
            dayItem.windowEnd = midday + 12 * 3600;

            // Only the day whose window strictly contains now is labelled today; other days get
            // the weekday abbreviation, formatted at local noon in the data time zone.
            if( (timestamp > dayItem.windowStart) && (timestamp < dayItem.windowEnd) ) {
                dayItem.label = context.getResources().getString(R.string.today).toUpperCase();
            } else {
                dayItem.label = TimeFormatter.formatDate("EEE", midday, Locale.getDefault(), dataTimezone);
            }

            // Days whose window ended before now are dropped; this is why starting a day early is
            // harmless.
            if( timestamp <= dayItem.windowEnd ) {
                days.add(dayItem); // Only days which haven't finished
            }
        }

        // Prepare Statistics
        int pos = 0;
        // The first day gets -1 and the last gets +1; with one day both writes hit the same item
        // and the later +1 wins.
        if(days.size()>0) {
            ((DayItem)days.get(0)).position = -1;
            ((DayItem)days.get(days.size()-1)).position = +1;
            if (days.size()==1) {
                ((DayItem) days.get(0)).position = +1;
                ((DayItem) days.get(0)).prevMax = ((DayItem) days.get(0)).maxTemp;
                ((DayItem) days.get(0)).prevMin = ((DayItem) days.get(0)).minTemp;
            }
        }
        // Same shared-index walk as computeRanges, but with strict bounds. A sample exactly at
        // windowEnd is counted in neither day, and one past windowEnd stops the scan and is
        // examined again for the next day.
        for (DayItem day : (ArrayList<DayItem>) days) {
            while (pos < forecast.size()) {
                ForecastPoint sample = (ForecastPoint) forecast.get(pos);
                if( ( day.windowStart < sample.timestamp ) && (sample.timestamp < day.windowEnd ) ) {
                    day.sampleCount++;
                }
                if( sample.timestamp > day.windowEnd ) {
                    break;
                }
                pos++;
            }
        }
    }


    /**
     * Arithmetic mean of values whose timestamp lies in the closed window, starting at index pos;
     * for example 10, 14 and 12 give 12.
     */
    private float averageOver(DayItem day, ArrayList forecast, int pos) {
        int count = 0;
        float sum = 0;
        while (pos < forecast.size()) {
            ForecastPoint sample = (ForecastPoint) forecast.get(pos);
            // The else branch is reached only for samples outside the window, so the break fires
            // only once a sample is past windowEnd, and earlier samples are skipped.
            if( ( day.windowStart <= sample.timestamp ) && (sample.timestamp <= day.windowEnd ) ) {
                sum += sample.value;
                count++;
            } else if( sample.timestamp >= day.windowEnd ) {
                break;
            }
            pos++;
        }
        return sum / count;
    }

    /**
     * Pairs u and v by index and windows by the v timestamp; each pair adds its speed, so u=3 and
     * v=4 add 5.
     */
    private float averageWind(DayItem day, ArrayList u, ArrayList v, int pos) {
        int count = 0;
        float sum = 0;
        try {
            while( ( pos < u.size() ) && ( pos < v.size() ) ) {
                ForecastPoint y = (ForecastPoint) v.get(pos);
                ForecastPoint x = (ForecastPoint) u.get(pos);
                if (( day.windowStart <= y.timestamp ) && (y.timestamp <= day.windowEnd)) {
                    sum += Math.sqrt(Math.pow(x.value, 2.0) + Math.pow(y.value, 2.0));
                    count++;
                } else if (y.timestamp >= day.windowEnd) {
                    break;
                }
                pos++;
            }
        } catch (Exception e ) {
            AppUtils.logError(e, APP_TAG, "607" );
            // Any exception while reading the lists yields 0 after logging.
            return 0;
        }
        return sum / count;
    }

    /**
     * Returns -Float.MAX_VALUE when no sample is in the window.
     */
    private float maxOver(DayItem day, ArrayList forecast, int pos) {
        // If no sample falls in the window, the result times 3600 is still negative, so the day
        // fails the threshold test in assignIcons.
        float max = -Float.MAX_VALUE;
        while (pos < forecast.size()) {
            ForecastPoint sample = (ForecastPoint) forecast.get(pos);
            if( ( day.windowStart <= sample.timestamp ) && (sample.timestamp <= day.windowEnd ) ) {
                max = max <= sample.value ? sample.value : max;
            } else if( sample.timestamp >= day.windowEnd ) {
                break;
            }
            pos++;
        }
        return max;
    }

    /**
     * Keeps the highest asource value inside the day, but only at times where the grid or
     * convective rate at the matching index reaches the threshold. spos starts at the grid index
     * whose timestamp equals asource's first point. If no index matches, spos becomes 0.
     * asource must not be empty.
     */
    private float maxWithOffset(DayItem day, ArrayList asource, ArrayList grid, ArrayList convective, int pos) {
        long timestamp = ((ForecastPoint) asource.get(pos)).timestamp;
        // The matching search starts one index before pos, clamped to 0; with pos 0 it starts at
        // the head of grid.
        int spos = Math.max( 0, pos-1 );
        int size = Math.min(grid.size(), convective.size());
        while( ( spos < size ) && ( timestamp != ((ForecastPoint) grid.get(spos)).timestamp ) ) {
            spos++;
        }
        if( spos == size )
            spos = 0;
        float max = Float.MIN_VALUE;
        while (pos < asource.size()) {
            ForecastPoint sample = (ForecastPoint) asource.get(pos);
            // When the grid time at spos is later than the sample, spos steps back one, so the
            // rate read is not ahead of the sample's time.
            if( ( spos>0 ) && ( spos<size ) ) { // Time shift if needed
                if( ((ForecastPoint) grid.get(spos)).timestamp > sample.timestamp )
                    spos--;
            }
            float x1 = 0;
            float x2 = 0;
            try {
                // Rates are read only while spos is in 0..size-1; elsewhere both stay 0 and the
                // sample cannot raise the max.
                if( spos<size ) {
                    x1 = ((ForecastPoint) grid.get(spos)).value;
                    x2 = ((ForecastPoint) convective.get(spos)).value;
                }
            } catch (Exception e ) {
                Log.e( APP_TAG, "MDFLA415 " + Arrays.toString( e.getStackTrace() ) );
            }
            if( ( day.windowStart <= sample.timestamp ) && (sample.timestamp <= day.windowEnd ) ) {
                // A value counts only if a rate at the matching index reaches the threshold; for
                // example, a snow value of 50 at a time when both rates are below 0.05 per hour is
                // ignored.
                if( ( max <= sample.value ) && ( ( x2*3600 >= PRECIPITATION_THRESHOLD ) || ( x1*3600 >= PRECIPITATION_THRESHOLD ) ) )
                    max = sample.value;
            } else if( sample.timestamp >= day.windowEnd ) {
                break;
            }
            // spos and pos move together, keeping the grid index in step with the asource index
            // after the initial offset.
            spos++;
            pos++;
        }
        return max;
    }

    /**
     * Lowest value in the closed window. It returns Float.MAX_VALUE when no sample falls in the
     * window, so the visibility badge test then fails.
     */
    private float minOver(DayItem day, ArrayList forecast, int pos) {
        float min = Float.MAX_VALUE;
        while (pos < forecast.size()) {
            ForecastPoint sample = (ForecastPoint) forecast.get(pos);
            if( ( day.windowStart <= sample.timestamp ) && (sample.timestamp <= day.windowEnd ) ) {
                min = min >= sample.value ? sample.value : min;
            } else if( sample.timestamp >= day.windowEnd ) {
                break;
            }
            pos++;
        }
        return min;
    }

    /**
     * Pairs the two rate lists by index, so the lists must be aligned. It counts the samples in
     * the window (count) and those where either rate reaches the threshold (countp).
     */
    private float rainLikelihood(DayItem day, ArrayList pr1, ArrayList pr2, int pos) {
        int count = 0;
        int countp = 0;
        int size = Math.min(pr1.size(), pr2.size());
        while (pos < size) {
            ForecastPoint sample1 = (ForecastPoint) pr1.get(pos);
            ForecastPoint sample2 = (ForecastPoint) pr2.get(pos);
            float x1=0;
            float x2=0;
            try {
                x1 = sample1.value;
                x2 = sample2.value;
            } catch (Exception e ) {
                Log.e( APP_TAG, "MDFLA415 " + Arrays.toString( e.getStackTrace() ) );
            }

            if( ( day.windowStart <= sample1.timestamp ) && (sample1.timestamp <= day.windowEnd ) ) {
                count++;
                if ( ( x2*3600 >= PRECIPITATION_THRESHOLD ) || ( x1*3600 >= PRECIPITATION_THRESHOLD ) ) {
                    countp++;
                }
            } else if( sample1.timestamp >= day.windowEnd ) {
                break;
            }
            pos++;
        }

        // Returns only 1 or 0, so the 0.5 test in assignIcons is a yes/no. Examples: count 4 with
        // countp 1 gives 1, count 8 with countp 1 gives 0, count 24 with countp 5 gives 0 and
        // countp 6 gives 1.
        if( countp > 0 && count <= 4 )
            return 1;
        if( countp > 1 && count <= 8 )
            return 1;
        if( countp > 5 )
            return 1;
        return 0;
    }

    /**
     * Opens the detail view for the day's window when enough samples exist, and otherwise shows a
     * message that the summary is missing.
     */
    private void onDayClicked( DayItem day, long time0, long timeN, Context context, View view ) {
        BaseFragment presenter = (BaseFragment) presenterRef.get();
        if( presenter == null ) return;
        if( day.sampleCount >= 8 ) {
            presenter.getViewController().showDayDetails( true, true,
                    dataSource.getDatabaseId(), time0, timeN );
        } else {
            presenter.getViewController().showMessage(
                    context.getString(R.string.selected_day_summary_missing));
        }
    }

    // Drops leading points until both lists start at the same timestamp
    private void alignLists( ArrayList list1, ArrayList list2 ) {
        // Each pass drops whichever head is earlier; heads of 0 and 3600 remove the first list's
        // head. Both lists must share a timestamp, or one runs empty and get(0) throws.
        while( ( (ForecastPoint) list1.get(0)).timestamp != ((ForecastPoint) list2.get(0)).timestamp ) {
            if( ( (ForecastPoint) list1.get(0)).timestamp < ((ForecastPoint) list2.get(0)).timestamp ) {
                list1.remove(0);
            } else {
                list2.remove(0);
            }
        }
    }


    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Looks up the card's views once per inflation so rebinding only sets their content; rangeText
     * shows the day's date.
     */
    static class ForecastViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final TextView rangeText;
        final TextView labelText;
        final ImageView iconView;
        final LinearLayout chartContainer;

        ForecastViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.cell);
            rangeText = view.findViewById(R.id.hum_value);
            labelText = view.findViewById(R.id.label);
            iconView = view.findViewById(R.id.weather_icon);
            chartContainer = view.findViewById(R.id.chart_container);
        }
    }

    public void bindDay(ForecastViewHolder holder, int pos) {
        // The width is applied before the null checks, so every card gets the shared width even
        // when nothing else is bound.
        ViewGroup.LayoutParams layoutParams = holder.card.getLayoutParams();
        layoutParams.width = cardWidth;
        holder.card.setLayoutParams(layoutParams);

        // After detach, dataSource is null and binding stops here.
        if(dataSource == null) {
            return;
        }
        DayItem day;
        try {
            day = (DayItem) days.get(pos);
        } catch (Exception e ) {
            Log.e( APP_TAG, "Empty day! " + pos );
            return;
        }

        holder.labelText.setText(day.label);

        Context context = (Context) contextRef.get();
        if(context == null)	return;

        String dataTimezoneId = dataSource.getTimeZoneId(context);

        final int flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_NO_YEAR;
        // windowEnd minus 12 hours is local noon; it is converted to milliseconds and passed as
        // both start and end, so a single date is formatted in the data time zone.
        long startTime = (day.windowEnd - 12 * 3600) * 1_000;
        String startAsString = DateUtils.formatDateRange(context, new Formatter(), startTime, startTime, flags, dataTimezoneId).toString();
        holder.rangeText.setText(startAsString);

        try {
            holder.iconView.setImageBitmap(day.icon);
        } catch (Exception e ) {
            Log.e( APP_TAG, "Error Bitmap setting! " + pos );
        }

        // A new graph is built on every bind from this day's range, its neighbours' ranges, the
        // shared scale and the card width.
        TemperatureGraphView graph = new TemperatureGraphView(context, minValue, maxValue, day.maxTemp, day.prevMax, day.nextMax, day.minTemp, day.prevMin, day.nextMin, day.position, cardWidth);
        // Recycled holders still carry the previous graph, so it is removed before the new one is
        // added.
        if(holder.chartContainer.getChildCount()>0)
            holder.chartContainer.removeAllViews();
        holder.chartContainer.addView( graph );

        // The listener captures this bind's day and context, so a recycled card always opens the
        // day it currently shows.
        holder.card.setOnClickListener( view -> onDayClicked( day, day.windowStart, day.windowEnd, context, view ) );

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindDay((ForecastViewHolder) viewHolder, pos);
    }

    @Override
    public ForecastViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_day, viewGroup, false);
        return new ForecastViewHolder(view);
    }


    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears the days and drops the references, so later binds return early and getItemCount
        // reports 0.
        days.clear();
        dataSource = null;
        contextRef = new WeakReference( null );
        presenterRef = new WeakReference( null );
    }

    public ForecastAdapter(Context context, BaseFragment presenter, ForecastLocation forecastData) {
        super();
        // A null context or a null forecast leaves the adapter with no days; in the second case
        // the context reference is already set.
        if(context == null)	return;
        contextRef = new WeakReference( context );
        if(forecastData == null)	return;
        presenterRef = new WeakReference( presenter );
        dataSource = forecastData;

        // Build chart data
        ArrayList primaryForecast = dataSource.getPointsFor("TMP,2m");

        // The order matters: computeRanges needs the windows from buildDays, and assignIcons reads
        // those windows too.
        buildDays( primaryForecast, days );

        computeRanges( primaryForecast, days );

        assignIcons(days);

        // Calculate minimum and maximum values among all days
        for (DayItem day : (ArrayList<DayItem>) days) {
            // Takes the widest range over all days for the shared graph scale.
            if (day.maxTemp >= maxValue)
                maxValue = day.maxTemp;
            if (day.minTemp <= minValue)
                minValue = day.minTemp;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // For example, a 1080-pixel-wide display gives 216, which the minimum cell width
            // dimension may raise.
            width /= 5;
            cardWidth = Math.max(width, context.getResources().getDimensionPixelSize(R.dimen.day_cell_min_width));
        }
    }
}
