package app.consent;

/**
 * Receives the outcome of the consent flow.
 */
public interface ConsentCallback {
	void onConsentResult(boolean hasAccepted);
}
