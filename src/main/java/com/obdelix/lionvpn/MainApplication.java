/*
 * Application-wide setup and ad coordination for the VPN app. onCreate applies the saved locale
 * and creates a ViewModelStore owned by the application, so getViewModel hands every caller the
 * same instances. It then picks MMKV or SharedPreferences storage and starts the VPN back ends,
 * the server-list refresh and the WireGuard prefetch. The activity callbacks keep currentActivity
 * pointing at the latest created, started or resumed activity, which showAppOpenAd shows its ad
 * over. Ads come up only after startAdsInitialization runs in the main process: the MobileAds
 * completion builds the AdManager on the main thread, and after that each return to the foreground
 * except the first shows an app-open ad.
 */
package com.obdelix.lionvpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.obdelix.lionvpn.data.api.ApiModule;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.HydraVpnManager;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.vpn.AutoConnectManager;
import com.obdelix.lionvpn.vpn.ServiceManager;
import com.obdelix.lionvpn.vpn.WireGuardBulkPrefetcher;
import com.obdelix.lionvpn.vpn.WireGuardManager;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.UnsupportedArchitectureException;
import com.velmeza.v2ray.V2rayController;

import kotlinx.coroutines.CoroutineScopeKt;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, ViewModelStoreOwner, DefaultLifecycleObserver {

    public ViewModelProvider.Factory viewModelFactory;
    public ViewModelStore modelStore;
    public Activity currentActivity;
    public AdManager adManager;
    public SharedPreferences preferences;
    /**
     * True once MMKV.initialize succeeded; when false, preferences holds the fallback
     * SharedPreferences store, which is assigned only in that case.
     */
    public boolean mmkvReady = false;
    /**
     * Lets onStart skip the app-open ad on the first foreground start after the process launches.
     */
    public boolean firstStart = true;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Blocks overlapping app-open ad requests; showAppOpenAd sets it, and only the dismissed and
     * failed callbacks clear it.
     */
    public boolean adLoading = false;
    /**
     * Makes startAdsInitialization run its work at most once.
     */
    public boolean adsInitStarted = false;

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the saved language before any resources are resolved through
        // it.
        super.attachBaseContext(LanguageHelper.wrapContext(base));
    }

    /**
     * Returns the instance held in modelStore for cls, creating it through the
     * AndroidViewModelFactory on the first request. Later calls for the same class, from any
     * activity, get that same object, so onCreate must have set modelStore and viewModelFactory
     * first.
     */
    public <T extends ViewModel> T getViewModel(Class<T> cls) {
        ViewModelProvider provider = getViewModelProvider();
        return provider.get(cls);
    }

    public ViewModelProvider getViewModelProvider() {
        // A fresh provider per call costs little, because the ViewModel instances live in
        // modelStore and not in the provider.
        return new ViewModelProvider(this, viewModelFactory);
    }

    /**
     * Matches this process's pid against the running app processes, and returns null when
     * ActivityManager is unavailable or no entry matches.
     */
    public final String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Application.ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public boolean isMmkvReady() {
        return mmkvReady;
    }

    public final void initAdManager() {
        // Shares the GlobalViewModel with the UI so both see the same ad state.
        GlobalViewModel globalViewModel = getViewModel(GlobalViewModel.class);
        adManager = new AdManager(this, globalViewModel);
        adManager.refreshAllAds();
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return modelStore;
    }

    public AdManager getAdManager() {

        return adManager;
    }

    public final void onAdsInitialized(InitializationStatus initializationStatus) {
        // Posting moves AdManager creation to the main thread, whatever thread delivers this
        // callback.
        mainHandler.post(() -> initAdManager());
    }

    public final void initializeAds() {
        // Runs on the background thread started by startAdsInitialization.
        MobileAds.initialize(this, this::onAdsInitialized);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the field only if the destroyed activity is the tracked one, so destroying an
        // older activity after a newer one has started keeps the newer reference.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStop() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-apply the current language when configuration changes
        LanguageHelper.applyLocale(this, LanguageHelper.getSavedLanguage(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Apply saved language
        LanguageHelper.applyLocale(this, LanguageHelper.getSavedLanguage(this));

        // Must be created before anything calls getViewModel, because getViewModelStore returns
        // this field.
        modelStore = new ViewModelStore();
        viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this);

        // The process-lifecycle observer, and with it the app-open ad on return to the foreground,
        // is registered only in the main process.
        if (isMainProcess()) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        try {
            // If MMKV does not support the device's CPU architecture, storage falls back to
            // private SharedPreferences named by the app_name string resource.
            MMKV.initialize(this);
            setMmkvReady(true);
        } catch (UnsupportedArchitectureException ignored) {
            preferences = getSharedPreferences(getString(unified.vpn.sdk.carrier.R.string.app_name), MODE_PRIVATE);
            setMmkvReady(false);

        }
        // initVpnManager swallows any exception, so a failure there does not stop the rest of
        // startup.
        initVpnManager();
        // The V2Ray core's environment (assets dir, native libs). Home's V2Ray state follows the service
        // from the start, whoever starts it (Home, auto-connect, a resume).
        ServiceManager.INSTANCE.initCoreEnv(this);
        V2rayController.listen(this);
        // WireGuard's backend and auto-connect on network changes.
        WireGuardManager.INSTANCE.init(this);
        new AutoConnectManager(this, CoroutineScopeKt.MainScope()).start();
        // The server list they read from AppCache (both protocols), and the WireGuard peers warmed for it on the session's state.
        ApiModule.INSTANCE.serverRepository(this).refresh(CoroutineScopeKt.MainScope());
        WireGuardBulkPrefetcher.INSTANCE.start(this);

        // Register activity lifecycle callbacks
        registerActivityLifecycleCallbacks(this);

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // The first ON_START is the cold launch and shows no ad. For example, launch skips the ad,
        // while going to the background and reopening calls showAppOpenAd.
        if (firstStart) {
            firstStart = false;
            return;
        }
        showAppOpenAd();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (adManager != null) {
            // Interstitial counters start again each time the app goes to the background.
            adManager.resetInterstitialCounters();
        }
    }

    public final void setMmkvReady(boolean mmkvReady) {
        this.mmkvReady = mmkvReady;
    }

    public final void showAppOpenAd() {
        GlobalViewModel globalViewModel = getViewModel(GlobalViewModel.class);
        // Until the ads SDK has built the AdManager, or while no activity is tracked, this clears
        // any loading indicator and returns.
        if (adManager == null) {
            globalViewModel.setAppOpenAdLoading(false);
            return;
        }
        if (currentActivity == null) {
            globalViewModel.setAppOpenAdLoading(false);
            return;
        }
        // Skips the request while another full-screen ad is visible or an app-open request is
        // still pending.
        if (adManager.isFullScreenAdShowing() || adLoading) return;
        // Mark the app-open ad as in progress and show the loading state
        adLoading = true;
        globalViewModel.setAppOpenAdLoading(true);
        adManager.showAppOpenAdOrRetry(currentActivity, new AdManager.AppOpenAdCallback() {
            @Override
            public void onAdShowed() {
                // Keeps the flag set while the ad is on screen, so a new ON_START during display
                // requests no second ad.
                adLoading = true;
            }

            @Override
            public void onAdDismissed() {
                adLoading = false;
                globalViewModel.setAppOpenAdLoading(false);
                // MainActivity is told the ad closed only if it is the current activity.
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).onAppOpenAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                adLoading = false;
                globalViewModel.setAppOpenAdLoading(false);
                if (currentActivity instanceof MainActivity) {
                    ((MainActivity) currentActivity).onAppOpenAdClosed();
                }
            }
        });

    }

    public final void initVpnManager() {
        try {
            HydraVpnManager.getInstance().initialize(this);
        } catch (Exception ignored) {
            // The exception is read and discarded; initialization simply continues.
            ignored.getMessage();
        }
    }

    public void startAdsInitialization() {
        if (adsInitStarted) return;
        // Only the main process initializes ads; other processes return without setting
        // adsInitStarted.
        if (!isMainProcess()) return; // only init ads in main process
        adsInitStarted = true;
        // Initialize Ads in background thread
        new Thread(this::initializeAds).start();
    }

    public final boolean isMainProcess() {
        String procName = getCurrentProcessName();
        String packageName = getPackageName();
        // An unknown (null) process name counts as not main. For example, a process named
        // "com.obdelix.lionvpn:remote" does not equal the package name, so this returns false.
        return procName != null && procName.equals(packageName);
    }

}
