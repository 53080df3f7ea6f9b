/*
 * Loads, caches and shows Google Mobile Ads banner, interstitial, rewarded and app open ads, and
 * gates each step on premium and verification state and on settings read from GlobalViewModel. The
 * constructor copies ad unit ids and on/off toggles from the view model, either through LiveData
 * observers or as a single snapshot. Each load method checks its gates, sets a loading flag, calls
 * the SDK and, on failure, reschedules itself on the main-thread Handler up to MAX_AD_LOAD_RETRIES
 * times. The show methods check the same gates plus the shared fullScreenAdShowing flag, then
 * attach a FullScreenContentCallback that drops the used ad and starts the next load. The OrRetry
 * variants keep the caller's callback in a field and poll through the Handler until an ad is
 * cached or their retry budget runs out.
 */
package com.obdelix.lionvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.lang.ref.WeakReference;
import java.util.Date;

public class AdManager {

    /**
     * Used only as the fixed 1.5 s gap between interstitial show polls in
     * showInterstitialAdOrRetry; load retries use calculateBackoffDelay or a linear delay instead.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1500L;
    /**
     * Upper bound on calculateBackoffDelay, reached from attempt 5 onward (2^5 s = 32 s is clamped
     * to 30 s).
     */
    private static final long MAX_RETRY_DELAY_MS = 30000L;
    /**
     * showInterstitialAdOrRetry schedules at most three polls, about 4.5 s in total, before
     * reporting failure.
     */
    private static final int MAX_INTERSTITIAL_SHOW_RETRIES = 3;
    /**
     * Caps the load retries of every format and also the number of app open show polls in
     * showAppOpenAdOrRetry.
     */
    private static final int MAX_AD_LOAD_RETRIES = 5;
    /**
     * Wait after the app open load retries are used up, before values are re-read and loading
     * starts again.
     */
    private static final long APP_OPEN_FREE_USER_COOLDOWN_MS = 30_000;

    public final GlobalViewModel viewModel;
    /**
     * Holds the application context, not the caller's, and holds it weakly; every load returns
     * without doing anything once it has been cleared.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Every retry, timeout and pending show is posted here, and each Runnable is kept in a field
     * so removeCallbacks can cancel exactly that one.
     */
    public final Handler mainHandler;

    /**
     * Cached ads; null means nothing is ready. The show paths null the full-screen ones after
     * dismissal or a failed show, so each loaded ad is shown at most once.
     */
    public AdView bannerView;
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;
    public AppOpenAd appOpenAd;

    /**
     * Set just before an SDK load and cleared in both load callbacks, so a second load request
     * made while one is in flight returns early.
     */
    public boolean interstitialLoading = false;
    public boolean rewardedLoading = false;
    public boolean appOpenLoading = false;
    /**
     * Shared by the interstitial, rewarded and app open paths, so any one of them being on screen
     * blocks the other two from showing.
     */
    public boolean fullScreenAdShowing = false;

    /**
     * Wall-clock milliseconds of the last app open load success, compared in isAppOpenAdFresh.
     */
    public long appOpenLoadedAt = 0;
    /**
     * Load retry counters pick the next delay and return to 0 on success or once the retry budget
     * is exhausted; the two show counters count OrRetry polls.
     */
    public int interstitialLoadRetries = 0;
    public int rewardedLoadRetries = 0;
    public int appOpenLoadRetries = 0;
    public int bannerLoadRetries = 0;
    public int appOpenShowRetries = 0;
    public int interstitialShowRetries = 0;

    /**
     * Kept so the delayed tryShow methods can resume with the caller's callback; the reset methods
     * null them.
     */
    public AppOpenAdCallback appOpenCallback;
    public InterstitialAdCallback interstitialCallback;

    /**
     * Scheduled Runnables, stored only so that resetAllAds and cancelBannerRetry can remove them
     * from mainHandler.
     */
    public Runnable appOpenLoadRetry;
    public Runnable appOpenLoadTimeout;
    public Runnable interstitialLoadRetry;
    public Runnable rewardedLoadRetry;
    public Runnable bannerLoadRetry;

    /**
     * Receives the AdListener events for a banner; onAdFailedToLoad also carries local refusal
     * reasons such as a missing id or disabled banners.
     */
    public interface BannerAdCallback {
        void onAdLoaded();
        void onAdFailedToLoad(String error);
        void onAdClicked();
        void onAdClosed();
        void onAdOpened();
    }

    /**
     * Reports interstitial outcomes; onAdFailedToLoad is also used for refusals and failed shows,
     * not only for load errors.
     */
    public interface InterstitialAdCallback {
        void onAdFailedToLoad(String error);
        void onAdDismissed();
        void onAdShowed();
    }

