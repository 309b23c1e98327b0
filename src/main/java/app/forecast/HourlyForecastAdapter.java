/*
 * Builds and displays an hourly forecast strip for one location in a RecyclerView. The constructor
 * does all data work up front. It picks a start time, selects the hourly temperature points that
 * form the rows, and fills parallel lists of pressure, wind, precipitation and icon values. It
 * also records the min and max of each series as a shared scale. bindItem then reads those lists
 * by row position, drawing one graph slice per row with its neighbours' values, and a row tap
 * opens a dialog built directly from the forecast data at that timestamp.
 * onDetachedFromRecyclerView empties most lists, so the adapter reports zero items afterwards.
 */
package app.forecast;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.TimeFormatter;
import app.locationpicker.BaseFragment;
import app.weather.ForecastLocation;
import app.weather.ForecastPoint;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.adapters.VTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * Every per-row list is filled only in the constructor and indexed by row position in bindItem.
 * Its item count comes from points alone.
 */
public class HourlyForecastAdapter extends RecyclerView.Adapter {
    /**
     * Stays null when the constructor returns early. bindItem treats null as "no data" and only
     * restores view visibility.
     */
    private ForecastLocation forecastData;
    /**
     * Accepted temperature points in time order; each entry is one row.
     */
    private final ArrayList points = new ArrayList<>();
    /**
     * minValue and maxValue are updated by every accepted temperature point and passed unchanged
     * to every row's graph, so all rows share one vertical scale.
     */
    private float minValue = Float.MAX_VALUE;
    private float maxValue = Float.MIN_VALUE;
    /**
     * Combined precipitation per step, stored as display-rounded values converted back to raw
     * units. maxPrecipitation is taken from this list.
     */
    private final ArrayList precipitations = new ArrayList<>();
    /**
     * Pressure points from the chosen series, starting at the first row time. minPressure and
     * maxPressure hold their range.
     */
    private final ArrayList pressures = new ArrayList<>();
    /**
     * Stays 0 when the pressure-at-MSL setting is on. Otherwise it holds the latest "PRMSL,msl"
     * value minus the latest "PRES,s" value and is handed to each PressureGraphView.
     */
    private float pressureChange = 0;
    private float minPressure = Float.MAX_VALUE;
    private float maxPressure = Float.MIN_VALUE;
    /**
     * Wind magnitudes sqrt(u² + v²) built from the paired "UGRD,10m" and "VGRD,10m" points.
     * minWind and maxWind give their shared scale.
     */
    private final ArrayList windSpeeds = new ArrayList<>();
    private float minWind = Float.MAX_VALUE;
    private float maxWind = Float.MIN_VALUE;
    /**
     * Arrow rotation in degrees for each wind entry, applied with setRotation in bindItem.
     */
    private final ArrayList windRotations = new ArrayList<>();
    /**
     * Wind source bearing text per entry, for example "270°".
     */
    private final ArrayList windLabels = new ArrayList<>();
    /**
     * One flag per row. It is true when that row's day of year, in the location's time zone,
     * differs from the previous row's. The first entry is always false.
     */
    private final ArrayList isNewDay = new ArrayList<>();
    /**
     * Copied from SettingsStore.getPrecipitationConversion. A value of 1 selects three-decimal
     * rounding and formatting; any other value uses one decimal.
     */
    private int unitSystem = 0;
    /**
     * Starts at 0, so an all-dry forecast leaves it at 0. bindItem only divides by it when it or
     * the row value reaches 0.05.
     */
    private float maxPrecipitation = 0;
    /**
     * One icon per precipitation step. The list can be shorter than precipitations when the
     * "PRATE,s" lookup runs out.
     */
    private final ArrayList radarImages = new ArrayList<>();
    /**
     * Time zone of the forecast location. It is used for day boundaries and for every time and
     * date label.
     */
    private String timeZoneId;
    /**
     * Holds the fragment weakly, so the adapter does not keep it alive. It is reset to an empty
     * reference on detach, and showDetailDialog then skips trackDialog.
     */
    private WeakReference listenerRef;

