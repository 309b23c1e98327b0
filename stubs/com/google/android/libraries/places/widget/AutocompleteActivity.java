// Stand-in for the Google Places SDK's autocomplete screen: a text field and a button; the typed name is
// looked up in the list the replacement place service uses (stubs/server/places.csv).
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Locale;

import server.ReplacementServer;

/**
 * Unlike the Places SDK screen, which lists live predictions as the user types, this stub waits
 * for the Search button and returns only the first entry from ReplacementServer.loadPlaces() whose
 * name starts with the typed text, ignoring case.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText query;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search a place");
        query.setSingleLine(true);
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(v -> search(query.getText().toString().trim()));
        message = new TextView(this);
        layout.addView(query);
        layout.addView(search);
        layout.addView(message);
        setContentView(layout);
    }

    /** The first place of the replacement place service's list (places.csv) whose name starts with the typed one. */
    private void search(String name) {
        if (name.isEmpty()) {
            return;
        }
        try {
            for (String[] place : ReplacementServer.loadPlaces()) {
                if (place[0].toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                    Intent data = new Intent();
                    data.putExtra(Autocomplete.EXTRA_NAME, place[0]);
                    data.putExtra(Autocomplete.EXTRA_ADDRESS, place[0] + ", " + place[1]);
                    data.putExtra(Autocomplete.EXTRA_LAT, Double.parseDouble(place[2]));
                    data.putExtra(Autocomplete.EXTRA_LNG, Double.parseDouble(place[3]));
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
            }
            message.setText("No place found");
        } catch (IOException e) {
            finishWithError(new Status(7, e.getMessage()));
        }
    }

    private void finishWithError(Status status) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS, status);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