    /**
     * onRewarded carries the SDK's reward amount and type and is delivered separately from
     * onAdDismissed.
     */
    public interface RewardedAdCallback {
        void onAdFailedToLoad(String error);
        void onAdDismissed();
        void onRewarded(int amount, String type);
    }

    /**
     * Same shape as the interstitial callback, used by both app open show paths.
     */
    public interface AppOpenAdCallback {
        void onAdFailedToLoad(String error);
        void onAdDismissed();
        void onAdShowed();
    }

    /**
     * An empty id makes each load method return early and makes the banner entry points report
     * "not configured".
     */
    public String bannerAdUnitId = "";
    public String interstitialAdUnitId = "";
    public String rewardedAdUnitId = "";
    public String appOpenAdUnitId = "";

    /**
     * Start as true, but readViewModelValues and the setters turn a missing view model value into
     * false.
     */
    public boolean bannerEnabled = true;
    public boolean interstitialEnabled = true;
    public boolean rewardedEnabled = true;
    public boolean appOpenEnabled = true;
    /**
     * Overwritten by the setter, by readViewModelValues and by every call to isAdsAllowed or
     * isAdsAllowedForAppOpen.
     */
    public boolean premiumFlag = false;

    /**
     * Incremented only when an interstitial actually appears on screen; once it reaches
     * MAX_INTERSTITIAL_PER_SESSION, interstitial loads and shows stop until
     * resetInterstitialCounters.
     */
    public int interstitialShowCount = 0;

    private static final int MAX_INTERSTITIAL_PER_SESSION = 2;
    /**
     * Incremented in the app open onAdShowedFullScreenContent and compared against
     * MAX_APP_OPEN_PER_SESSION.
     */
    public int appOpenShowCount = 0;
    private static final int MAX_APP_OPEN_PER_SESSION = 100;

    /**
     * Only the application context is kept, so an Activity passed in is not retained past this
     * call.
     */
    public AdManager(Context context, GlobalViewModel viewModel) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.viewModel = viewModel;
        this.mainHandler = new Handler(Looper.getMainLooper());