    /**
     * startTime is in seconds, like every ForecastPoint timestamp (they are multiplied by 1000 for
     * Date). A value of 0 or less means "start at the latest 'CPRAT,s' point". A positive value
     * limits the rows to 24 hours from it. Any exception is logged, leaving the lists as filled so
     * far.
     */
    public HourlyForecastAdapter(
            Context context,
            BaseFragment listener,
            ForecastLocation forecastData,
            long startTime) {
        // The listener reference is set before the null checks, so it exists even when the adapter
        // ends up empty.
        try {
            listenerRef = new WeakReference(listener);
            // An early return leaves forecastData null and every list empty, so getItemCount
            // returns 0.
            if (context == null) return;
            if (forecastData == null) return;
            // unitSystem is read before the precipitation loop because the rounding there depends
            // on it.
            unitSystem = SettingsStore.getPrecipitationConversion(context);
            ArrayList temperaturePoints = forecastData.getPointsFor("TMP,2m");
            // The first "CPRAT,s" point marks the earliest time the rows may start. An empty
            // series throws here and is caught below, leaving no rows.
            long radarStartTime = ((ForecastPoint) forecastData.getPointsFor("CPRAT,s").get(0)).timestamp;
            long currentTime;
            // Example: startTime 1000 with the first rate point at 1600 gives currentTime 1600, so
            // rows never begin before rate data exists.
            if (startTime > 0) {
                currentTime = Math.max(startTime, radarStartTime);
            } else {
                // Without a requested start, the later of the first and the latest-point rate
                // timestamps is used as the first row time.
                currentTime = Math.max(radarStartTime, forecastData.getLatestPoint("CPRAT,s").timestamp);
            }
            // lastTime tracks the newest accepted row. It later bounds the pressure, wind and
            // precipitation loops.
            long lastTime = currentTime;

            timeZoneId = forecastData.getTimeZoneId(context);
            this.forecastData = forecastData;

            int dayNumber = 0;
            // The calendar is set to the location's zone, so DAY_OF_YEAR changes at local midnight
            // there, not in the device's zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(java.util.TimeZone.getTimeZone(timeZoneId));

            // Scans the temperature series in order and builds the rows. It also sets lastTime,
            // which the later loops rely on.
            for (int i = 0; i < temperaturePoints.size(); i++) {
                ForecastPoint point = (ForecastPoint) temperaturePoints.get(i);
                if (point.timestamp >= currentTime) {
                    // A point is kept when it lies less than 432000 s after currentTime and at
                    // most 10800 s after the previous kept point. lastTime only moves on
                    // acceptance, so the first gap over 10800 s rejects every later point.
                    // Example: kept 0, 3600, 7200, then a point at 21600 ends the rows.
                    if (((point.timestamp - currentTime) < 432000) && (point.timestamp - lastTime <= 10800)) {
                        // With a requested start, points more than 86400 s after startTime are
                        // dropped as well.
                        if (startTime == 0 || point.timestamp <= startTime + 86400) {
                            points.add(point);
                            if (minValue > point.value)
                                minValue = point.value;
                            if (maxValue < point.value)
                                maxValue = point.value;

                            calendar.setTime(new Date(point.timestamp * 1000));
                            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                            // The size check keeps the first row unflagged, even though dayNumber
                            // starts at 0 and never matches a real day of year.
                            isNewDay.add(dayOfYear != dayNumber && isNewDay.size() > 0);
                            dayNumber = dayOfYear;
                            lastTime = point.timestamp;
                        }
                    }
                }
            }

            // When this setting is on, the "PRMSL,msl" series is graphed and pressureChange stays
            // 0. When it is off, "PRES,s" is graphed and pressureChange records the offset between
            // the two.
            boolean pressureMSL = SettingsStore.getPressMSL(context);
            if (!pressureMSL) {
                pressureChange = forecastData.getLatestPoint("PRMSL,msl").value - forecastData.getLatestPoint("PRES,s").value;
            }

            // The break test below runs after the add, so the first point at or beyond lastTime is
            // still included.
            ArrayList pressurePoints = forecastData.getPointsFor(pressureMSL ? "PRMSL,msl" : "PRES,s");
            for (int i = 0; i < pressurePoints.size(); i++) {
                ForecastPoint point = (ForecastPoint) pressurePoints.get(i);
                if (point.timestamp >= currentTime) {
                    pressures.add(point);
                    if (minPressure > point.value)
                        minPressure = point.value;
                    if (maxPressure < point.value)
                        maxPressure = point.value;
                }
                // Stops the scan once the newest row time is reached. Later pressure points are
                // never read.
                if (point.timestamp >= lastTime)
                    break;
            }

            // The U and V series are read by the same index, so they must be aligned in time and V
            // must be at least as long as the part of U scanned.
            ArrayList windPointsU = forecastData.getPointsFor("UGRD,10m");
            ArrayList windPointsV = forecastData.getPointsFor("VGRD,10m");
            for (int i = 0; i < windPointsU.size(); i++) {
                ForecastPoint pointU = (ForecastPoint) windPointsU.get(i);
                if (pointU.timestamp >= currentTime) {
                    float force;
                    float directionAngle;
                    double sourceAngle;
                    // The V point at the same index as the U point pairs with it as one wind
                    // vector.
                    ForecastPoint pointV = (ForecastPoint) windPointsV.get(i);
                    // Magnitude of the vector. Example: u = 3, v = 4 gives force 5.
                    force = (float) Math.sqrt(Math.pow(pointU.value, 2) + Math.pow(pointV.value, 2));
                    ForecastPoint windPoint = new ForecastPoint();
                    windPoint.timestamp = pointU.timestamp;
                    windPoint.value = force;
                    windSpeeds.add(windPoint);
                    if (minWind > windPoint.value)
                        minWind = windPoint.value;
                    if (maxWind < windPoint.value)
                        maxWind = windPoint.value;

                    // atan2 measures counter-clockwise from the +u axis, while View.setRotation
                    // turns clockwise, hence the sign flip. Example: u = 0, v = 5 gives 90°,
                    // stored as -90.
                    directionAngle = -(float) ((Math.atan2(pointV.value, pointU.value) * 180) / Math.PI);
                    windRotations.add(directionAngle);

                    // Direction the wind blows from, in degrees 0..360
                    sourceAngle = ((Math.atan2(-pointU.value, -pointV.value) * 180) / Math.PI + 360) % 360;
                    // Example: u = 5, v = 0 gives atan2(-5, -0) = -90°, plus 360 = 270°, shown as
                    // "270°".
                    windLabels.add(String.format(Locale.getDefault(), "%.0f°", sourceAngle));
                }
                if (pointU.timestamp >= lastTime)
                    break;
            }

            // Both rate series below add the first point past lastTime before breaking, so each
            // can hold one more entry than points.
            ArrayList convectivePrecipitations = new ArrayList();
            ArrayList ratePoints = forecastData.getPointsFor("CPRAT,s");
            for (int i = 0; i < ratePoints.size(); i++) {
                ForecastPoint point = (ForecastPoint) ratePoints.get(i);
                if (point.timestamp >= currentTime)
                    convectivePrecipitations.add(point);
                // The break test uses ">" here, whereas the pressure and wind loops use ">=".
                if (point.timestamp > lastTime)
                    break;
            }

            ArrayList generalPrecipitations = new ArrayList();
            ratePoints = forecastData.getPointsFor("PRATE,s");
            for (int i = 0; i < ratePoints.size(); i++) {
                ForecastPoint point = (ForecastPoint) ratePoints.get(i);
                if (point.timestamp >= currentTime)
                    generalPrecipitations.add(point);
                if (point.timestamp > lastTime)
                    break;
            }

            // Precipitation steps follow the "PRATE,s" list. The "CPRAT,s" value at the same index
            // is added when present.
            for (int i = 0; i < generalPrecipitations.size(); i++) {
                float con;
                float gen;
                try {
                    // A shorter "CPRAT,s" list throws at this index, and that step then counts as
                    // 0.
                    con = ((ForecastPoint) convectivePrecipitations.get(i)).value * 3600;
                } catch (Exception ex) {
                    con = 0;
                }
                // After scaling by 3600, each part below 0.05 is zeroed separately. Example: 0.03
                // + 0.2 gives 0.2.
                if (con < 0.05)
                    con = 0;
                ForecastPoint point = (ForecastPoint) generalPrecipitations.get(i);
                gen = point.value * 3600;
                if (gen < 0.05)
                    gen = 0;
                ForecastPoint precipitation = new ForecastPoint();
                precipitation.value = con + gen;
                precipitation.timestamp = point.timestamp;

                // The sum is converted to the display unit, rounded to 3 decimals (setting 1) or 1
                // decimal, then converted back. Bars and labels therefore use the same value.
                // Example: a converted 1.26 becomes round(12.6) / 10 = 1.3.
                if (unitSystem == 1) {
                    precipitation.value = SettingsStore.getPrecipitationValueReversed(context, (float) Math.round(SettingsStore.getPrecipitationValue(context, precipitation.value) * 1000) / 1000);
                } else {
                    precipitation.value = SettingsStore.getPrecipitationValueReversed(context, (float) Math.round(SettingsStore.getPrecipitationValue(context, precipitation.value) * 10) / 10);
                }

                // The rounded value sets the maximum, so the tallest bar matches a value that can
                // be displayed.
                if (maxPrecipitation < precipitation.value)
                    maxPrecipitation = precipitation.value;

                precipitations.add(precipitation);
            }

            // Radar icons: one weather icon per precipitation point while rate data is available
            for (int i = 0; i < precipitations.size(); i++) {
                ForecastPoint precipitation = (ForecastPoint) precipitations.get(i);
                long pointTime = precipitation.timestamp;
                // The first time without a "PRATE,s" point stops icon building. All later rows
                // then get no icon, and binding them is caught.
                ForecastPoint point = forecastData.getPointNear("PRATE,s", pointTime);
                if (point == null)
                    break;

                // buildWeatherIcon receives a one-element array, and the icon is read from slot 0
                // after the call.
                final Bitmap[] forecastBitmap = new Bitmap[1];
                AppUtils.buildWeatherIcon(context, forecastData, null, forecastBitmap, pointTime);
                radarImages.add(forecastBitmap[0]);
            }

            // Scheduled through AppUtils rather than called directly. refresh only calls
            // notifyDataSetChanged, so rows bound earlier redraw from the filled lists.
            AppUtils.runBackgroundThenUiForContext(context, null, this::refresh);
        } catch (Exception ex) {
            AppUtils.logError(ex, "exampleCodeMHFLA", "256");
        }
    }

