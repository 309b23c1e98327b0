/*
 * Base for consent handlers: subclasses must supply requestConsent, while the two consent SDK
 * update callbacks are left empty, so subclasses need not override them.
 */
package app.consent;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

public abstract class ConsentListener implements ConsentInfoUpdateListener {

	public abstract void requestConsent(Context context);

	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
	}

	@Override
	public void onFailedToUpdateConsentInfo(String errorDescription) {
	}
}
