// Stand-in for the Google Places SDK entry point: the stand-in screen needs no setting up.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }
}
