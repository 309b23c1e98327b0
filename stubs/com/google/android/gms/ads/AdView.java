// Stand-in for the Google Mobile Ads SDK (not served here): a banner that shows a plain grey "Ad" box.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the real SDK, which fetches an ad over the network, this stub draws a grey box and
     * always reports onAdLoaded.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setTextColor(Color.BLACK);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.LTGRAY);
        box.setContentDescription(adUnitId);
        removeAllViews();
        addView(box, new LayoutParams(adSize == null ? LayoutParams.MATCH_PARENT : (int) (adSize.width * density),
                (int) ((adSize == null ? 50 : adSize.height) * density), Gravity.CENTER));
        post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
