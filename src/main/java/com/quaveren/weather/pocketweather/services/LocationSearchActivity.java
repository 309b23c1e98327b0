package com.quaveren.weather.pocketweather.services;

import app.locationpicker.LocationFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quaveren.weather.pocketweather.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the chosen place JSON to LocationFragment through a static field, then closes.
 */
public class LocationSearchActivity extends AppCompatActivity {

    private ListView resultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_search);

        // find the Toolbar widget in the layout file
        // and set it as the action bar for this activity
        Toolbar myToolbar = findViewById(R.id.search_toolbar);
        setSupportActionBar(myToolbar);

        resultsList = findViewById(R.id.list_autofill);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handle the received intents
     * @param intent the intent containing the query or data to be handled
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            ArrayList<String> results = new ArrayList<>();
            try {
                // On ACTION_SEARCH, takes the first entry of "results" in PlaceSearch.lastResponse.
                JSONArray jsonArray = new JSONObject("" + PlaceSearch.lastResponse).getJSONArray("results");
                String json;
                try {
                    json = jsonArray.get(0).toString();
                } catch (Exception e) { // Catch JSONException if there are no results
                    Log.e("weatherLogLSA", "" + e.getMessage());
                    // No results leaves an empty string in pendingCityJson rather than null.
                    json = "";
                }
                LocationFragment.pendingCityJson = json;
                finish();

            } catch (Exception e) {
                Log.e("weatherLogLSA", "" + e.getMessage());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, results);
            resultsList.setAdapter(adapter);
            finish();

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A picked suggestion carries its full JSON row as the intent data.
            LocationFragment.pendingCityJson = intent.getDataString();
            finish();
        }
    }

}
