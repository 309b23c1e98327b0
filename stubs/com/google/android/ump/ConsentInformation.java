// Stand-in for the User Messaging Platform SDK (not served here): GDPR applies when the device locale's country is in the EEA, the UK or Switzerland.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
            "GB", "CH"));

    final Context application;
    private final SharedPreferences preferences;
    private boolean underAgeOfConsent;

    ConsentInformation(Context context) {
        application = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        underAgeOfConsent = parameters.tagForUnderAgeOfConsent;
        boolean gdprApplies = GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
        preferences.edit().putInt("IABTCF_gdprApplies", gdprApplies ? 1 : 0).apply();
        // Success is always posted to the main looper and onFailure is never called. The UMP SDK
        // asks Google's servers and reports through onFailure when that request fails.
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        if (!preferences.contains("IABTCF_gdprApplies")) return ConsentStatus.UNKNOWN;
        if (preferences.getInt("IABTCF_gdprApplies", 0) != 1) return ConsentStatus.NOT_REQUIRED;
        // The form records the choice in the TCF strings.
        return preferences.contains("IABTCF_PurposeConsents") ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return preferences.getInt("IABTCF_gdprApplies", 0) == 1 && !underAgeOfConsent;
    }
}
