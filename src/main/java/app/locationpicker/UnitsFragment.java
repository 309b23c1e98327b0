/*
 * Warning settings screen with three switch-and-slider sections (temperature, wind, precipitation)
 * and a location spinner, all read from and written to SettingsStore. Sliders write their
 * threshold on every progress change and redraw their label. Switches go through the host's
 * askNotificationPermission, and only the accept callback writes the stored flag. Each flag write
 * runs applyAlertSettings, which clears per-location last-warning times and then either refreshes
 * notifications or cancels those of disabled types. The three boolean fields mirror the stored
 * flags and must change only after applyAlertSettings, which reads them as the state before the
 * change.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.forecast.StringArrayAdapter;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import app.notify.WeatherNotifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Locale;

public class UnitsFragment extends BaseFragment {
    /**
     * Copies of the stored warning flags; each apply*Toggle compares against its own field to skip
     * writes when nothing changes, and applyAlertSettings reads all three as the previous state.
     */
    private boolean precipitationEnabled = false;
    private boolean windEnabled = false;
    private boolean tempEnabled = false;

    public UnitsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_units, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        // Leaving the screen reruns the enabled branch so threshold changes, which only write the
        // store, reach notifications through refreshAllLocations; after detach the context is null
        // and this is skipped.
        if (context != null) this.applyAlertSettings(context, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        // Without a context no setting can be read, so the screen steps back and builds
        // nothing.
        if (context == null) {
            this.getViewController().navigateBack();
            return;
        }

        ViewController controller = this.getViewController();
        controller.setToolbarVisible(true);
        controller.setDrawerEnabled(false);
        controller.setAddLocationItemVisible(false);
        controller.resetToolbar();

        final View temp = view.findViewById(R.id.warning_temperature);
        final SeekBar highTempBar = view.findViewById(R.id.seekbar_temperature_min);
        final TextView highTempLabel = view.findViewById(R.id.textview_temperature_min);
        final SeekBar lowTempBar = view.findViewById(R.id.seekbar_temperature_max);
        final TextView lowTempLabel = view.findViewById(R.id.textview_temperature_max);
        SwitchCompat temp_toggle = view.findViewById(R.id.togglebutton_temperature);
        // The switch is set before its listener is attached, so this setChecked asks for no
        // permission.
        tempEnabled = SettingsStore.getTempWarnings(context);
        temp_toggle.setChecked(tempEnabled);
        // Every user change of the switch goes to toggleTemperatureSwitch, which waits for the
        // host's permission callback before applying anything.
        CompoundButton.OnCheckedChangeListener tempListener = (compoundButton, b) -> UnitsFragment.this.toggleTemperatureSwitch(context, temp, highTempBar, lowTempBar, compoundButton, b);

        temp_toggle.setOnCheckedChangeListener(tempListener);
        // The toggle is applied once by hand, without asking, so the section gets its
        // enabled state and alpha. The flag already equals the switch, so nothing is written to
        // the store.
        applyTemperatureToggle(tempEnabled, context, temp, highTempBar, lowTempBar);

        // High bar: 100 steps over 273.15 to 323.15 K, 0.5 K each.
        highTempBar.setMax(100); // High Temp
        // A stored value under 270 K counts as unset and becomes 303.151 K; the extra 0.001 places
        // it just above step 60, as (303.151 - 273.15) * 100 / 50 = 60.002, which the int cast
        // truncates to 60.
        if (SettingsStore.getTempHighWarnings(context) < 270.0F) SettingsStore.setTempHighWarnings(context, 273.15F + 30.001F);
        highTempBar.setProgress((int) (( SettingsStore.getTempHighWarnings(context) - 273.15) * 100 / 50.0));
        updateHighTempLabel(context, highTempLabel);
        // The listener is attached after setProgress, so the initial position does not fire
        // onProgressChanged and overwrite the stored value with its step-rounded value.
        highTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 60 stores 273.15 + 30 = 303.15 K. The store is written on
                // every move, while overlap with the low threshold is checked only when a drag
                // ends.
                SettingsStore.setTempHighWarnings(context, 273.15F +  ((float) i * 50.0F / 100));
                updateHighTempLabel(context, highTempLabel);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleTemperatureResolve(context, highTempBar, lowTempBar);
            }
        });
        // Low bar: 120 steps over 223.15 to 283.15 K, again 0.5 K each, the same step
        // resolveTemperatureOverlap uses as its minimum half-gap.
        lowTempBar.setMax(120); // Low Temp
        // Below 213.15 K counts as unset and becomes 263.151 K, which maps to step (263.151 -
        // 223.15) * 2 = 80.002, truncated to 80.
        if (SettingsStore.getTempLowWarnings(context) < 273.15 - 60) SettingsStore.setTempLowWarnings(context, 273.15f - 9.999f);
        lowTempBar.setProgress((int) (( SettingsStore.getTempLowWarnings(context) - 223.15) * 120 / 60.0));
        updateLowTempLabel(context, lowTempLabel);
        lowTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 80 stores 223.15 + 40 = 263.15 K.
                SettingsStore.setTempLowWarnings(context, 223.15f + (((float) i * 60.0f) / 120));
                updateLowTempLabel(context, lowTempLabel);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag ending on either bar runs the same check on both stored thresholds.
                scheduleTemperatureResolve(context, highTempBar, lowTempBar);
            }
        });

        final View wind = view.findViewById(R.id.warning_wind);
        final SeekBar windSpeed = view.findViewById(R.id.seekbar_wind_speed);
        final TextView windLabel = view.findViewById(R.id.textview_precip_amount);
        SwitchCompat wind_speed_toggle = view.findViewById(R.id.togglebutton_wind);
        windEnabled = SettingsStore.getWindWarnings(context);
        wind_speed_toggle.setChecked(windEnabled);
        CompoundButton.OnCheckedChangeListener windSpeedListener = (compoundButton, b) -> UnitsFragment.this.toggleWindSwitch(context, windSpeed, wind, compoundButton, b);

        wind_speed_toggle.setOnCheckedChangeListener(windSpeedListener);
        applyWindToggle(windEnabled, context, windSpeed, wind);
        
        // Wind bar: 120 steps from 0 to 30 as stored, 0.25 per step; a non-positive stored
        // threshold starts at 10, which is step 40.
        windSpeed.setMax(120);
        if (SettingsStore.getWindHighWarnings(context) <= 0.0) SettingsStore.setWindHighWarnings(context, 10.0F);
        windSpeed.setProgress((int) (SettingsStore.getWindHighWarnings(context) * 120.0F / 30.0F));

        updateWindLabel(context, windLabel);
        windSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The 0.0001 offset keeps the stored value above zero at progress 0, so the <= 0
                // check on the next open does not reset it to 10; progress 40 stores 10.0001.
                SettingsStore.setWindHighWarnings(context, 0.0001f + ((float) i * 30.0f) / 120);
                updateWindLabel(context, windLabel);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            // Wind has a single threshold, so a drag ends with no overlap check.
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        final View precip = view.findViewById(R.id.warning_precipitation);
        final TextView precipitationSpeedLabel = view.findViewById(R.id.textview_precipitation_speed);
        final SeekBar precipitation = view.findViewById(R.id.seekbar_precipitation);
        SwitchCompat precipitation_toggle = view.findViewById(R.id.togglebutton_precipitation);
        precipitationEnabled = SettingsStore.isPrecipitationWarnings(context);
        precipitation_toggle.setChecked(precipitationEnabled);
        CompoundButton.OnCheckedChangeListener precipitationListener = (compoundButton, b) -> UnitsFragment.this.togglePrecipitationSwitch(context, precip, precipitation, compoundButton, b);

        precipitation_toggle.setOnCheckedChangeListener(precipitationListener);
        applyPrecipitationToggle(precipitationEnabled, context, precip, precipitation);
        
        // Precipitation bar: 50 steps from 0 to 0.0014 as stored, 0.000028 per step.
        precipitation.setMax(50);
        precipitation.setProgress((int) (SettingsStore.getPrecipitationHighWarnings(context) * 50.0F / 0.0014f));
        updatePrecipitationLabel(context, precipitationSpeedLabel);
        precipitation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 50 stores 0.0014, which the label multiplies by 3600 to 5.04
                // before SettingsStore converts it.
                SettingsStore.setPrecipitationHighWarnings(context, (((float) i *  0.0014f) / 50));
                updatePrecipitationLabel(context, precipitationSpeedLabel);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        AppCompatSpinner spinner_location = view.findViewById(R.id.spinner_locations);
        // The selected position itself is stored as the warning location, so the order of these
        // two entries matters.
        String[] labels = new String[]{getString(R.string.label_location), getString(R.string.app_name)};
        spinner_location.setAdapter(new StringArrayAdapter(labels));
        spinner_location.setSelection(SettingsStore.getWarningLocation(context));
        spinner_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsStore.setWarningLocation(context, position);
                // A new warning location clears every last-warning time and refreshes all
                // locations through the enabled branch.
                UnitsFragment.this.applyAlertSettings(context, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    private void noopTemperature() {
    }

    /**
     * Deny callback: puts the switch back to off and clears tempEnabled.
     */
    private void revertTemperatureSwitch(CompoundButton compoundButton) {
        compoundButton.setChecked(false);
        tempEnabled = false;
    }
    private void toggleTemperatureSwitch(Context context, View temp, SeekBar highTempBar, SeekBar lowTempBar, CompoundButton compoundButton, boolean b) {
        // Accept applies the new state, explain does nothing, and deny unchecks the switch and
        // clears the flag.
        getViewController().askNotificationPermission(() -> UnitsFragment.this.applyTemperatureToggle(b, context, temp, highTempBar, lowTempBar), this::noopTemperature, () -> UnitsFragment.this.revertTemperatureSwitch(compoundButton));
    }

    private void noopWind() {
    }

    private void revertWindSwitch(CompoundButton compoundButton) {
        compoundButton.setChecked(false);
        windEnabled = false;
    }
    /**
     * Same three-way permission flow as temperature, using the wind section's views.
     */
    private void toggleWindSwitch(Context context, SeekBar windSpeed, View wind, CompoundButton compoundButton, boolean b) {
        getViewController().askNotificationPermission(() -> UnitsFragment.this.applyWindToggle(b, context, windSpeed, wind), this::noopWind, () -> UnitsFragment.this.revertWindSwitch(compoundButton));
    }

    private void noopPrecipitation() {
    }

    private void revertPrecipitationSwitch(CompoundButton compoundButton) {
        compoundButton.setChecked(false);
        precipitationEnabled = false;
    }
    private void togglePrecipitationSwitch(Context context, View precip, SeekBar precipitation, CompoundButton compoundButton, boolean b) {
        // Same three-way permission flow as temperature, using the precipitation section's views.
        getViewController().askNotificationPermission(() -> UnitsFragment.this.applyPrecipitationToggle(b, context, precip, precipitation), this::noopPrecipitation, () -> UnitsFragment.this.revertPrecipitationSwitch(compoundButton));
    }

    /**
     * Order matters here: the store is written before applyAlertSettings, which reads the flags
     * from the store, and tempEnabled is set after it, because it reads the fields as the previous
     * state. With all types off and temperature turned on, the store shows one type on and the
     * fields none, so the warning channel is created and its settings opened. The views below are
     * updated on every call, including the first build, where the flag is unchanged.
     */
    private void applyTemperatureToggle(boolean b, final Context context, View temp, SeekBar highTempBar, SeekBar lowTempBar) {
        if (this.tempEnabled != b) {
            SettingsStore.setTempWarnings(context, b);
            applyAlertSettings(context, b);
            this.tempEnabled = b;
        }
        temp.setEnabled(b);
        // An off section is dimmed to 0.4 alpha, and both bars are disabled so they take no input.
        temp.setAlpha(b ? 1.0F : 0.4F);
        highTempBar.setEnabled(b);
        lowTempBar.setEnabled(b);
    }

    /**
     * Same write order as applyTemperatureToggle; here the slider is dimmed along with the
     * section.
     */
    private void applyPrecipitationToggle(boolean b, final Context context, View precip, SeekBar precipitation) {
        if (this.precipitationEnabled != b) {
            SettingsStore.setPrecipitationWarnings(context, b);
            applyAlertSettings(context, b);
            this.precipitationEnabled = b;
        }
        precip.setEnabled(b);
        precip.setAlpha(b ? 1.0F : 0.4F);
        precipitation.setEnabled(b);
        precipitation.setAlpha(b ? 1.0F : 0.4F);
    }

    /**
     * Same write order as applyTemperatureToggle; only the section view is dimmed, while the
     * slider is just disabled.
     */
    private void applyWindToggle(boolean b, final Context context, SeekBar windSpeed, View wind) {
        if (this.windEnabled != b) {
            SettingsStore.setWindWarnings(context, b);
            applyAlertSettings(context, b);
            this.windEnabled = b;
        }
        windSpeed.setEnabled(b);
        wind.setEnabled(b);
        wind.setAlpha(b ? 1.0F : 0.4F);
    }

    private void updateWindLabel(Context context, TextView windLabel) {
        // SettingsStore converts the stored threshold for display; Math.round rounds it to a whole
        // number, shown with the unit string.
        int windValue = (int) Math.round(SettingsStore.getWindValue(context, SettingsStore.getWindHighWarnings(context)));
        windLabel.setText(String.format(Locale.getDefault(), "%d%s", windValue, SettingsStore.getWindUnit(context)));
    }

    private void updatePrecipitationLabel(Context context, TextView precipitationSpeedLabel) {
        float speedValue = SettingsStore.getPrecipitationHighWarnings(context);
        // Conversion mode 1 shows three decimals and any other mode one; both show the stored rate
        // times 3600 after SettingsStore converts it.
        precipitationSpeedLabel.setText((SettingsStore.getPrecipitationConversion(context) == 1 ? String.format(Locale.getDefault(), "%.3f%s", SettingsStore.getPrecipitationValue(context, speedValue * 3600), SettingsStore.getPrecipitationUnit(context)) : String.format(Locale.getDefault(), "%.1f%s", SettingsStore.getPrecipitationValue(context, speedValue * 3600), SettingsStore.getPrecipitationUnit(context))));
    }


    private void updateLowTempLabel(Context context, TextView lowTempLabel) {
        // The stored kelvin threshold is converted by getTempValue and rounded to a whole number
        // with its unit.
        int warnValue = (int) Math.round(SettingsStore.getTempValue(context, SettingsStore.getTempLowWarnings(context)));
        lowTempLabel.setText(String.format(Locale.getDefault(), "%d%s", warnValue, SettingsStore.getTempUnit(context)));
    }

    private void updateHighTempLabel(Context context, TextView highTempLabel) {
        int warnValue  = (int) Math.round(SettingsStore.getTempValue(context, SettingsStore.getTempHighWarnings(context)));
        highTempLabel.setText(String.format(Locale.getDefault(), "%d%s", warnValue, SettingsStore.getTempUnit(context)));
    }

    private void scheduleTemperatureResolve(final Context context, final SeekBar highTempBar, final SeekBar lowTempBar) {
        // The overlap check goes to AppUtils.runBackgroundThenUiForContext as its first task, with
        // no second task.
        AppUtils.runBackgroundThenUiForContext(context, () -> resolveTemperatureOverlap(context, lowTempBar, highTempBar), null);
    }

    private void applyAlertSettings(final Context context, boolean resume) {
        // These flags come from the store, which apply*Toggle has already written, so they show
        // the state after the change.
        boolean temp = SettingsStore.getTempWarnings(UnitsFragment.this.getContext());
        boolean wind = SettingsStore.getWindWarnings(UnitsFragment.this.getContext());
        boolean precipitation = SettingsStore.isPrecipitationWarnings(UnitsFragment.this.getContext());
        ArrayList<Long> ids = ForecastLocation.loadIds(context);
        // Every saved location's last-warning time is cleared, on both branches.
        for (long id : ids) SettingsStore.removeLastWarningAt(context, id);
        if (resume) {
            // Exactly one type on in the store while the fields show none on means this change
            // switched on the first type; only then is the warning channel created and its system
            // settings opened. Turning on wind with temperature already on skips this.
            if ((temp && !wind && !precipitation) || (!temp && wind && !precipitation) || (!temp && !wind && precipitation)) {
                if (!this.tempEnabled && !this.windEnabled && !this.precipitationEnabled) {
                    WeatherNotifications.createWarningChannel(context);
                    WeatherNotifications.openWarningChannelSettings(context);
                }
            }
            // The enable path, the spinner and onDestroyView all end here in refreshing all
            // locations.
            WeatherNotifications.refreshAllLocations(context);
        } else {
            // Disable path: cancels the shown notifications of every type now off, not only the
            // one just switched; with all three off, the warning channel is deleted.
            if (!temp) WeatherNotifications.cancelTemperatureNotifications(context);
            if (!wind) WeatherNotifications.cancelWindNotifications(context);
            if (!precipitation) WeatherNotifications.cancelPrecipitationNotifications(context);
            if (!temp && !wind && !precipitation) WeatherNotifications.deleteWarningChannel(context);
        }
    }

    // When the high threshold is not above the low one, push both apart and refresh the bars.
    private void resolveTemperatureOverlap(Context context, SeekBar lowTempBar, SeekBar highTempBar) {
        // Here max is the high threshold from highTempBar and min is the low one from
        // lowTempBar.
        float max = SettingsStore.getTempHighWarnings(context);
        float min = SettingsStore.getTempLowWarnings(context);
        // Example: high 280 K and low 285 K give rangeHalf 2.5, so high becomes 287.5 and low
        // 277.5, a 10 K gap centred on 282.5; equal limits of 280 become 280.5 and 279.5.
        if (max <= min) {
            this.getViewController().showAlert(context, getString(R.string.label_title_warning), getString(R.string.message_tempconflict));
            // At least half a kelvin, one step of either bar, so equal limits also move apart.
            float rangeHalf = Math.max(Math.abs(max - min) / 2.0f, 0.5f);
            SettingsStore.setTempHighWarnings(context, min + rangeHalf);
            SettingsStore.setTempLowWarnings(context, max - rangeHalf);
            // The bars move in the UI task only after both new values are stored.
            AppUtils.runBackgroundThenUiForContext(context, null, () -> syncTemperatureBars(context, lowTempBar, highTempBar));
        }
    }

    /**
     * Uses the same mappings as onViewCreated. Because the listeners are attached, a step change
     * fires onProgressChanged, which stores the truncated step value and redraws the label.
     * Example: 287.5 K maps to (287.5 - 273.15) * 2 = 28.7, cast to 28, and is stored back as
     * 287.15 K.
     */
    private static void syncTemperatureBars(Context context, SeekBar lowTempBar, SeekBar highTempBar) {
        lowTempBar.setProgress((int) ((SettingsStore.getTempLowWarnings(context) - 223.15) * 120.0 / 60.0));
        highTempBar.setProgress((int) ((SettingsStore.getTempHighWarnings(context) - 273.15) * 100.0 / 50.0));
    }
}
