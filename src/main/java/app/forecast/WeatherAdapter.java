/*
 * Shows one day of forecast readings for a single location as RecyclerView cards. The constructor
 * does all the work up front. It walks the location's CPRAT,s points and keeps those up to 86400
 * after the start time. For each kept point it looks up the nearest reading of the other fields,
 * converts them through the SettingsStore unit settings, and stores ready-made strings, a wind
 * angle and a map bitmap in a WeatherItem. Binding then only copies those values into the views,
 * and detaching the adapter empties the list.
 */
package app.forecast;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.ads.TimeFormatter;
import app.weather.ForecastLocation;
import app.weather.ForecastPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class WeatherAdapter extends RecyclerView.Adapter {
    /**
     * One precomputed WeatherItem per kept point, in the order of the CPRAT,s points; filled once
     * in the constructor and cleared on detach.
     */
    private final ArrayList items = new ArrayList<>();
    private final Context context;

    static class WeatherViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView;
        final TextView temperatureView;
        final TextView apparentTemperatureView;
        final ImageView mapView;
        final TextView maxTemperatureView;
        final TextView minTemperatureView;
        final TextView dewPointView;
        final ImageView windArrowView;
        final TextView windSpeedView;
        final TextView pressureView;
        final TextView visibilityView;
        final TextView cloudCoverView;
        final ImageView iconView;
        final TextView precipitationView;
        final TextView humidityView;

        WeatherViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.tvForecastDate);
            temperatureView = itemView.findViewById(R.id.tvTempNormal);
            apparentTemperatureView = itemView.findViewById(R.id.tvTempApparent);
            mapView = itemView.findViewById(R.id.ivMapForecast);
            maxTemperatureView = itemView.findViewById(R.id.tvTempMax);
            minTemperatureView = itemView.findViewById(R.id.tvTempMin);
            dewPointView = itemView.findViewById(R.id.tvDewPoint);
            windArrowView = itemView.findViewById(R.id.ivArrowWindForecast);
            windSpeedView = itemView.findViewById(R.id.tvWindForecast);
            pressureView = itemView.findViewById(R.id.tvPreasure);
            visibilityView = itemView.findViewById(R.id.tvVisibilityE);
            cloudCoverView = itemView.findViewById(R.id.tvClouds);
            iconView = itemView.findViewById(R.id.ivForecastIcon);
            precipitationView = itemView.findViewById(R.id.tvRainForecast);
            humidityView = itemView.findViewById(R.id.tvHumidity);
        }
    }

    public WeatherAdapter(Context context, ForecastLocation location, long timestampStart) {
        this.context = context;
        // Without a location no items are built, so the list stays empty.
        if (location == null) {
            return;
        }
        // The CPRAT,s series decides which timestamps become cards; every other field is matched
        // to those times with getPointNear.
        ArrayList points = location.getPointsFor("CPRAT,s");

        for (int index = 0; index < points.size(); ++index) {
            ForecastPoint point = (ForecastPoint) points.get(index);
            // only forecast times within one day after the start
            if (point.timestamp >= timestampStart && point.timestamp <= timestampStart + 86400L) {
                WeatherItem item = new WeatherItem();
                item.date = TimeFormatter.formatDateRange(context, point.timestamp, location.getTimeZoneId(context));
                ForecastPoint reading = location.getPointNear("TMP,2m", point.timestamp);
                // Each temperature is converted to the chosen unit, rounded to a whole number and
                // followed by the unit string, e.g. a converted 21.6 shows as 22.
                item.temperature = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, reading.value)), SettingsStore.getTempUnit(context));
                reading = location.getPointNear("APTMP,2m", point.timestamp);
                item.apparentTemperature = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, reading.value)), SettingsStore.getTempUnit(context));
                reading = location.getPointNear("TMAX,2m", point.timestamp);
                item.maxTemperature = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, reading.value)), SettingsStore.getTempUnit(context));
                reading = location.getPointNear("TMIN,2m", point.timestamp);
                item.minTemperature = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, reading.value)), SettingsStore.getTempUnit(context));
                reading = location.getPointNear("DPT,2m", point.timestamp);
                item.dewPoint = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getTempValue(context, reading.value)), SettingsStore.getTempUnit(context));
                ForecastPoint uWind = location.getPointNear("UGRD,10m", point.timestamp);
                ForecastPoint vWind = location.getPointNear("VGRD,10m", point.timestamp);
                // Speed is the length of the vector made by the u and v components: u = 3 and v =
                // 4 give 5, which is then converted and shown with one decimal.
                double windSpeedValue = Math.sqrt(Math.pow(uWind.value, 2.0D) + Math.pow(vWind.value, 2.0D));
                item.windSpeed = String.format(Locale.getDefault(), "%.1f%s", SettingsStore.getWindValue(context, (float) windSpeedValue), SettingsStore.getWindUnit(context));
                // Angle of the wind vector in degrees with its sign flipped, used later as the
                // arrow's rotation, where positive turns clockwise: u = 0, v = 4 gives 90 degrees
                // and a stored -90; u = 3, v = 0 gives 0.
                item.windDirection = (float) (-Math.atan2(vWind.value, uWind.value) * 180.0D / Math.PI);
                // The pressure setting picks either the PRMSL,msl series or the PRES,s series.
                if (SettingsStore.getPressMSL(context)) {
                    reading = location.getPointNear("PRMSL,msl", point.timestamp);
                } else {
                    reading = location.getPointNear("PRES,s", point.timestamp);
                }

                // Conversion mode 3 keeps two decimals; any other mode rounds to a whole number.
                if (SettingsStore.getPressConversion(context) == 3) {
                    item.pressure = String.format(Locale.getDefault(), "%.2f%s", SettingsStore.getPressValue(context, reading.value), SettingsStore.getPressUnit(context));
                } else {
                    item.pressure = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getPressValue(context, reading.value)), SettingsStore.getPressUnit(context));
                }

                reading = location.getPointNear("VIS,s", point.timestamp);
                // The raw reading goes into both the value lookup and the unit lookup, and only
                // the value is rounded.
                item.visibility = String.format(Locale.getDefault(), "%d%s", Math.round(SettingsStore.getVisibilityValueAdaptive(context, reading.value)), SettingsStore.getVisibilityUnit(context, reading.value));
                reading = location.getPointNear("TCDC,ea", point.timestamp);
                // %% prints a literal percent sign, so 37.4 becomes 37%.
                item.cloudCover = String.format(Locale.getDefault(), "%d%%", Math.round(reading.value));
                ForecastPoint precipRate = location.getPointNear("PRATE,s", point.timestamp);
                ForecastPoint convectiveRate = location.getPointNear("CPRAT,s", point.timestamp);
                // hourly amounts below 0.05 count as no precipitation
                float totalPrecipitation = 0.0F;
                // Multiplying by 3600 turns each rate into the hourly amount the threshold refers
                // to. For example, rates of 0.00001 and 0.00002 give 0.036 and 0.072; the second
                // reaches 0.05, so the total is 0.00003, shown as 0.108 before unit conversion.
                if (convectiveRate.value * 3600.0F >= 0.05D || precipRate.value * 3600.0F >= 0.05D) {
                    totalPrecipitation = precipRate.value + convectiveRate.value;
                }

                // Precipitation conversion mode 1 shows three decimals; other modes show one.
                if (SettingsStore.getPrecipitationConversion(context) == 1) {
                    item.precipitation = String.format(Locale.getDefault(), "%.3f%s",
                            SettingsStore.getPrecipitationValue(context, totalPrecipitation * 3600.0F),
                            SettingsStore.getPrecipitationUnit(context));
                } else {
                    item.precipitation = String.format(Locale.getDefault(), "%.1f%s",
                            SettingsStore.getPrecipitationValue(context, totalPrecipitation * 3600.0F),
                            SettingsStore.getPrecipitationUnit(context));
                }

                // Every card uses the same drop icon.
                item.iconRes = R.drawable.icon_drop;
                reading = location.getPointNear("RH,2m", point.timestamp);
                item.humidity = String.format(Locale.getDefault(), "%d%%", Math.round(reading.value));
                // A one-slot array is passed to AppUtils.buildWeatherIcon, and the map bitmap is
                // read back from slot 0 afterwards; it stays null if nothing is stored there.
                Bitmap[] mapHolder = new Bitmap[1];
                AppUtils.buildWeatherIcon(context, location, null, mapHolder, point.timestamp);
                item.mapBitmap = mapHolder[0];
                items.add(item);
            }
        }

    }
    /**
     * Holds one card's display-ready values, so binding does no lookups or formatting.
     */
    private static class WeatherItem {
        String date;
        String temperature;
        String apparentTemperature;
        String maxTemperature;
        String minTemperature;
        String dewPoint;
        String windSpeed;
        String pressure;
        String visibility;
        String cloudCover;
        String precipitation;
        String humidity;
        int iconRes;
        float windDirection;
        Bitmap mapBitmap;
    }

    public void bindHolder(WeatherViewHolder holder, int position) {
        // The item comes from the holder's layout position rather than from the position argument.
        WeatherItem item = (WeatherItem) items.get(holder.getLayoutPosition());
        holder.dateView.setText(item.date);
        holder.temperatureView.setText(item.temperature);
        holder.apparentTemperatureView.setText(item.apparentTemperature);
        holder.maxTemperatureView.setText(item.maxTemperature);
        holder.minTemperatureView.setText(item.minTemperature);
        holder.dewPointView.setText(item.dewPoint);
        holder.windSpeedView.setText(item.windSpeed);
        holder.pressureView.setText(item.pressure);
        holder.visibilityView.setText(item.visibility);
        holder.cloudCoverView.setText(item.cloudCover);
        holder.precipitationView.setText(item.precipitation);
        holder.humidityView.setText(item.humidity);
        holder.iconView.setImageResource(item.iconRes);
        // The stored signed angle becomes the arrow's rotation in degrees.
        holder.windArrowView.setRotation(item.windDirection);
        holder.mapView.setImageBitmap(item.mapBitmap);
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_weather, parent, false);
        return new WeatherViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((WeatherViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the items releases the adapter's references to the map bitmaps and makes
        // getItemCount report zero.
        items.clear();
    }
}
