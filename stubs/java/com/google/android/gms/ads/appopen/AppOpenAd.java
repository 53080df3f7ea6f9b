// Stand-in for the Google Mobile Ads SDK: app-open ad (local, no network).
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAds;

public class AppOpenAd extends StandInAds {
    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        deliver(adUnitId, callback, new AppOpenAd());
    }

    /**
     * The activity is ignored and nothing appears on screen.
     */
    public void show(Activity activity) { present(null); }
}
