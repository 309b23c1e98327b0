/*
 * Obtains EU consent through the User Messaging Platform and turns it into two stored flags,
 * EEAKey and NonPersonalizedKey. The constructor requests a consent info update with itself as
 * both listeners. On success a form is loaded when one is available, and onFormAvailable either
 * shows it, whose dismissal leads to onConsentStatus, or sets the flags directly. Personalization
 * is judged from the IAB TCF strings in default SharedPreferences, read character by character
 * through hasConsentAt. Results reach the caller through notifyResult, which passes false only
 * from the exception handlers of the constructor and requestConsent.
 */
package app.consent;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gestiona el consentimiento según los dictados de la UE
 *
 */
public class GdprConsentHandler extends ConsentListener
		implements ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener {


	/**
	 * Weak, so this handler does not keep an Activity alive; once it is collected, get() returns
	 * null and the flag setters skip their writes.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Set in the constructor and read by the status checks in onConsentStatus and onFormAvailable.
	 */
	private ConsentInformation consentInfo;
	private ConsentCallback callback;

	/**
	 * The context must be an Activity for the cast below. If anything throws, both flags take the
	 * stored gdprApplies value (both true when it applies, both false otherwise) and the callback
	 * gets false.
	 */
	public GdprConsentHandler(Context context, ConsentCallback callback) {
		try {
			contextRef = new WeakReference<>(context);
			this.callback = callback;

			ConsentRequestParameters consentRequestParameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
			consentInfo = UserMessagingPlatform.getConsentInformation(context);
			consentInfo.requestConsentInfoUpdate(
					(Activity) context, consentRequestParameters, this, this);
		} catch (Exception e) {
			Log.e("forecastAppLogCPUMPEEA", "CPUMPEEA 50: " + e.getMessage());
			AppUtils.logError(e, "forecastAppLogCPUMPEEA", "500");
			if (readGdprApplies(context)) {
				setEeaFlag(true);
				setNonPersonalizedFlag(true);
			} else {
				setEeaFlag(false);
				setNonPersonalizedFlag(false);
			}
			notifyResult(false);
		}
	}


	/**
	 * Reads the four TCF strings, logs each through AppUtils.logError and decides whether ads may
	 * be shown at all. Missing keys read as empty strings, which grant nothing.
	 */
	public static boolean canShowAds(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
		String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
		String vendorInterest = preferences.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeInterest = preferences.getString("IABTCF_PurposeLegitimateInterests", "");

		AppUtils.logError(new Exception("\n" + "IABTCF_PurposeConsents: " + purposeConsent + "\n"), "forecastAppLogCPUMPEEA", "184");
		AppUtils.logError(new Exception("\n" + "IABTCF_VendorConsents: " + vendorConsent + "\n"), "forecastAppLogCPUMPEEA", "185");
		AppUtils.logError(new Exception("\n" + "IABTCF_VendorLegitimateInterests: " + vendorInterest + "\n"), "forecastAppLogCPUMPEEA", "186");
		AppUtils.logError(new Exception("\n" + "IABTCF_PurposeLegitimateInterests: " + purposeInterest + "\n"), "forecastAppLogCPUMPEEA", "187");

		return canShowAds(purposeConsent, vendorConsent, vendorInterest, purposeInterest);
	}

	/**
	 * Stricter than canShowAds and used as the test for personalized ads: purposes 1, 3 and 4 need
	 * purpose consent plus vendor consent at position 755, and 2, 7, 9 and 10 need consent or
	 * legitimate interest. Example: with PurposeConsents "1110", purpose 4 reads '0', so the
	 * result is false.
	 */
	public boolean hasRequiredConsent(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
		String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
		String vendorInterest = preferences.getString("IABTCF_VendorLegitimateInterests", "");
		String purposeInterest = preferences.getString("IABTCF_PurposeLegitimateInterests", "");
		final boolean hasVendorConsentForId = hasConsentAt(vendorConsent, 755);
		final boolean hasVendorInterestForId = hasConsentAt(vendorInterest, 755);
		List<Integer> requiredConsentItems = new ArrayList<>();
		requiredConsentItems.add(1);
		requiredConsentItems.add(3);
		requiredConsentItems.add(4);
		List<Integer> requiredInterestItems = new ArrayList<>();
		requiredInterestItems.add(2);
		requiredInterestItems.add(7);
		requiredInterestItems.add(9);
		requiredInterestItems.add(10);
		return hasPurposeConsents(requiredConsentItems, purposeConsent, hasVendorConsentForId) && hasConsentOrInterest(requiredInterestItems, purposeConsent, purposeInterest, hasVendorConsentForId, hasVendorInterestForId);
	}


	/**
	 * Same shape as hasRequiredConsent but with only purpose 1 in the consent list. Example:
	 * PurposeConsents "1" with vendor consent at 755 passes the first half; positions 2, 7, 9 and
	 * 10 are beyond that string, so they must then come from the interest string together with
	 * vendor interest.
	 */
	private static boolean canShowAds(String piPurposeConsent, String piVendorConsent, String piVendorInterest, String purposeInterest) {
		final boolean vendorAllowed = hasConsentAt(piVendorConsent, 755);
		final boolean hasVendorInterest = hasConsentAt(piVendorInterest, 755);
		List<Integer> requiredConsentIds = new ArrayList<>();
		requiredConsentIds.add(1);
		List<Integer> requiredInterestIds = new ArrayList<>();
		requiredInterestIds.add(2);
		requiredInterestIds.add(7);
		requiredInterestIds.add(9);
		requiredInterestIds.add(10);
		return hasPurposeConsents(requiredConsentIds, piPurposeConsent, vendorAllowed)
				&&
				hasConsentOrInterest(requiredInterestIds, piPurposeConsent, purposeInterest, vendorAllowed, hasVendorInterest);
	}

	// -------------------
	// Each purpose needs either legitimate interest (purpose + vendor) or consent (purpose + vendor).
	private static boolean hasConsentOrInterest(List<Integer> purposes, String consent, String interest, boolean vendor_consent, boolean vendor_interest) {
		// Stops at the first purpose with neither route and logs it; an empty list returns true.
		int i = 0;
		while (i < purposes.size()) {
			Integer requiredPurposeId = purposes.get(i);
			final boolean acceptPurpose = hasConsentAt(interest, requiredPurposeId) && vendor_interest;
			final boolean acceptVendor = hasConsentAt(consent, requiredPurposeId) && vendor_consent;
			if (!acceptPurpose && !acceptVendor) {
				Log.e("forecastAppLogCPUMPEEA", "hasConsentOrLegitimateInterestFor: denied for #" + requiredPurposeId);
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * Every listed purpose must have its bit set in the consent string; the vendor flag is
	 * consulted only after all pass, so an empty list returns just that flag.
	 */
	private static boolean hasPurposeConsents(List<Integer> purposes, String consent, boolean vendor_consent) {
		int i = 0;
		while (i < purposes.size()) {
			Integer requiredPurposeId = purposes.get(i);
			if (!hasConsentAt(consent, requiredPurposeId)) {
				Log.e("forecastAppLogCPUMPEEA", "hasConsentFor: denied for purpose #" + requiredPurposeId);
				return false;
			}
			i++;
		}
		return vendor_consent;
	}

	// -------------------
	// Method for checking for apporpriate consent bit (per purpose consent + per vendor consent) in the input bit string.
	private static boolean hasConsentAt(String input, int id) {
		// IDs count from 1, so id 755 reads index 754. A null string, an empty one or one shorter
		// than id means no consent. Example: "0100" with id 2 is true, with id 5 false.
		if (input != null) {
			if (input.length() >= id && input.charAt(id - 1) == '1') {
				return true;
			}
		}
		return false;
	}

	/**
	 * An absent key reads as 0, so only an explicit 1 counts as applying; the value is also logged
	 * through AppUtils.logError.
	 */
	public static boolean readGdprApplies(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int value = preferences.getInt("IABTCF_gdprApplies", 0);
		AppUtils.logError(new Exception("\n" + "IABTCF_gdprApplies: " + value + "\n"), "forecastAppLogCPUMPEEA", "174");
		return value == 1;
	}

	/**
	 * Entry point used by ConsentManager; gives the same result as readGdprApplies.
	 */
	public static boolean isGdprApplicable(Context context) {
		return readGdprApplies(context);
	}

	/**
	 * Reads back the flag that setNonPersonalizedFlag writes.
	 */
	public static boolean isNonPersonalized(Context context) {
		return SettingsStore.getBoolean(context, "NonPersonalizedKey");
	}

	// -------------------
	// Success and error callbacks for consent handling step.
	private void onConsentStatus(Context context, FormError formError) {
		// Reached when the form is dismissed or fails to load. The flags are first derived from
		// the stored TCF strings, then the status may override the non-personalized flag.
		final int status = consentInfo.getConsentStatus();
		setEeaFlag(readGdprApplies(context));
		boolean nonPersonalized = !hasRequiredConsent(context);
		setNonPersonalizedFlag(nonPersonalized);
		// OBTAINED keeps the derived value, so ads are personalized only if hasRequiredConsent
		// passes.
		if (status == ConsentInformation.ConsentStatus.OBTAINED) {
			Log.e("forecastAppLogCPUMPEEA", "ConsentInformation.ConsentStatus.OBTAINED " + status);
			notifyResult(true);
		} else if (status == ConsentInformation.ConsentStatus.UNKNOWN) {
			Log.e("forecastAppLogCPUMPEEA", "ConsentInformation.ConsentStatus.UNKNOWN " + status);
			// Unknown or still-required consent means non-personalized, whatever the strings say.
			setNonPersonalizedFlag(true);
			notifyResult(true);
		} else if (status == ConsentInformation.ConsentStatus.REQUIRED) {
			Log.e("forecastAppLogCPUMPEEA", "ConsentInformation.ConsentStatus.REQUIRED " + status);
			setNonPersonalizedFlag(true);
			notifyResult(true);
		} else if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
			Log.e("forecastAppLogCPUMPEEA", "ConsentInformation.ConsentStatus.NOT_REQUIRED " + status);
			// Consent not required allows personalized ads.
			setNonPersonalizedFlag(false);
			notifyResult(true);
		}
	}

	private void onFormAvailable(boolean force, Context context, ConsentForm consentForm) {
		final int status = consentInfo.getConsentStatus();
		// The form is shown when consent is required, or when forced (through requestConsent or
		// the retry rule in loadConsentForm) and consent was already obtained, so an obtained
		// consent can be revisited.
		if (status == ConsentInformation.ConsentStatus.REQUIRED || (force && status == ConsentInformation.ConsentStatus.OBTAINED)) {
			consentForm.show(
					(Activity) context,
					formError -> onConsentStatus(context, formError));
		} else if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
			// No consent is needed: personalized ads are allowed and no form is shown.
			setNonPersonalizedFlag(false);
			notifyResult(true);
		} else {
			// UNKNOWN, or OBTAINED without force, skips the form and derives the flags from the
			// stored strings.
			setEeaFlag(readGdprApplies(context));
			boolean nonPersonalized = !hasRequiredConsent(context);
			setNonPersonalizedFlag(nonPersonalized);
			notifyResult(true);
		}

	}

	private static void logFormLoadFailure(FormError formError) {
		Exception e = new Exception("onConsentFormLoadFailure: " + formError);
		AppUtils.logError(e, "forecastAppLogCPUMPEEA", "98");
	}

	/**
	 * Passes force=true so that onFormAvailable shows the form even after consent was obtained; an
	 * exception sets both flags true and reports false.
	 */
	@Override
	public void requestConsent(Context context) {
		try {
			loadConsentForm(true);
		} catch (Exception e) {
			Log.e("forecastAppLogCPUMPEEA", "CPUMPEEA 50: " + e.getMessage());
			AppUtils.logError(e, "forecastAppLogCPUMPEEA", "500");
			setEeaFlag(true);
			setNonPersonalizedFlag(true);
			notifyResult(false);
		}
	}

	// -------------------
	// Implementation of listener methods for consent info update.
	@Override
	public void onConsentInfoUpdateSuccess() {
		// Form availability picks the path: with a form, loadConsentForm(false) runs; without one,
		// the flags follow gdprApplies and the result is reported at once.
		if (consentInfo.isConsentFormAvailable()) {
			loadConsentForm(false);
		} else {
			Log.e("forecastAppLogCPUMPEEA", "Consent Form NOT Available");
			if (readGdprApplies(contextRef.get())) {
				setEeaFlag(true);
				setNonPersonalizedFlag(true);
			} else {
				setEeaFlag(false);
				setNonPersonalizedFlag(false);
			}
			notifyResult(true);
		}
	}

	@Override
	public void onConsentInfoUpdateFailure(FormError errorDescription) {
		// An update failure still ends in a callback with true; the flags follow the stored
		// gdprApplies value.
		Exception e = new Exception("onConsentInfoUpdateFailure: " + errorDescription);
		AppUtils.logError(e, "forecastAppLogCPUMPEEA", "80");
		if (readGdprApplies(contextRef.get())) {
			setEeaFlag(true);
			setNonPersonalizedFlag(true);
		} else {
			setEeaFlag(false);
			setNonPersonalizedFlag(false);
		}
		notifyResult(true);
	}

	/**
	 * Keeps a count of loads made while canShowAds is false, plus the time of the last load that
	 * had ads allowed or was forced. The form is forced once both the week limit and the count
	 * limit are passed.
	 */
	public void loadConsentForm(boolean force) {
		try {
			Context context = contextRef.get();
			if (!canShowAds(context)) {
				long lastConsentEpoch = SettingsStore.getEpochLastConsent(context);
				long currTime = System.currentTimeMillis();
				// The count is stored before the check, so every call without ads counts; for
				// example, a stored 5 becomes 6.
				long cont = SettingsStore.getCountLastConsent(context);
				cont = cont + 1;
				SettingsStore.setCountLastConsent(context, cont);
				Log.d("forecastAppLogCPUMPEEA", "CountLastConsent:" + cont);
				// Days past the week limit, used only in the log; the value is negative while the
				// week has not passed.
				final double milisAdelante = currTime - 604800000L - lastConsentEpoch;
				Log.d("forecastAppLogCPUMPEEA", "CountLastConsent time:" + (milisAdelante / 60d / 1000d / 60d / 24d));
				// Force the form again after a week and more than 5 attempts without consent
				if (!canShowAds(context)
						&& (currTime - lastConsentEpoch) > 604800000L
						&& cont > 5) {
					// Example: count 6 and a last epoch eight days ago (691200000 ms > 604800000
					// ms) forces the form; the epoch then becomes now and the count restarts at 0.
					SettingsStore.setEpochLastConsent(context, currTime);
					force = true;
					SettingsStore.setCountLastConsent(context, 0L);
				}
			} else {
				// With ads allowed, the epoch moves to now and the count resets, so the week is
				// measured from the last allowed state.
				SettingsStore.setEpochLastConsent(context, System.currentTimeMillis());
				SettingsStore.setCountLastConsent(context, 0L);
			}

			// The EEA flag is refreshed before the form loads; the non-personalized flag is left
			// to the form callbacks.
			setEeaFlag(readGdprApplies(context));
			// Copied into an effectively final local because the lambda cannot capture the
			// reassigned parameter.
			boolean finalForce = force;

			UserMessagingPlatform.loadConsentForm(
					context,
					(consentForm) -> onFormAvailable(finalForce, context, consentForm),
					(formError) -> {
						logFormLoadFailure(formError);
						// Without a form the flags follow the stored consent and the result is reported.
						onConsentStatus(context, formError);
					}
			);

		} catch (Exception e) {
			// Exceptions here are only logged; no flag changes and the callback is not called.
			AppUtils.logError(e, "forecastAppLogCPUMPEEA", "100");
		}
	}

	// -------------------
	// Setter and notification helpers.
	private void setEeaFlag(boolean value) {
		// Writes are skipped once the weakly held context is gone.
		Context context = contextRef.get();
		if (context != null) {
			SettingsStore.putBoolean(context, "EEAKey", value);
		}
	}

	private void setNonPersonalizedFlag(boolean value) {
		Context context = contextRef.get();
		if (context != null) {
			SettingsStore.putBoolean(context, "NonPersonalizedKey", value);
		}
	}

	private void notifyResult(boolean value) {
		if (callback != null) {
			// Before calling back, logs both checks by re-reading the TCF strings; the callback
			// receives only the boolean.
			Log.e("forecastAppLogCPUMPEEA",
					"canShowAds: " + canShowAds(contextRef.get())
							+ "\ncanShowPersonalizedAds: " + hasRequiredConsent(contextRef.get())
							+ "\n");
			callback.onConsentResult(value);
		}
	}
}
