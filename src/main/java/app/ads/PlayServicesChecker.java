/*
 * Reports whether Google Play services are usable on the device: GMS only when
 * GoogleApiAvailability returns SUCCESS, NoMS for any other result or for any exception, which is
 * printed and then swallowed.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesChecker {
    public static enum ServiceAvailability { NoMS, GMS }
    public static ServiceAvailability playServicesStatus(Context context) {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                return ServiceAvailability.GMS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ServiceAvailability.NoMS;
    }
}
