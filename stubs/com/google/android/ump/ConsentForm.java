// Stand-in for the User Messaging Platform SDK (not served here): a plain consent / no-consent dialog that records the choice in the IABTCF_* preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;

public class ConsentForm {
    /** Google's vendor id in the TCF global vendor list. */
    private static final int AD_VENDOR_ID = 755;
    private static final int PURPOSE_COUNT = 10;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Ads and your data")
                .setMessage("Do you consent to the app and its ad partner storing and using data on this device to show personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> record(activity, true, listener))
                .setNegativeButton("Do not consent", (dialog, which) -> record(activity, false, listener))
                .show();
    }

    /**
     * The choice is all or nothing: every purpose and the one vendor get the same bit. No
     * IABTCF_TCString is written, unlike the UMP SDK's form, which stores one.
     */
    private static void record(Context context, boolean consent, OnConsentFormDismissedListener listener) {
        char[] purposes = new char[PURPOSE_COUNT];
        Arrays.fill(purposes, consent ? '1' : '0');
        char[] vendors = new char[AD_VENDOR_ID];
        Arrays.fill(vendors, '0');
        vendors[AD_VENDOR_ID - 1] = consent ? '1' : '0';
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString("IABTCF_PurposeConsents", new String(purposes))
                .putString("IABTCF_PurposeLegitimateInterests", new String(purposes))
                .putString("IABTCF_VendorConsents", new String(vendors))
                .putString("IABTCF_VendorLegitimateInterests", new String(vendors))
                .apply();
        if (listener != null) listener.onConsentFormDismissed(null);
    }
}
