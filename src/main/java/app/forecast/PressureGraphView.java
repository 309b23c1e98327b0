/*
 * Draws one hourly pressure column as a single blue series, reusing TemperatureGraphView's lines,
 * dot and layout and changing only how the value's label is formatted.
 */
package app.forecast;

import app.ads.SettingsStore;

import android.content.Context;

import java.util.Locale;

/**
 * Hourly pressure column, labelled in the user's unit; pressureChange, the caller's sea-level
 * offset, is not used.
 */
public class PressureGraphView extends TemperatureGraphView {

    public PressureGraphView(Context context, float minValue, float maxValue, float value, float previousValue, float nextValue, int edge, int width, float pressureChange) {
        super(context, minValue, maxValue, new float[][] {{value, previousValue, nextValue}}, new int[] {0xFF1565C0}, edge, width);
    }

    @Override
    protected String label(float value) {
        // Pressure conversion setting 3 shows the converted value with two decimals; every other
        // setting rounds it to a whole number.
        if (SettingsStore.getPressConversion(getContext()) == 3)
            return String.format(Locale.getDefault(), "%.2f", SettingsStore.getPressValue(getContext(), value));
        return String.format(Locale.getDefault(), "%d", Math.round(SettingsStore.getPressValue(getContext(), value)));
    }
}
