// Stand-in for the Google Mobile Ads SDK: a banner view that loads locally (empty frame, no network).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (listener == null) return;
            // A missing unit id or size gives a load failure here, while the SDK throws
            // IllegalStateException.
            if (adUnitId == null || adUnitId.isEmpty() || adSize == null) listener.onAdFailedToLoad(new LoadAdError(1, "Invalid request", "stand-in"));
            else { listener.onAdLoaded(); listener.onAdImpression(); }
        });
    }

    public void destroy() { listener = null; }
}
