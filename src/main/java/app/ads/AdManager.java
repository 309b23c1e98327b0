/*
 * Picks one ad provider and forwards every ad call to it. initialize asks PlayServicesChecker for
 * the device status and creates a provider only when the status is GMS. In any other case provider
 * stays null, and each other method then does nothing or returns false. Call initialize before the
 * rest, because earlier calls are silent no-ops.
 */
package app.ads;

import app.consent.GdprConsentHandler;

import android.content.Context;
import android.view.View;

public class AdManager {
    public interface AdManagerCallback {
        boolean isAvailable();
        void onRewardEarned();
    }

    /**
     * Null until initialize sees GMS; every method except initialize checks it, so ads stay off on
     * such devices.
     */
    AdProvider provider;

    public void initialize(Context c, View container) {
        PlayServicesChecker.ServiceAvailability availability = PlayServicesChecker.playServicesStatus(c);
        if (availability == PlayServicesChecker.ServiceAvailability.GMS) {
            // OfflineAdController is chosen only when GDPR applies and the non-personalized flag
            // is set; every other GMS case gets AdMobController.
            if (GdprConsentHandler.isGdprApplicable(c) && GdprConsentHandler.isNonPersonalized(c)) {
                provider = new OfflineAdController();
            } else {
                provider = new AdMobController();
            }
            // The new provider is initialized at once with the same context and container.
            provider.initialize(c, container);
        }
    }

    public boolean areAdsAllowed() {
        return provider != null && provider.areAdsAllowed();
    }

    public boolean isRewardedLoaded() {
        return provider != null && provider.isRewardedLoaded();
    }

    public void showBanner(View parent) {
        if (provider != null) provider.showBanner(parent);
    }

    public void loadRewarded(AdProvider.AdLoadListener l) {
        if (provider != null) provider.loadRewarded(l);
    }

    public void pause() {
        if (provider != null) provider.pause();
    }

    public void showInterstitial(boolean force) {
        if (provider != null) provider.showInterstitial(force);
    }

    public void showRewarded() {
        if (provider != null) provider.showRewarded();
    }

    public void destroy() {
        if (provider != null) provider.destroy();
    }
}
