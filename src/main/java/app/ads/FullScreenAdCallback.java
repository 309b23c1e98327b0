/*
 * Reacts to the rewarded ad's full-screen events for one AdMobController, reaching its private
 * state through the static accessors. After a failure or a dismissal it waits two minutes (120000
 * ms) through AppUtils.runBackgroundThenUi on the controller's activity. It then calls
 * loadRewarded with no listener, so the reload result is not reported to anyone.
 */
package app.ads;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Every outcome clears the manager's rewarded ad, so isRewardedLoaded() becomes false and
 * loadRewarded can run again.
 */
class FullScreenAdCallback extends FullScreenContentCallback {
    private static final String TAG = "sampleStudioCodeMAD";

    final AdMobController adManager;

    FullScreenAdCallback(AdMobController adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d(TAG, "Ad was shown.");
        // A shown ad cannot be shown again, so the reference is dropped at once rather than at
        // dismissal. No reload starts from this event.
        AdMobController.setRewarded(adManager, null);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d(TAG, "Ad failed to show." + adError);
        AdMobController.setRewarded(adManager, null);
        AppUtils.runBackgroundThenUi(AdMobController.getActivity(adManager),
                FullScreenAdCallback::pauseBeforeFailRetry, this::retryRewardedAfterFail);
    }

    private static void pauseBeforeFailRetry() {
        SystemClock.sleep(120000);
    }

    private void retryRewardedAfterFail() {
        adManager.loadRewarded(null);
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdMobController.setRewarded(adManager, null);
        Log.d(TAG, "Ad was dismissed.");
        AppUtils.runBackgroundThenUi(AdMobController.getActivity(adManager),
                FullScreenAdCallback::pauseBeforeDismissRetry, this::retryRewardedAfterDismiss);
    }

    private static void pauseBeforeDismissRetry() {
        SystemClock.sleep(120000);
    }

    private void retryRewardedAfterDismiss() {
        adManager.loadRewarded(null);
    }
}
