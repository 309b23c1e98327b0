/*
 * Chooses a consent handler from Play Services availability. The constructor builds a
 * GdprConsentHandler only for GMS, and that handler starts its consent request at once. The static
 * queries answer through it and return false while no handler exists or availability is not GMS.
 */
package app.consent;

import app.ads.PlayServicesChecker;

import android.content.Context;
import android.util.Log;

/**
 * Clase que gestiona la publicidad según el consentimiento
 *
 */
public class ConsentManager {

	/**
	 * Static and assigned only for GMS, so a later non-GMS construction keeps any earlier handler;
	 * it is null until one is built.
	 */
	private static ConsentListener handler;
	private static PlayServicesChecker.ServiceAvailability availability;

	static {
		availability = PlayServicesChecker.ServiceAvailability.GMS;
	}

	public ConsentManager(Context context, ConsentCallback callback) {
		try {
			availability = PlayServicesChecker.playServicesStatus(context);
			if (availability == PlayServicesChecker.ServiceAvailability.GMS) {
				handler = new GdprConsentHandler(context, callback);
			}
		} catch (Exception e) {
			Log.e("forecastAppLogCEEA", "CEEA 50: " + e.getMessage());
		}
	}

	public static boolean isGdprApplicable(Context context) {
		if (handler != null && availability == PlayServicesChecker.ServiceAvailability.GMS) {
			return GdprConsentHandler.isGdprApplicable(context);
		}
		return false;
	}

	public static boolean isNonPersonalized(Context context) {
		if (handler != null && availability == PlayServicesChecker.ServiceAvailability.GMS) {
			return GdprConsentHandler.isNonPersonalized(context);
		}
		return false;
	}

	public void requestConsent(Context context) {
		if(handler != null) {
			handler.requestConsent(context);
		}
	}
}