        observeViewModel();
    }

    /**
     * With a LifecycleOwner, each setter runs on every LiveData emission while that owner is
     * active; otherwise the current values are copied once and later changes are only seen through
     * readViewModelValues. Which branch runs depends on the application context object, since that
     * is what contextRef holds.
     */
    public final void observeViewModel() {
        Context context = contextRef.get();
        if (context == null) return;

        if (context instanceof LifecycleOwner) {
            LifecycleOwner lifecycleOwner = (LifecycleOwner) context;

            viewModel.observeBannerId().observe(lifecycleOwner, this::setBannerAdUnitId);
            viewModel.observeInterstitialId().observe(lifecycleOwner, this::setInterstitialAdUnitId);
            viewModel.observeRewardedId().observe(lifecycleOwner, this::setRewardedAdUnitId);
            viewModel.observeAppOpenId().observe(lifecycleOwner, this::setAppOpenAdUnitId);

            viewModel.observeBannerOn().observe(lifecycleOwner, this::setBannerEnabled);
            viewModel.observeInterstitialOn().observe(lifecycleOwner, this::setInterstitialEnabled);
            viewModel.observeRewardedOn().observe(lifecycleOwner, this::setRewardedEnabled);
            viewModel.observeAppOpenOn().observe(lifecycleOwner, this::setAppOpenEnabled);

            viewModel.observePremiumUser().observe(lifecycleOwner, this::setPremiumFlag);
        } else {
            readViewModelValues();
        }
    }

    /**
     * Re-reads the settings, then asks each full-screen format to load; a format that already has
     * an ad cached or loading does nothing.
     */
    public void refreshAllAds() {
        readViewModelValues();
        loadInterstitialAd();
        loadRewardedAd();
        loadAppOpenAd();
    }

    /**
     * Pending load retries and the app open cooldown are removed before the cached ads and flags
     * are cleared, so an old scheduled retry cannot start a second load later. The banner retry
     * and the pending show Runnables are left as they are.
     */
    public void resetAllAds() {
        readViewModelValues();

        if (interstitialLoadRetry != null) {
            mainHandler.removeCallbacks(interstitialLoadRetry);
            interstitialLoadRetry = null;
        }
        if (rewardedLoadRetry != null) {
            mainHandler.removeCallbacks(rewardedLoadRetry);
            rewardedLoadRetry = null;
        }
        if (appOpenLoadRetry != null) {
            mainHandler.removeCallbacks(appOpenLoadRetry);
            appOpenLoadRetry = null;
        }
        if (appOpenLoadTimeout != null) {
            mainHandler.removeCallbacks(appOpenLoadTimeout);
            appOpenLoadTimeout = null;
        }

        interstitialAd = null;
        rewardedAd = null;
        appOpenAd = null;

        // Clearing the loading flags lets the loads below start even if an earlier SDK load has
        // not reported back yet.
        interstitialLoading = false;
        rewardedLoading = false;
        appOpenLoading = false;

        interstitialLoadRetries = 0;
        rewardedLoadRetries = 0;
        appOpenLoadRetries = 0;

        loadInterstitialAd();
        loadRewardedAd();
        loadAppOpenAd();
    }

    /**
     * Returns early, in order, when ads are not allowed, the format is off, the session cap is
     * hit, there is no id, a load is running, or a cached ad is under four hours old. The
     * freshness check also drops an expired ad, so that case goes on to load.
     */
    public void loadAppOpenAd() {
        if (!isAdsAllowed()) return;
        if (!appOpenEnabled) return;
        if (!isAppOpenUnderSessionLimit()) return;
        if (appOpenAdUnitId.isEmpty()) return;
        if (appOpenLoading) return;
        if (isAppOpenAdFresh()) return;

        Context context = contextRef.get();
        if (context == null) return;

        // Set before the asynchronous call so repeated calls in the meantime hit the
        // appOpenLoading check.
        appOpenLoading = true;
        AdRequest request = new AdRequest.Builder().build();

        AppOpenAd.load(context, appOpenAdUnitId, request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
                // Stamped at load time so isAppOpenAdFresh can measure the age of this ad.
                appOpenLoadedAt = new Date().getTime();
                appOpenLoading = false;
                appOpenLoadRetries = 0;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {

                appOpenAd = null;
                appOpenLoading = false;

                // Linear delay of 1000 + 500 × retries: the five retries wait 1.0, 1.5, 2.0, 2.5
                // and 3.0 s. A failure with retries already at 5 resets the counter and switches
                // to the 30 s cooldown instead.
                if (appOpenLoadRetries < MAX_AD_LOAD_RETRIES) {
                    long delay = appOpenLoadRetries * 500L + 1000L;
                    appOpenLoadRetries++;

                    appOpenLoadRetry = () -> retryLoad();
                    mainHandler.postDelayed(appOpenLoadRetry, delay);
                } else {
                    appOpenLoadRetries = 0;
                    // Any earlier cooldown is removed first, so at most one onLoadTimeout stays
                    // queued.
                    if (appOpenLoadTimeout != null) {
                        mainHandler.removeCallbacks(appOpenLoadTimeout);
                    }
                    appOpenLoadTimeout = () -> onLoadTimeout();
                    mainHandler.postDelayed(appOpenLoadTimeout, APP_OPEN_FREE_USER_COOLDOWN_MS);
                }
            }

            private void retryLoad() {
                loadAppOpenAd();
            }

            private void onLoadTimeout() {
                // Re-reading first lets a changed id or toggle from the view model apply to the
                // next attempt.
                readViewModelValues();
                loadAppOpenAd();
            }
        });
    }

    /**
     * Same gate order as the app open load, with a plain non-null check for the cached ad; the
     * session cap means no new interstitials load after the second one has shown.
     */
    public void loadInterstitialAd() {
        if (!isAdsAllowed()) return;
        if (!interstitialEnabled) return;
        if (!isInterstitialUnderSessionLimit()) return;
        if (interstitialAdUnitId.isEmpty()) return;
        if (interstitialLoading) return;
        if (interstitialAd != null) return;

        Context context = contextRef.get();
        if (context == null) return;

        interstitialLoading = true;
        AdRequest request = new AdRequest.Builder().build();

        InterstitialAd.load(context, interstitialAdUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                interstitialLoading = false;
                interstitialLoadRetries = 0;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {

                interstitialAd = null;
                interstitialLoading = false;

                if (interstitialLoadRetries < MAX_AD_LOAD_RETRIES) {
                    // Exponential delays for retries 0..4 are 1, 2, 4, 8 and 16 s; after that the
                    // counter resets and nothing is scheduled until another caller invokes a load.
                    long delay = calculateBackoffDelay(interstitialLoadRetries);
                    interstitialLoadRetries++;

                    interstitialLoadRetry = () -> retryLoad();
                    mainHandler.postDelayed(interstitialLoadRetry, delay);
                } else {
                    interstitialLoadRetries = 0;
                }
            }

            private void retryLoad() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * Same pattern as the interstitial load, but with no session cap on rewarded ads.
     */
    public void loadRewardedAd() {
        if (!isAdsAllowed()) return;
        if (!rewardedEnabled) return;
        if (rewardedAdUnitId.isEmpty()) return;
        if (rewardedLoading) return;
        if (rewardedAd != null) return;

        Context context = contextRef.get();
        if (context == null) return;

        rewardedLoading = true;
        AdRequest request = new AdRequest.Builder().build();

        RewardedAd.load(context, rewardedAdUnitId, request, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                rewardedLoading = false;
                rewardedLoadRetries = 0;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {

                rewardedAd = null;
                rewardedLoading = false;

                if (rewardedLoadRetries < MAX_AD_LOAD_RETRIES) {
                    // Same exponential schedule, 1 to 16 s, then the counter resets and retrying
                    // stops.
                    long delay = calculateBackoffDelay(rewardedLoadRetries);
                    rewardedLoadRetries++;

                    rewardedLoadRetry = () -> retryLoad();
                    mainHandler.postDelayed(rewardedLoadRetry, delay);
                } else {
                    rewardedLoadRetries = 0;
                }
            }

            private void retryLoad() {
                loadRewardedAd();
            }
        });
    }

    /**
     * Uses the id taken from the view model and reports failure to the callback right away if it
     * is empty.
     */
    public void showBannerAdDefault(@NonNull Activity activity, @NonNull FrameLayout bannerContainer, BannerAdCallback callback) {
        if (bannerAdUnitId == null || bannerAdUnitId.isEmpty()) {
            if (callback != null) callback.onAdFailedToLoad("Banner ad ID not configured");
            return;
        }
        showBannerAd(activity, bannerContainer, bannerAdUnitId, callback);
    }

    /**
     * Lets the caller supply its own unit id; null and empty ids are refused the same way.
     */
    public void showBannerAdWithId(@NonNull Activity activity, @NonNull FrameLayout bannerContainer, String adUnitId, BannerAdCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            if (callback != null) callback.onAdFailedToLoad("Banner ad ID not configured");
            return;
        }
        showBannerAd(activity, bannerContainer, adUnitId, callback);
    }

    /**
     * Cancels any pending retry first, so a new request replaces an earlier retry chain. The
     * refusal paths clear the container and the retry count and report back at once. The AdView
     * itself is built in a task posted to mainHandler, so it runs after this method returns even
     * when called on the main thread.
     */
    public final void showBannerAd(@NonNull Activity activity, @NonNull FrameLayout bannerContainer, @NonNull String adUnitId, BannerAdCallback callback) {

        cancelBannerRetry();

        if (!isAdsAllowed()) {
            bannerContainer.removeAllViews();
            bannerLoadRetries = 0;
            if (callback != null) callback.onAdFailedToLoad("Premium user - ads disabled");
            return;
        }

        if (!bannerEnabled) {
            bannerContainer.removeAllViews();
            bannerLoadRetries = 0;
            if (callback != null) callback.onAdFailedToLoad("Banner ads disabled");
            return;
        }

        // An open sidebar also destroys the current banner, not just the container's children.
        if (Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue())) {
            bannerContainer.removeAllViews();
            destroyBannerAd();
            bannerLoadRetries = 0;
            if (callback != null) callback.onAdFailedToLoad("Sidebar open");
            return;
        }

        mainHandler.post(() -> {
            try {
                // The previous AdView is destroyed first, so at most one banner instance exists.
                destroyBannerAd();

                bannerView = new AdView(activity);
                bannerView.setAdUnitId(adUnitId);
                // A fixed medium-rectangle size is always requested, whatever the container's
                // dimensions.
                bannerView.setAdSize(AdSize.MEDIUM_RECTANGLE);

                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        bannerLoadRetries = 0;
                        if (callback != null) callback.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        String errorMessage = error.getMessage();

                        // The callback hears every failure, including ones that will still be
                        // retried.
                        if (callback != null) callback.onAdFailedToLoad(errorMessage);

                        // Backoff is 1, 2, 4, 8 and 16 s. A retry calls showBannerAd again, which
                        // rebuilds the AdView, and because that path never resets
                        // bannerLoadRetries the count carries across rebuilds.
                        if (bannerLoadRetries < MAX_AD_LOAD_RETRIES) {
                            long delay = calculateBackoffDelay(bannerLoadRetries);
                            bannerLoadRetries++;

                            bannerLoadRetry = () -> retryBannerLoad(activity, bannerContainer, adUnitId, callback);
                            mainHandler.postDelayed(bannerLoadRetry, delay);
                        } else {
                            bannerLoadRetries = 0;
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (callback != null) callback.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        if (callback != null) callback.onAdClosed();
                    }

                    @Override
                    public void onAdOpened() {
                        if (callback != null) callback.onAdOpened();
                    }

                    // The retry is skipped if the activity is finishing or destroyed, or if the
                    // sidebar has opened since the failure; any exception is swallowed, so a retry
                    // cannot crash the Handler.
                    private void retryBannerLoad(Activity act, FrameLayout container, String id, BannerAdCallback cb) {
                        try {
                            if (!act.isFinishing() && !act.isDestroyed() &&
                                    !Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue())) {
                                showBannerAd(act, container, id, cb);
                            }
                        } catch (Exception ignored) {}
                    }
                });

                // The container is emptied before the new AdView is added, so it holds only this
                // banner.
                bannerContainer.removeAllViews();

                bannerContainer.addView(bannerView);

                AdRequest adRequest = new AdRequest.Builder().build();
                bannerView.loadAd(adRequest);

            } catch (Exception e) {
                // Failures while building or attaching the view are reported through the same
                // callback as load errors.
                if (callback != null) callback.onAdFailedToLoad(e.getMessage());
            }
        });
    }

    /**
     * Cancels the retry before destroying, so a queued retry cannot rebuild a banner that was just
     * removed. The view is detached from its parent before destroy().
     */
    public void destroyBannerAd() {
        cancelBannerRetry();

        if (bannerView != null) {
            ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (parent != null) {
                parent.removeView(bannerView);
            }
            bannerView.destroy();
            bannerView = null;
        }
    }

    public final void cancelBannerRetry() {
        if (bannerLoadRetry != null) {
            mainHandler.removeCallbacks(bannerLoadRetry);
            bannerLoadRetry = null;
        }
    }

    /**
     * Off the main thread, the call is re-posted and true is returned at once: true then only
     * means the attempt was scheduled, and the real outcome arrives through the listener. On the
     * main thread, each refusal reports a reason and returns false, and a missing ad also starts a
     * load.
     */
    public boolean showInterstitialAd(
            @NonNull Activity activity,
            InterstitialAdCallback listener
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> tryShowInterstitialOnMain(activity, listener));
            return true;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            if (listener != null) listener.onAdFailedToLoad("Activity is finishing/destroyed");
            return false;
        }
        if (!isAdsAllowed()      ) {
            if (listener != null) listener.onAdFailedToLoad("Premium user - ads disabled");
            return false;
        }
        if (!interstitialEnabled) {
            if (listener != null) listener.onAdFailedToLoad("Interstitial ads disabled");
            return false;
        }
        if (!isInterstitialUnderSessionLimit()) {
            if (listener != null) listener.onAdFailedToLoad("Session limit reached");
            return false;
        }
        if (fullScreenAdShowing) {
            if (listener != null) listener.onAdFailedToLoad("Another ad is showing");
            return false;
        }
        if (interstitialAd == null) {
            if (listener != null) listener.onAdFailedToLoad("Ad not loaded");
            loadInterstitialAd();
            return false;
        }
        // Dismissal and a failed show both drop the used ad and request a new one; that load
        // returns early once the session cap has been reached.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fullScreenAdShowing = false;
                interstitialAd = null;
                if (listener != null) listener.onAdDismissed();
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                String errorMsg = adError.getMessage();
                fullScreenAdShowing = false;
                interstitialAd = null;
                if (listener != null) listener.onAdFailedToLoad(errorMsg);
                loadInterstitialAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The session count is raised here, when the ad is really on screen, not when
                // show() is called.
                fullScreenAdShowing = true;
                interstitialShowCount++;
                if (listener != null) listener.onAdShowed();
            }

            @Override public void onAdClicked() {}
            @Override public void onAdImpression() {}
        });
        try {
            // Set before show() so a call that comes in before onAdShowedFullScreenContent is
            // refused as "Another ad is showing".
            fullScreenAdShowing = true;
            interstitialAd.show(activity);
            return true;
        } catch (Exception e) {
            fullScreenAdShowing = false;
            interstitialAd = null;
            if (listener != null) listener.onAdFailedToLoad(e.getMessage());
            loadInterstitialAd();
            return false;
        }
    }

    /**
     * The listener must be non-null, because every path calls it directly. No thread, activity or
     * session-cap check is done here, and fullScreenAdShowing is set only once the SDK reports
     * that the ad is shown.
     */
    public boolean showRewardedAd(
            @NonNull Activity activity,
            RewardedAdCallback listener
    ) {
        if (!isAdsAllowed()) {
            listener.onAdFailedToLoad("Premium user - ads disabled");
            return false;
        }
        if (!rewardedEnabled) {
            listener.onAdFailedToLoad("Rewarded ads disabled");
            return false;
        }
        if (fullScreenAdShowing) {
            listener.onAdFailedToLoad("Another ad is showing");
            return false;
        }
        if (rewardedAd == null) {
            listener.onAdFailedToLoad("Ad not loaded");
            loadRewardedAd();
            return false;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fullScreenAdShowing = false;
                rewardedAd = null;
                listener.onAdDismissed();
                loadRewardedAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                String errorMsg = adError.getMessage();
                fullScreenAdShowing = false;
                rewardedAd = null;
                listener.onAdFailedToLoad(errorMsg);
                loadRewardedAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                fullScreenAdShowing = true;
            }

            @Override public void onAdClicked() {}
            @Override public void onAdImpression() {}
        });

        // The reward is forwarded as its own event; the listener can receive both onRewarded and
        // onAdDismissed for one showing.
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                int amount = rewardItem.getAmount();
                String type = rewardItem.getType();
                listener.onRewarded(amount, type);
            }
        });

        return true;
    }

    /**
     * Gated by isAdsAllowedForAppOpen rather than isAdsAllowed. An ad older than four hours counts
     * as unavailable, is discarded and triggers a new load. The showing state is mirrored into the
     * view model so other code can see it.
     */
    public boolean showAppOpenAd(
            @NonNull Activity activity,
            AppOpenAdCallback listener
    ) {
        if (!isAdsAllowedForAppOpen()) {
            if (listener != null) listener.onAdFailedToLoad("Premium user or not verified - ads disabled");
            return false;
        }
        if (!appOpenEnabled) {
            if (listener != null) listener.onAdFailedToLoad("App open ads disabled");
            return false;
        }
        if (!isAppOpenUnderSessionLimit()) {
            if (listener != null) listener.onAdFailedToLoad("Session limit reached");
            return false;
        }
        if (fullScreenAdShowing) {
            if (listener != null) listener.onAdFailedToLoad("Another ad is showing");
            return false;
        }
        if (!isAppOpenAdFresh()) {
            if (listener != null) listener.onAdFailedToLoad("Ad not available");
            loadAppOpenAd();
            return false;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fullScreenAdShowing = false;
                viewModel.setAppOpenAdShowing(false);
                appOpenAd = null;
                if (listener != null) listener.onAdDismissed();
                loadAppOpenAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                fullScreenAdShowing = false;
                viewModel.setAppOpenAdShowing(false);
                appOpenAd = null;
                if (listener != null) listener.onAdFailedToLoad(adError.getMessage());
                loadAppOpenAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                fullScreenAdShowing = true;
                // The session count and the view model flag change only once the ad is actually
                // displayed.
                viewModel.setAppOpenAdShowing(true);
                appOpenShowCount++;
                if (listener != null) listener.onAdShowed();
            }

            @Override public void onAdClicked() {}
            @Override public void onAdImpression() {}
        });

        // Unlike the interstitial path, show() is not wrapped in a try, and fullScreenAdShowing
        // stays false until the SDK confirms the display.
        appOpenAd.show(activity);
        return true;
    }

    /**
     * Polls until a fresh app open ad exists. Each call re-reads settings, starts a load if none
     * is running, and schedules tryShowAppOpenAd with a delay of 1000 + 500 × retries. The delays
     * are 1.0, 1.5, 2.0, 2.5 and 3.0 s, so after about 10 s the sixth call reports failure. Every
     * terminal path clears the counter, stored callback and pending Runnable.
     */
    public void showAppOpenAdOrRetry(
            @NonNull Activity activity,
            AppOpenAdCallback listener
    ) {
        // Removes a pending poll so repeated calls do not stack up parallel chains; the retry
        // counter is kept.
        cancelAppOpenRetry();


        appOpenCallback = listener;
        readViewModelValues();
        if (!isAdsAllowedForAppOpen()) {
            if (listener != null) listener.onAdFailedToLoad("Premium user or not verified");
            resetAppOpenState();
            return;
        }
        if (!appOpenEnabled) {
            if (listener != null) listener.onAdFailedToLoad("App open ads disabled");
            resetAppOpenState();
            return;
        }
        if (fullScreenAdShowing) {
            if (listener != null) listener.onAdFailedToLoad("Another ad showing");
            resetAppOpenState();
            return;
        }
        // State is reset before showing, so the stored callback and counter do not outlive this
        // attempt. The session cap is then checked inside showAppOpenAd.
        if (isAppOpenAdFresh()) {
            resetAppOpenState();
            showAppOpenAd(activity, listener);
            return;
        }
        if (!appOpenLoading) {
            loadAppOpenAd();
        }
        if (appOpenShowRetries >= MAX_AD_LOAD_RETRIES) {
            resetAppOpenState();
            if (listener != null) listener.onAdFailedToLoad("Ad not available after retries");
            return;
        }
        long delay = appOpenShowRetries * 500L + 1000L;
        appOpenShowRetries++;
        pendingAppOpenShow = () -> tryShowAppOpenAd(activity);
        mainHandler.postDelayed(pendingAppOpenShow, delay);
    }

    /**
     * Same polling scheme as the app open variant, but with a fixed 1.5 s gap and three polls. It
     * does not re-read view model settings before checking them.
     */
    public void showInterstitialAdOrRetry(
            @NonNull Activity activity,
            InterstitialAdCallback listener
    ) {
        cancelInterstitialRetry();
        interstitialCallback = listener;
        if (!isAdsAllowed()) {
            if (listener != null) listener.onAdFailedToLoad("Premium user");
            resetInterstitialState();
            return;
        }
        if (!interstitialEnabled) {
            if (listener != null) listener.onAdFailedToLoad("Interstitial ads disabled");
            resetInterstitialState();
            return;
        }
        if (!isInterstitialUnderSessionLimit()) {
            if (listener != null) listener.onAdFailedToLoad("Session limit reached");
            resetInterstitialState();
            return;
        }
        if (fullScreenAdShowing) {
            if (listener != null) listener.onAdFailedToLoad("Another ad showing");
            resetInterstitialState();
            return;
        }
        // With an ad already cached, the retry state is cleared and the show is handed to
        // showInterstitialAd, which reports through the same listener.
        if (interstitialAd != null) {
            resetInterstitialState();
            showInterstitialAd(activity, listener);
            return;
        }

        if (!interstitialLoading) {
            loadInterstitialAd();
        }
        if (interstitialShowRetries >= MAX_INTERSTITIAL_SHOW_RETRIES) {
            resetInterstitialState();
            if (listener != null) listener.onAdFailedToLoad("Ad not available after retries");
            return;
        }
        interstitialShowRetries++;
        pendingInterstitialShow = () -> tryShowInterstitial(activity);
        mainHandler.postDelayed(pendingInterstitialShow, INITIAL_RETRY_DELAY_MS);
    }

    /**
     * Set by the OrRetry methods and cleared by cancelAppOpenRetry and cancelInterstitialRetry.
     */
    public Runnable pendingAppOpenShow;
    public Runnable pendingInterstitialShow;

    /**
     * Null ids become empty strings, so the isEmpty checks in the load and show paths never see
     * null.
     */
    public final void setBannerAdUnitId(String id) { this.bannerAdUnitId = id != null ? id : ""; }
    public final void setInterstitialAdUnitId(String id) { this.interstitialAdUnitId = id != null ? id : ""; }
    public final void setRewardedAdUnitId(String id) { this.rewardedAdUnitId = id != null ? id : ""; }
    public final void setAppOpenAdUnitId(String id) { this.appOpenAdUnitId = id != null ? id : ""; }

    /**
     * A null Boolean counts as off.
     */
    public final void setBannerEnabled(Boolean enabled) { this.bannerEnabled = enabled != null && enabled; }
    public final void setInterstitialEnabled(Boolean enabled) { this.interstitialEnabled = enabled != null && enabled; }
    public final void setRewardedEnabled(Boolean enabled) { this.rewardedEnabled = enabled != null && enabled; }
    public final void setAppOpenEnabled(Boolean enabled) { this.appOpenEnabled = enabled != null && enabled; }

    public final void setPremiumFlag(Boolean premium) {
        this.premiumFlag = premium != null && premium;
    }

    /**
     * Walking the three branches, the result always equals !googleVerified and premiumFlag always
     * ends up equal to googleVerified. For example, premium=true with verified=false allows ads,
     * and premium=false with verified=true blocks them.
     */
    public final boolean isAdsAllowed() {
        boolean premium = viewModel.isPremiumUser();
        boolean googleVerified = viewModel.isGoogleVerified();
        Boolean flag = viewModel.observePremiumUser().getValue();

        if (premium && googleVerified) {
            premiumFlag = true;
            return false;
        }
        if (premium && !googleVerified) {
            premiumFlag = false;
            return true;
        }
        premiumFlag = googleVerified;
        return !googleVerified;
    }

    /**
     * Premium users defer to isAdsAllowed; everyone else is blocked only when verified. Either way
     * the outcome is !googleVerified.
     */
    public final boolean isAdsAllowedForAppOpen() {
        boolean premium = viewModel.isPremiumUser();
        boolean googleVerified = viewModel.isGoogleVerified();

        if (premium) {
            return isAdsAllowed();
        }
        if (googleVerified) {
            premiumFlag = true;
            return false;
        }
        premiumFlag = false;
        return true;
    }

    /**
     * Takes a snapshot of the current LiveData values. A toggle with no value yet becomes false,
     * which turns that format off until a value arrives.
     */
    public void readViewModelValues() {
        bannerAdUnitId = valueOrDefault(viewModel.observeBannerId().getValue(), "");
        interstitialAdUnitId = valueOrDefault(viewModel.observeInterstitialId().getValue(), "");
        rewardedAdUnitId = valueOrDefault(viewModel.observeRewardedId().getValue(), "");
        appOpenAdUnitId = valueOrDefault(viewModel.observeAppOpenId().getValue(), "");

        bannerEnabled = Boolean.TRUE.equals(viewModel.observeBannerOn().getValue());
        interstitialEnabled = Boolean.TRUE.equals(viewModel.observeInterstitialOn().getValue());
        rewardedEnabled = Boolean.TRUE.equals(viewModel.observeRewardedOn().getValue());
        appOpenEnabled = Boolean.TRUE.equals(viewModel.observeAppOpenOn().getValue());
        premiumFlag = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());
    }

    public final String valueOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The callback is copied before resetAppOpenState nulls the field, so the failure can still be
     * delivered. Otherwise the poll loop continues with the stored callback and the retry count
     * kept so far.
     */
    public final void tryShowAppOpenAd(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            AppOpenAdCallback callback = appOpenCallback;
            resetAppOpenState();
            if (callback != null) callback.onAdFailedToLoad("Activity destroyed");
            return;
        }
        showAppOpenAdOrRetry(activity, appOpenCallback);
    }

    /**
     * Turns an exception thrown during a posted show into a listener failure instead of letting it
     * escape the Handler.
     */
    public final void tryShowInterstitialOnMain(Activity activity, InterstitialAdCallback listener) {
        try {
            showInterstitialAd(activity, listener);
        } catch (Exception e) {
            if (listener != null) listener.onAdFailedToLoad(e.getMessage());
        }
    }

    /**
     * Same flow as tryShowAppOpenAd, for the interstitial polling loop.
     */
    public final void tryShowInterstitial(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            InterstitialAdCallback callback = interstitialCallback;
            resetInterstitialState();
            if (callback != null) callback.onAdFailedToLoad("Activity destroyed");
            return;
        }
        showInterstitialAdOrRetry(activity, interstitialCallback);
    }

    /**
     * Schedules the task after calculateBackoffDelay(attempt); the caller keeps no reference, so
     * it cannot be cancelled later.
     */
    public final void postWithBackoff(Runnable task, int attempt) {
        long delay = calculateBackoffDelay(attempt);
        mainHandler.postDelayed(task, delay);
    }

    // Exponential backoff starting at one second, capped at MAX_RETRY_DELAY_MS.
    public final long calculateBackoffDelay(int attempt) {
        // Attempt 0 gives 1000 ms and attempt 4 gives 16000 ms; attempt 5 gives 32000 ms, which is
        // clamped to 30000.
        long baseDelay = (long) Math.pow(2, attempt) * 1000L;
        return Math.min(baseDelay, MAX_RETRY_DELAY_MS);
    }

    /**
     * The cap of 2 blocks both interstitial loads and shows once reached.
     */
    public boolean isInterstitialUnderSessionLimit() {
        return interstitialShowCount < MAX_INTERSTITIAL_PER_SESSION;
    }

    public boolean isAppOpenUnderSessionLimit() {
        return appOpenShowCount < MAX_APP_OPEN_PER_SESSION;
    }

    /**
     * Allows two more interstitials and a full set of load retries.
     */
    public void resetInterstitialCounters() {
        interstitialShowCount = 0;
        interstitialLoadRetries = 0;
    }

    /**
     * Does nothing if an ad is cached or loading, or if a gate would block it; otherwise restarts
     * the retry budget and loads.
     */
    public void resetAndLoadInterstitial() {
        if (interstitialAd != null || interstitialLoading) return;
        if (!isAdsAllowed()) return;
        if (!interstitialEnabled) return;
        if (!isInterstitialUnderSessionLimit()) return;
        interstitialLoadRetries = 0;
        loadInterstitialAd();
    }

    // A loaded app open ad is discarded after four hours.
    public final boolean isAppOpenAdFresh() {
        if (appOpenAd == null) return false;
        // The age is measured from appOpenLoadedAt. The limit 4 × 3600 × 1000 = 14,400,000 ms fits
        // in an int before it is widened.
        long ageMs = new Date().getTime() - appOpenLoadedAt;
        long freshnessMs = 4 * 3600 * 1000;
        if (ageMs >= freshnessMs) {
            // Discarding the expired ad here means every caller of this check afterwards sees
            // appOpenAd as null.
            appOpenAd = null;
            return false;
        }
        return true;
    }

    /**
     * Ends an interstitial polling chain: zeroes the counter, drops the stored callback and
     * removes the pending poll.
     */
    public final void resetInterstitialState() {
        interstitialShowRetries = 0;
        interstitialCallback = null;
        cancelInterstitialRetry();
    }

    /**
     * Ends an app open polling chain in the same way.
     */
    public final void resetAppOpenState() {
        appOpenShowRetries = 0;
        appOpenCallback = null;
        cancelAppOpenRetry();
    }

    /**
     * Only the pending show poll is removed; app open load retries and the cooldown are untouched.
     */
    public void cancelAppOpenRetry() {
        if (pendingAppOpenShow != null) {
            mainHandler.removeCallbacks(pendingAppOpenShow);
            pendingAppOpenShow = null;
        }
    }

    /**
     * Only the pending show poll is removed; interstitial load retries are untouched.
     */
    public void cancelInterstitialRetry() {
        if (pendingInterstitialShow != null) {
            mainHandler.removeCallbacks(pendingInterstitialShow);
            pendingInterstitialShow = null;
        }
    }

    /**
     * Stays true from the start of a show until that ad is dismissed or fails to show.
     */
    public boolean isFullScreenAdShowing() { return fullScreenAdShowing; }
}
