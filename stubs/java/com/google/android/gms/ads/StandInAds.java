// Stand-in helper for the Google Mobile Ads SDK (not an SDK class): ads load and show locally and never reach a network.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class StandInAds {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback callback;

    /** A load answers on the main thread: an ad for a given unit id, an invalid-request error for none. */
    protected static <T> void deliver(String adUnitId, AdLoadCallback<T> callback, T ad) {
        MAIN.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id", "stand-in"));
            else callback.onAdLoaded(ad);
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    /** Showing reports shown and impression, runs onShown (the reward), then reports the ad closed. */
    protected void present(Runnable onShown) {
        MAIN.post(() -> {
            if (callback != null) { callback.onAdShowedFullScreenContent(); callback.onAdImpression(); }
            if (onShown != null) onShown.run();
        });
        MAIN.post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
    }
}
