/*
 * Lets the user set up one home-screen widget by picking a stored forecast location and a
 * background, viewing a rendered preview, then confirming. onCreate fills two spinners, reads the
 * widget id and its initial layout, and schedules a first preview. Each spinner selection updates
 * locationId or backgroundIndex and renders the preview again. onConfirm saves both choices in
 * SharedPreferences under keys built from the widget id, refreshes the widget through the class
 * that matches the layout, and returns the id with RESULT_OK. The static loadPref and deletePref
 * give other widget code access to the same per-widget keys.
 */
package com.quaveren.weather.pocketweather.widgets;

import app.forecast.StringArrayAdapter;

import app.ads.AppUtils;

import app.weather.ForecastLocation;

import com.quaveren.weather.pocketweather.R;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

public class AppWidgetConfigureActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and onCreate then calls
     * finish.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Position in the background spinner; it is passed to the renderers and saved as the
     * "background" preference.
     */
    private int backgroundIndex = 0;
    /**
     * -1 means no location has been chosen yet; onConfirm saves nothing while this value is
     * negative.
     */
    private long locationId = -1;
    /**
     * Used when the widget manager returns no provider info for the id.
     */
    private int layoutId = R.layout.app_widget;
    private ImageView previewImage;

    /**
     * One preferences file holds the settings of every widget, under keys of the form
     * appwidget_<id>_<key>, for example appwidget_12_locationId.
     */
    private static final String PREFS_NAME = "AppWidgetConfigureActivity";

    private void onConfirm(View view) {
        // Confirming before a location is chosen does nothing: the activity stays open and the
        // result stays RESULT_CANCELED.
        if (locationId < 0) return;
        savePref(this, appWidgetId, "background", ""+ backgroundIndex);
        // Values are stored as text, so location 7 becomes "7", the same form loadPref returns.
        savePref(this, appWidgetId, "locationId", ""+ locationId);
        // updating view with initial data
        updateWidget(this);

        // pass appWidgetId back and finish
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private static void pauseBriefly() {
        SystemClock.sleep(300);
    }

    private void loadPreviewNow() {
        loadPreview(this);
    }

    /**
     * Returns "" instead of null when the key was never saved or has been deleted, so callers only
     * need to test for empty text.
     */
    static String loadPref(Context context, int appWidgetId, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String text = prefs.getString("appwidget_"+ appWidgetId +"_"+ key, null);
        Log.d("weatherAppCodeAWCA", "loadPref "+"appwidget_"+ appWidgetId +"_"+ key +" : "+ text);
        if (text != null) {
            return text;
        } else {
            return "";
        }
    }

    private void loadPreview(Context context) {
        // Ids below 1 count as no selection, so -1 and 0 show no preview; a missing preview view
        // also stops here.
        if (context == null || locationId < 1 || previewImage == null) return;

        ForecastLocation forecastLocation = new ForecastLocation();
        // The location is filled in from the database before loadAsync fetches its forecast.
        forecastLocation.loadById(context, locationId);
        forecastLocation.loadAsync(new ForecastLocation.StructureCallback() {
            @Override
            public void onTimeout() { }

            @Override
            public void onLoaded(ForecastLocation forecastLocation) {
                AppUtils.runBackgroundThenUiForContext(context, null,
                        () -> renderPreview(context, forecastLocation));
            }

            // Chooses the renderer from layoutId. Any layout other than the three named ones, the
            // image layout included, gets renderDetailedWidget.
            private void renderPreview(Context context, ForecastLocation forecastLocation) {
                Bitmap image;
                if (layoutId == R.layout.app_widget) {
                    image = AppWidget.renderImageWidget(context, forecastLocation, backgroundIndex);
                } else if (layoutId == R.layout.app_widget_medium) {
                    image = AppWidget.renderCompactWidget(context, forecastLocation, backgroundIndex);
                } else if (layoutId == R.layout.app_widget_minimal) {
                    image = AppWidget.renderMinimalWidget(context, forecastLocation, backgroundIndex);
                } else {
                    image = AppWidget.renderDetailedWidget(context, forecastLocation, backgroundIndex);
                }
                // Each finished load replaces the bitmap, so after quick spinner changes the load
                // that finishes last decides the preview.
                AppWidgetConfigureActivity.this.previewImage.setImageBitmap(image);
            }
        });
    }

    private static void savePref(Context context, int appWidgetId, String key, String data) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString("appwidget_" + appWidgetId +"_"+ key, data);
        // apply writes to disk later, but the in-memory value is visible at once to a following
        // loadPref.
        prefs.apply();
    }

    /**
     * Follows the same layout choice as renderPreview: the three named layouts map to AppWidget,
     * AppWidgetMedium and AppWidgetSmall, and any other layout maps to AppWidgetImage.
     */
    private void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (layoutId == R.layout.app_widget) {
            new AppWidget().updateWidget(context, appWidgetManager, appWidgetId);
        }
        else if (layoutId == R.layout.app_widget_medium) {
            new AppWidgetMedium().updateWidget(context, appWidgetManager, appWidgetId);
        }
        else if (layoutId == R.layout.app_widget_minimal) {
            new AppWidgetSmall().updateWidget(context, appWidgetManager, appWidgetId);
        }
        else {
            new AppWidgetImage().updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void deletePref(Context context, int appWidgetId, String key) {
        Log.d("weatherAppCodeAWCA", "deletePref "+"appwidget_"+ appWidgetId +"_"+ key);
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove("appwidget_"+ appWidgetId + "_" + key);
        prefs.apply();
    }

    private final View.OnClickListener clickListener = (view) -> onConfirm(view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);
        setContentView(R.layout.configure_activity);

        previewImage = findViewById(R.id.previewImage);

        Button applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(clickListener);

        final ArrayList<ForecastLocation> locations = ForecastLocation.loadAll(this);
        AppCompatSpinner spinner = findViewById(R.id.spinnerArrayLocation);
        // Names are copied in list order, so spinner position n matches locations.get(n) in the
        // listener below.
        final String[] textArray = new String[locations.size()];
        try {
            int index = 0;
            for (ForecastLocation location : locations) {
                textArray[index] = location.getName();
                index++;
            }
        }
        catch (Exception e) {
            Log.e("weatherAppCodeAWCA", "AWCA79 "+ e.getMessage());
        }
        StringArrayAdapter adapter = new StringArrayAdapter(textArray);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen location's database id is both the value saved on confirm and the one
                // loaded for the preview.
                locationId = locations.get(position).getDatabaseId();
                loadPreview(AppWidgetConfigureActivity.this);
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }


        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo != null) {
            // initialLayout decides both the preview renderer and the widget class that is
            // refreshed on confirm.
            layoutId = appWidgetInfo.initialLayout;
        }
        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // pauseBriefly runs first and loadPreviewNow afterwards, so the first preview starts about
        // 300 ms after launch; it does nothing while locationId is still below 1.
        AppUtils.runBackgroundThenUiForContext(getApplicationContext(),
                () -> pauseBriefly(),
                () -> loadPreviewNow());

        AppCompatSpinner imageSpinner = findViewById(R.id.spinnerArrayImage);
        String[] imageTextArray;
        if (layoutId == R.layout.app_widget_image) {
            imageTextArray = new String[]{
                    getString(R.string.label_none),
                    getString(R.string.title_sunny),
                    getString(R.string.title_cloudy),
                    getString(R.string.title_rainy),
                    getString(R.string.title_snowy)
            };
            // Image widgets start on the fifth entry, index 4. Other layouts keep 0 and have only
            // four entries, so index 4 would not exist for them.
            backgroundIndex = 4;
        }
        else {
            imageTextArray = new String[]{
                    getString(R.string.label_none),
                    getString(R.string.title_sunny),
                    getString(R.string.title_cloudy),
                    getString(R.string.title_rainy)
            };
        }
        StringArrayAdapter imageAdapter = new StringArrayAdapter(imageTextArray);
        imageSpinner.setAdapter(imageAdapter);
        imageSpinner.setSelection(backgroundIndex);
        imageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored as it is; for example, the third entry gives
                // backgroundIndex 2.
                backgroundIndex = position;
                loadPreview(AppWidgetConfigureActivity.this);
            }
        });
    }
}
