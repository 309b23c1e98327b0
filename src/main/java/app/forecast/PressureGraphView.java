package app.forecast;

import app.ads.SettingsStore;

import android.content.Context;

import java.util.Locale;

/**
 * Hourly pressure column. Blue at or above standard sea-level pressure (101325 Pa), red below;
 * pressureChange turns a surface value into its sea-level equivalent (0 when MSL is shown).
 */
public class PressureGraphView extends TemperatureGraphView {

    public PressureGraphView(Context context, float minValue, float maxValue, float value, float previousValue, float nextValue, int edge, int width, float pressureChange) {
        super(context, minValue, maxValue, new float[][] {{value, previousValue, nextValue}}, new int[] {value + pressureChange >= 101325 ? 0xFF1565C0 : 0xFFC62828}, edge, width);
    }

    @Override
    protected String label(float value) {
        if (SettingsStore.getPressConversion(getContext()) == 3)
            return String.format(Locale.getDefault(), "%.2f", SettingsStore.getPressValue(getContext(), value));
        return String.format(Locale.getDefault(), "%d", Math.round(SettingsStore.getPressValue(getContext(), value)));
    }
}
