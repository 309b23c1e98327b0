/*
 * Defines the contract for an ad backend, which AdManager holds and forwards each call to.
 * AdLoadListener reports the result of loadRewarded through a single boolean.
 */
package app.ads;

import android.content.Context;
import android.view.View;

public abstract class AdProvider {
    public abstract void initialize(Context c, View container);
    public abstract boolean areAdsAllowed();
    public abstract boolean isRewardedLoaded();
    public abstract void showBanner(View parent);
    public abstract void loadRewarded(AdLoadListener l);
    public interface AdLoadListener { void onLoadResult(boolean loaded); }
    public abstract void pause();
    public abstract void showInterstitial(boolean force);
    public abstract void showRewarded();
    public abstract void destroy();
}