    /**
     * Builds the detail popup for one row by looking up each series with getPointNear at
     * timeStamp. It does not use the lists cached by the constructor. Any exception, including a
     * missing series, is logged and no dialog is shown.
     */
    private void showDetailDialog(Context context, long timeStamp) {
        if (context == null) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return;
            // No parent is passed, so the layout's own root parameters are not applied. The
            // dialog's setView supplies the container.
            View userView = inflater.inflate(R.layout.weather_details, null);

            LinearLayout hourList = userView.findViewById(R.id.hourListDetails);
            hourList.setBackgroundResource(0);

            // Uses the data captured by the constructor. bindItem only sets the click listener
            // when forecastData is non-null.
            ForecastLocation data = this.forecastData;

            String timeZoneId = data.getTimeZoneId(context);

            ((TextView) userView.findViewById(R.id.detailDatetimeTextView)).setText(TimeFormatter.formatDateRange(context, timeStamp, timeZoneId));

            ((TextView) userView.findViewById(R.id.detailTempTextView)).setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, data.getPointNear("TMP,2m", timeStamp).value)), SettingsStore.getTempUnit(context)));
            ((TextView) userView.findViewById(R.id.detailAppTempTextView)).setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, data.getPointNear("APTMP,2m", timeStamp).value)), SettingsStore.getTempUnit(context)));
            ((TextView) userView.findViewById(R.id.detailMaxTempTextView)).setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, data.getPointNear("TMAX,2m", timeStamp).value)), SettingsStore.getTempUnit(context)));
            ((TextView) userView.findViewById(R.id.detailMinTempTextView)).setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, data.getPointNear("TMIN,2m", timeStamp).value)), SettingsStore.getTempUnit(context)));
            ((TextView) userView.findViewById(R.id.detailDewPntTextView)).setText(String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, data.getPointNear("DPT,2m", timeStamp).value)), SettingsStore.getTempUnit(context)));

            // Same vector maths as the constructor: the magnitude is the text value, and the
            // negated atan2 angle rotates the arrow image.
            float windU = data.getPointNear("UGRD,10m", timeStamp).value;
            float windV = data.getPointNear("VGRD,10m", timeStamp).value;
            float force = (float) Math.sqrt(Math.pow(windU, 2) + Math.pow(windV, 2));
            ((TextView) userView.findViewById(R.id.detailWndTextView)).setText(String.format(Locale.getDefault(), "%.1f%s", SettingsStore.getWindValue(context, force), SettingsStore.getWindUnit(context)));

            ((ImageView) userView.findViewById(R.id.detailWndImage)).setRotation(-(float) ((Math.atan2(windV, windU) * 180) / Math.PI));

            String pressureString;
            ForecastPoint pressurePoint;
            // Follows the same pressure-at-MSL setting as the graph. The displayed series
            // therefore matches the one graphed in the rows.
            if (SettingsStore.getPressMSL(context)) {
                pressurePoint = data.getPointNear("PRMSL,msl", timeStamp);
            } else {
                pressurePoint = data.getPointNear("PRES,s", timeStamp);
            }
            // Conversion setting 3 shows two decimals; every other setting shows a whole number.
            if (SettingsStore.getPressConversion(context) == 3) {
                pressureString = String.format(Locale.getDefault(), "%.2f%s", SettingsStore.getPressValue(context, pressurePoint.value), SettingsStore.getPressUnit(context));
            } else {
                pressureString = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getPressValue(context, pressurePoint.value)), SettingsStore.getPressUnit(context));
            }
            ((TextView) userView.findViewById(R.id.detailPresTextView)).setText(pressureString);

            // Both the value and the unit are chosen from the raw visibility, so the unit can
            // change with the distance.
            float visibility = data.getPointNear("VIS,s", timeStamp).value;
            String visibilityString = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getVisibilityValueAdaptive(context, visibility)), SettingsStore.getVisibilityUnit(context, visibility));
            ((TextView) userView.findViewById(R.id.detailVisTextView)).setText(visibilityString);

            String cloudString = String.format(Locale.getDefault(), "%d%%", Math.round(data.getPointNear("TCDC,ea", timeStamp).value));
            ((TextView) userView.findViewById(R.id.detailCldTextView)).setText(cloudString);

            float generalPrecipitation = data.getPointNear("PRATE,s", timeStamp).value;
            float convectivePrecipitation = data.getPointNear("CPRAT,s", timeStamp).value;
            // Unlike the constructor, both parts are zeroed only when both are under 0.05 after
            // scaling. Example: 0.03 and 0.2 keep their sum, 0.23.
            if (convectivePrecipitation * 3600 < 0.05 && generalPrecipitation * 3600 < 0.05) {
                generalPrecipitation = 0;
                convectivePrecipitation = 0;
            }
            float precipitation = generalPrecipitation + convectivePrecipitation;

            String precipitationString;
            // The decimal places follow the same setting as the row labels: three for 1, one
            // otherwise.
            if (SettingsStore.getPrecipitationConversion(context) == 1) {
                precipitationString = String.format(Locale.getDefault(), "%.3f%s", SettingsStore.getPrecipitationValue(context, precipitation * 3600), SettingsStore.getPrecipitationUnit(context));
            } else {
                precipitationString = String.format(Locale.getDefault(), "%.1f%s", SettingsStore.getPrecipitationValue(context, precipitation * 3600), SettingsStore.getPrecipitationUnit(context));
            }
            ((TextView) userView.findViewById(R.id.detailPrecTextView)).setText(precipitationString);

            String humidityString = String.format(Locale.getDefault(), "%d%%", Math.round(data.getPointNear("RH,2m", timeStamp).value));
            ((TextView) userView.findViewById(R.id.detaiHumdTextView)).setText(humidityString);

            ((ImageView) userView.findViewById(R.id.weatherIcon)).setImageResource(R.drawable.logo);

            // The icon is built through the same one-element-array call used for the row icons.
            ImageView counterImage = userView.findViewById(R.id.detailCounter);
            final Bitmap[] iconBitmap = new Bitmap[1];
            AppUtils.buildWeatherIcon(context, data, null, iconBitmap, timeStamp);
            counterImage.setImageBitmap(iconBitmap[0]);

            long start, end;
            // Equal start and end give a single date. Timestamps are seconds, so they are
            // multiplied by 1000 for DateUtils.
            start = end = timeStamp * 1000;
            Formatter formatter = new Formatter();
            // The title shows the abbreviated weekday and date in the location's zone, not the
            // device's.
            String dateRange = DateUtils.formatDateRange(context, formatter, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY, timeZoneId).toString();

            // The only button dismisses the dialog. It is the method reference to dismissDialog
            // below.
            builder.setView(userView)
                    .setPositiveButton(R.string.err_cancelButton, HourlyForecastAdapter::dismissDialog)
                    .setTitle(dateRange);
            final AlertDialog alertDialog = builder.create();

            alertDialog.show();
            // The dialog is passed to the fragment only while the weak reference still resolves.
            // After detach or collection it is simply shown.
            BaseFragment listener = (BaseFragment) listenerRef.get();
            if (listener == null) return;
            listener.trackDialog(alertDialog);
        } catch (Exception ex) {
            Log.e("exampleCodeMHFLA", "MHFLA654: " + ex.getMessage());
        }
    }

    /**
     * Positive-button handler. Any exception from dismiss is logged rather than thrown.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ex) {
            Log.e("exampleCodeMHFLA", "Bad params!");
        }
    }

    /**
     * Target of the deferred call at the end of the constructor.
     */
    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Invalidates the whole row. Exceptions are printed, not rethrown.
     */
    private static void invalidateTemperatureView(HourlyViewHolder holder) {
        try {
            holder.rowView.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The row's own point is used, so the dialog opens at that row's timestamp. The clicked view
     * is not used.
     */
    private void onPointClick(Context context, ForecastPoint point, View view) {
        showDetailDialog(context, point.timestamp);
    }

    /**
     * getHeight returns 0 until the row has been laid out. This is therefore run through AppUtils
     * from bindItem, not inline.
     */
    private static void matchRowHeight(HourlyViewHolder holder) {
        try {
            holder.separator.setMinimumHeight(holder.rowView.getHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 for a null entry and for an index out of range, since the exception is caught.
     */
    public long getTimestampAt(int index) {
        try {
            if (points.get(index) == null) return 0;
            return ((ForecastPoint) points.get(index)).timestamp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Only the temperature rows define the count. The other lists are read by the same position
     * and may differ in length.
     */
    @Override
    public int getItemCount() {
        return points.size();
    }

    /**
     * Fills one row from the lists built by the constructor. Each of the temperature, pressure and
     * wind graphs gets the shared min/max, its own value, the values of the neighbouring rows and
     * an edge flag. Errors in the graph section are logged once the time and precipitation parts
     * are already set.
     */
    public void bindItem(HourlyViewHolder holder, int position) {
        try {
            // Without data, the row views are just made visible again and redrawn. No values are
            // bound.
            if (forecastData == null) {
                holder.windLabel.setVisibility(View.VISIBLE);
                holder.windContainer.setVisibility(View.VISIBLE);
                holder.precipContainer.setVisibility(View.VISIBLE);
                holder.dayLabel.setVisibility(View.VISIBLE);
                holder.separator.setVisibility(View.VISIBLE);
                holder.dayLabel.invalidate();
                AppUtils.runBackgroundThenUiForView(holder.rowView, null, () -> invalidateTemperatureView(holder));
                return;
            }

            final Context context = holder.itemView.getContext();
            if (context == null) return;
            // The modulo keeps the index within points. Precipitations and pressures are wrapped
            // the same way below; windSpeeds, windRotations, windLabels and isNewDay are indexed
            // directly.
            ForecastPoint point = (ForecastPoint) points.get(position % points.size());
            holder.timeLabel.setText(TimeFormatter.formatDateRange(context, point.timestamp, timeZoneId));

            // Stored values are raw units after display rounding, so converting here gives back
            // the rounded number.
            ForecastPoint precipitation = (ForecastPoint) precipitations.get(position % precipitations.size());

            if (unitSystem == 1) {
                holder.precipLabel.setText(String.format(Locale.getDefault(), "%.3f", SettingsStore.getPrecipitationValue(context, precipitation.value)));
            } else {
                holder.precipLabel.setText(String.format(Locale.getDefault(), "%.1f", SettingsStore.getPrecipitationValue(context, precipitation.value)));
            }

            // Top padding leaves (1 - value / max) of the line width empty. Example: max 4, value
            // 1 gives 75% padding. When both are under 0.05, the padding is the full width and no
            // bar shows.
            if (maxPrecipitation >= 0.05 || precipitation.value >= 0.05)
                holder.precipBar.setPadding(0, (int) ((1 - precipitation.value / maxPrecipitation) * context.getResources().getDimensionPixelSize(R.dimen.precipitation_line_width)), 0, 0);
            else
                holder.precipBar.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.precipitation_line_width), 0, 0);

            int edge;
            float previousValue;
            float nextValue;
            try {
                // Rows past the end of radarImages throw here. The failure is only logged, and the
                // image keeps whatever was bound before.
                holder.radarImage.setImageBitmap((Bitmap) radarImages.get(position));
            } catch (Exception ex) {
                Log.e("exampleCodeMHFLA", "Error Bitmap setting! " + position);
            }

            // edge is -1 for the first row, 1 for the last and 0 otherwise. At an edge, the
            // missing neighbour takes the row's own value.
            if (position == 0)
                edge = -1;
            else if (position == points.size() - 1)
                edge = 1;
            else
                edge = 0;
            // Each neighbour defaults to the row's own value, and the index lookups are guarded so
            // a missing entry only logs.
            previousValue = point.value;
            if (edge > -1) {
                try {
                    previousValue = ((ForecastPoint) points.get(position - 1)).value;
                } catch (Exception ex) {
                    Log.e("exampleCodeMHFLA", "prev error!");
                }
            }
            nextValue = point.value;
            if (edge < 1) {
                try {
                    nextValue = ((ForecastPoint) points.get(position + 1)).value;
                } catch (Exception ex) {
                    Log.e("exampleCodeMHFLA", "next error!");
                }
            }
            // A new graph view is built on every bind, and existing children are removed first. A
            // recycled row therefore never shows two graphs.
            try {
                TemperatureGraphView temperatureGraph = new TemperatureGraphView(
                        context,
                        minValue,
                        maxValue,
                        point.value,
                        previousValue,
                        nextValue,
                        edge,
                        context.getResources().getDimensionPixelSize(R.dimen.temperature_line_width)
                );

                // Replace the temperature graph view
                if (holder.temperatureContainer.getChildCount() > 0)
                    holder.temperatureContainer.removeAllViews();

                holder.temperatureContainer.addView(temperatureGraph);

                // The pressure, wind graph, arrow and wind label are bound only in the extended
                // list. Otherwise their containers are hidden, and the GONE state is undone on the
                // next extended bind.
                if (SettingsStore.isExtendedList(context)) {
                    ForecastPoint pressurePoint = (ForecastPoint) pressures.get(position % pressures.size());
                    if (position == 0)
                        edge = -1;
                    else if (position == pressures.size() - 1)
                        edge = 1;
                    else
                        edge = 0;
                    previousValue = pressurePoint.value;
                    if (edge > -1) {
                        try {
                            previousValue = ((ForecastPoint) pressures.get(position - 1)).value;
                        } catch (Exception ex) {
                            Log.e("exampleCodeMHFLA", "prev error!");
                        }
                    }
                    nextValue = pressurePoint.value;
                    if (edge < 1) {
                        try {
                            nextValue = ((ForecastPoint) pressures.get(position + 1)).value;
                        } catch (Exception ex) {
                            Log.e("exampleCodeMHFLA", "next error!");
                        }
                    }
                    PressureGraphView pressureGraph = new PressureGraphView(
                            context,
                            minPressure,
                            maxPressure,
                            pressurePoint.value,
                            previousValue,
                            nextValue,
                            edge,
                            context.getResources().getDimensionPixelSize(R.dimen.temperature_line_width),
                            pressureChange
                    );

                    if (holder.pressureContainer.getChildCount() > 0)
                        holder.pressureContainer.removeAllViews();

                    // Replace the pressure graph view
                    holder.pressureContainer.addView(pressureGraph);

                    // Same edge and neighbour scheme as the temperature graph, but using
                    // windSpeeds' own size for the last row.
                    ForecastPoint windPoint = (ForecastPoint) windSpeeds.get(position);
                    if (position == 0)
                        edge = -1;
                    else if (position == windSpeeds.size() - 1)
                        edge = 1;
                    else
                        edge = 0;
                    previousValue = windPoint.value;
                    if (edge > -1) {
                        try {
                            previousValue = ((ForecastPoint) windSpeeds.get(position - 1)).value;
                        } catch (Exception ex) {
                            Log.e("exampleCodeMHFLA", "prev error!");
                        }
                    }
                    nextValue = windPoint.value;
                    if (edge < 1) {
                        try {
                            nextValue = ((ForecastPoint) windSpeeds.get(position + 1)).value;
                        } catch (Exception ex) {
                            Log.e("exampleCodeMHFLA", "next error!");
                        }
                    }
                    WindGraphView windGraph = new WindGraphView(
                            context,
                            minWind,
                            maxWind,
                            windPoint.value,
                            previousValue,
                            nextValue,
                            edge,
                            context.getResources().getDimensionPixelSize(R.dimen.temperature_line_width));

                    if (holder.windChartContainer.getChildCount() > 0)
                        holder.windChartContainer.removeAllViews();
                    // Replace the wind speed graph view
                    holder.windChartContainer.addView(windGraph);

                    // The rotation and label at the same position come from the same wind loop
                    // iteration as windSpeeds.
                    holder.windArrow.setRotation((Float) windRotations.get(position));
                    holder.windLabel.setText((String) windLabels.get(position));

                    holder.windLabel.setVisibility(View.VISIBLE);
                    holder.windContainer.setVisibility(View.VISIBLE);
                    holder.precipContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.windLabel.setVisibility(View.GONE);
                    holder.windContainer.setVisibility(View.GONE);
                    holder.precipContainer.setVisibility(View.GONE);
                }

                // The listener captures this row's point, so a tap always opens that point's
                // details.
                holder.rowView.setOnClickListener(v -> onPointClick(context, point, v));

                // The date label appears only on the first row of a new local day. Other rows keep
                // their space with INVISIBLE.
                if ((boolean) isNewDay.get(position)) {
                    holder.dayLabel.setText(DateUtils.formatDateRange(context, new Formatter(), point.timestamp * 1000, point.timestamp * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL, timeZoneId).toString());
                    holder.dayLabel.setVisibility(View.VISIBLE);
                    holder.dayLabel.invalidate();
                } else {
                    holder.dayLabel.setVisibility(View.INVISIBLE);
                }

                // The separator is shown on the row just before a day change. The last row never
                // shows one.
                if (position + 1 < isNewDay.size()) {
                    if ((boolean) isNewDay.get(position + 1)) {
                        holder.separator.setVisibility(View.VISIBLE);
                    } else {
                        holder.separator.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.separator.setVisibility(View.INVISIBLE);
                }
                // Runs after the row has been laid out, so the separator is stretched to the row's
                // real height.
                AppUtils.runBackgroundThenUiForView(holder.rowView, null, () -> matchRowHeight(holder));
            } catch (Exception e2) {
                Log.e("exampleCodeMHFLA", "MHFLA386: " + e2.getMessage());
                e2.printStackTrace();
            }
        } catch (Exception ex) {
            Log.e("exampleCodeMHFLA", "MHFLA386: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Rows are inflated without attaching, because RecyclerView adds them itself.
     */
    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.weather_hourly, parent, false);
        return new HourlyViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HourlyViewHolder) holder, position);
    }

    /**
     * Clears the lists that bindItem reads and drops the fragment reference. getItemCount is 0
     * afterwards, and the adapter has to be rebuilt to show data again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        radarImages.clear();
        isNewDay.clear();
        windLabels.clear();
        windRotations.clear();
        pressures.clear();
        precipitations.clear();
        points.clear();
        // An empty reference, not null, keeps the listenerRef.get() call in showDetailDialog from
        // throwing.
        listenerRef = new WeakReference<>(null);
    }

    /**
     * Caches each child of the weather_hourly row once, so bindItem does not repeat the lookups.
     * Several fields use ids that the details layout also uses.
     */
    static class HourlyViewHolder extends RecyclerView.ViewHolder {
        final TextView timeLabel;
        final LinearLayout temperatureContainer;
        final LinearLayout pressureContainer;
        final RelativeLayout precipContainer;
        final ImageView radarImage;
        final ImageView precipBar;
        final TextView precipLabel;
        final VTextView dayLabel;
        final View rowView;
        final View separator;
        final RelativeLayout windContainer;
        final LinearLayout windChartContainer;
        final ImageView windArrow;
        final TextView windLabel;

        /**
         * The field types must match the views in weather_hourly under these ids. For example,
         * detailTempTextView and detailPresTextView must be LinearLayouts here, or binding fails.
         */
        HourlyViewHolder(View v) {
            super(v);
            timeLabel = v.findViewById(R.id.hour_label);
            temperatureContainer = v.findViewById(R.id.detailTempTextView);
            pressureContainer = v.findViewById(R.id.detailPresTextView);
            precipContainer = v.findViewById(R.id.precip_container);
            radarImage = v.findViewById(R.id.detailCounter);
            precipBar = v.findViewById(R.id.precip_bar);
            precipLabel = v.findViewById(R.id.precip_label);
            dayLabel = v.findViewById(R.id.day_label);

            rowView = v;
            separator = v.findViewById(R.id.separator);

            windContainer = v.findViewById(R.id.wind_container);
            windChartContainer = v.findViewById(R.id.detailWndTextView);
            windArrow = v.findViewById(R.id.wind_arrow);
            windLabel = v.findViewById(R.id.detailWndImagePlus);
        }

    }
}
