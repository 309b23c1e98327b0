package app.forecast;

import app.ads.SettingsStore;

import android.content.Context;

import java.util.Locale;

/**
 * Hourly wind speed column; values are in m/s and labelled in the user's unit.
 */
public class WindGraphView extends TemperatureGraphView {

    public WindGraphView(Context context, float minValue, float maxValue, float value, float previousValue, float nextValue, int edge, int width) {
        super(context, minValue, maxValue, new float[][] {{value, previousValue, nextValue}}, new int[] {0xFF00695C}, edge, width);
    }

    @Override
    protected String label(float value) {
        return String.format(Locale.getDefault(), "%.1f", SettingsStore.getWindValue(getContext(), value));
    }
}
