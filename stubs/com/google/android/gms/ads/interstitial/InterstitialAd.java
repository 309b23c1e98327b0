// Stand-in for the Google Mobile Ads SDK (not served here): an interstitial shown as a plain full-screen box the user closes.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    private InterstitialAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        long start = SystemClock.elapsedRealtime();
        // The ad unit and request are ignored and loading always succeeds, so onAdFailedToLoad is
        // never called, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(
                new InterstitialAd(new ResponseInfo(SystemClock.elapsedRealtime() - start))));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        // Stored but never invoked here; no paid events are reported.
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        FullScreenPlaceholder.show(activity, fullScreenContentCallback, null);
    }
}
