// Stand-in for the Google Places SDK's autocomplete screen: a text field and a button; the typed name is resolved through android.location.Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

import java.util.List;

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

    private void search(String name) {
        if (name.isEmpty()) {
            return;
        }
        if (!Geocoder.isPresent()) {
            finishWithError(new Status(7, "Geocoder not available"));
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Address> found = new Geocoder(this).getFromLocationName(name, 1);
                main.post(() -> onFound(name, found));
            } catch (Exception e) {
                main.post(() -> finishWithError(new Status(7, e.getMessage())));
            }
        }).start();
    }

    private void onFound(String name, List<Address> found) {
        if (found == null || found.isEmpty() || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
            message.setText("No place found");
            return;
        }
        Address address = found.get(0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (lines.length() > 0) {
                lines.append(", ");
            }
            lines.append(address.getAddressLine(i));
        }
        String placeName = address.getFeatureName() != null ? address.getFeatureName()
                : address.getLocality() != null ? address.getLocality() : name;
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_NAME, placeName);
        data.putExtra(Autocomplete.EXTRA_ADDRESS, lines.length() > 0 ? lines.toString() : placeName);
        data.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
        data.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(Status status) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS, status);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
