package com.obdelix.lionvpn.fragments;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.velmeza.v2ray.V2rayController;
import com.velmeza.v2ray.utils.V2rayConfigs;
import com.velmeza.v2ray.utils.V2rayConstants;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.screens.AIChatActivity;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.Helper;
import com.obdelix.lionvpn.utils.HydraVpnManager;
import com.obdelix.lionvpn.utils.PermissionHandler;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.views.CupertinoSwitch;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unified.vpn.sdk.CompletableCallback;
import unified.vpn.sdk.TrafficListener;
import unified.vpn.sdk.VpnException;
import unified.vpn.sdk.VpnState;
import unified.vpn.sdk.VpnStateListener;

/**
 * Receives Hydra state and traffic callbacks through the two interfaces. Each handler returns
 * early when the fragment is not added and otherwise hands its work to runOnUiThread, so ViewModel
 * writes and view changes happen on the UI thread.
 */
public class Home extends Fragment implements VpnStateListener, TrafficListener {
    private TextView locationNameText;
    private TextView locationDetailsText;
    private TextView serverLabelText;
    private TextView selectActionText;
    private TextView statusText;
    private TextView warningText;
    private TextView durationText;
    private TextView protocolText;
    private CupertinoSwitch vpnSwitch;
    private FrameLayout selectServerButton;
    private ImageView locationFlag;
    private View separatorTop;
    private View separatorBottom;
    private LinearLayout statsContainer;
    private LinearLayout warningContainer;
    private LinearLayout timeBlock;
    private ImageView mapImage;
    private FrameLayout adContainer;

    private HorizontalScrollView notificationScroll;
    private TextView notificationHeadline;
    private ObjectAnimator marqueeAnimator;
    private Handler delayHandler;

    private AdManager adManager;
    private HydraVpnManager vpnManager;
    private GlobalViewModel viewModel;

    private BroadcastReceiver statsReceiver;
    /**
     * Main-looper handler created in the constructor, so it exists before any view does.
     * Rewarded-ad retries are posted here, and onPause and onDestroy drop everything queued on it
     * with removeCallbacksAndMessages(null).
     */
    private Handler mainHandler;

    /**
     * Set the first time a non-empty server list reaches handleServerListUpdate and never cleared
     * in this class. The selection check therefore runs at most once per fragment instance, even
     * when the view is rebuilt.
     */
    private boolean serverListHandled = false;
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Created lazily by awaitInterstitialAd to carry its two-second fallback. onDestroy clears its
     * queue and nulls it, so a pending fallback is dropped when the fragment is destroyed.
     */
    private Handler observerHandler;

    /**
     * True from the moment a banner request is issued until its load or failure callback arrives,
     * and reset by hideBannerAd. While it is true, onBannerLoadIfNeeded issues no second request.
     */
    private boolean bannerLoading = false;

    /**
     * True while a typing animation is revealing the status text. applyConnectionVisuals leaves
     * the status text alone while it is set, so a plain refresh does not overwrite the text
     * mid-animation.
     */
    private boolean typingActive = false;
    private Runnable typingRunnable;
    private Handler typingHandler;

    /**
     * Raised around each programmatic setCheckedWithAnimation call in this class. onSwitchChanged
     * returns at once while it is true, so code-driven switch moves do not start or stop the VPN
     * again.
     */
    private boolean switchUpdating = false;
    private Handler switchHandler;
    private Runnable switchRunnable;
    private long lastSwitchTime = 0;
    private boolean switchChecked = false;
    /**
     * The user's last toggle (true for on, false for off), or null when none is pending.
     * refreshUiState holds the switch at this position until the ViewModel flags catch up or the
     * 15-second window ends.
     */
    private Boolean pendingSwitchState = null;
    /**
     * elapsedRealtime of the pending toggle. refreshUiState measures its 2-second and 15-second
     * windows from this value.
     */
    private long switchTimestamp = 0;
    /**
     * elapsedRealtime of the last connect attempt that passed the throttle. resetConnectionUi sets
     * it back to 0, so a stop allows an immediate new attempt.
     */
    private long lastConnectAttempt = 0;
    /**
     * Bumped once per connect attempt that gets past all checks. A Hydra disconnect callback
     * compares it with the value captured when the disconnect was requested and skips its flag
     * reset if the two differ.
     */
    private int connectSeq = 0;
    /**
     * Marks that the current tunnel has been seen up. It gates the connection record and ad in
     * onVpnConnected, and the disconnect ad in the V2Ray DISCONNECTED and Hydra IDLE handlers,
     * both of which clear it afterwards.
     */
    private boolean tunnelSeenUp = false;

    // Track previous connection state to detect transitions
    private Boolean lastConnectedState = null;
    private Boolean lastConnectingState = null;

    // Hydra traffic used in the current session
    private long trafficTotal = 0;
    /**
     * Whether the daily bandwidth reset check has already run for the current Hydra session. The
     * first traffic update sets it and the IDLE state clears it.
     */
    private boolean statsStarted = false;

    /**
     * Wall-clock start of the Hydra timer in milliseconds, 0 before any start and after stopTimer.
     * applyVpnState reads 0 as meaning the saved session still has to be resumed.
     */
    private long connectStartTime = 0;
    private boolean appOpenAdRequested = false;
    /**
     * Failed show attempts in the current rewarded-ad sequence. ensureRewardedAd and a granted
     * reward reset it to 0, and the third failure gives up and resets it too.
     */
    private int retryCount = 0;

    public Home() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The application object must be a MainApplication. It supplies the GlobalViewModel and
        // the AdManager, so this fragment works with the ViewModel instance the application hands
        // out rather than one of its own.
        MainApplication application = (MainApplication) requireActivity().getApplication();
        viewModel = application.getViewModel(GlobalViewModel.class);
        adManager = application.getAdManager();
        // When the application has no AdManager yet, a local one is built. onBannerLoadIfNeeded
        // later swaps in the application's manager if one exists by then.
        if (adManager == null) {
            adManager = new AdManager(requireContext(), viewModel);
        }

        vpnManager = HydraVpnManager.getInstance();

        // Bind views
        bindViews(view);

        // Setup toolbar
        setupToolbar(view);

        // Setup switch
        setupSwitch(view);

        // Register V2Ray stats receiver
        registerStatsReceiver();

        // Observe Home ViewModel to toggle UI when server is selected
        observeServerSelection();
        // The countdown text is observed twice. observeDuration feeds the duration label, and
        // observeConnectionFlags also re-renders duration and protocol on every tick while
        // connected.
        observeDuration();
        observeConnectionFlags();

        // Both listeners are removed in onDestroyView.
        vpnManager.addVpnStateListener(this);
        vpnManager.addTrafficListener(this);
        // The sidebar and banner switches decide whether the banner is shown. Both handlers ignore
        // changes unless the fragment is resumed and visible, and onResume applies the current
        // values itself.
        viewModel.observeSidebarOpen().observe(getViewLifecycleOwner(), this::onSidebarOpenChanged);
        viewModel.observeBannerOn().observe(getViewLifecycleOwner(), this::onBannerOnChanged);
        observeAppLists();
        // Runs after all observers are attached, so flag changes from a startup auto-connect reach
        // them.
        syncSelectedServer();
        return view;
    }

    private void observeAppLists() {
        viewModel.observeServerList().observe(getViewLifecycleOwner(), this::handleServerListUpdate);
    }

    /**
     * On the first non-empty server list, clears any selected server unless a tunnel is connected
     * or starting or the loading flag is set; in those cases the selection is kept. In every case
     * that gets past the first check, serverListHandled is set so the check is not repeated.
     */
    private void handleServerListUpdate(ArrayList<Server> allServers) {
        // A null or empty list leaves serverListHandled false, so the check waits for a later
        // list.
        if (serverListHandled || allServers == null || allServers.isEmpty())
            return;
        Boolean isConnected = viewModel.getVpnConnectedLive().getValue();
        Boolean isStarting = viewModel.getVpnStartingLive().getValue();
        if (Boolean.TRUE.equals(isConnected) || Boolean.TRUE.equals(isStarting)) {
            serverListHandled = true;
            return;
        }
        if (Boolean.TRUE.equals(viewModel.observeLoadingFlag().getValue())) {
            serverListHandled = true;
            return;
        }
        Server currentSelected = viewModel.observeSelectedServer().getValue();
        if (currentSelected != null) {
            viewModel.clearSelectedServer();
        }
        serverListHandled = true;
    }

    /**
     * Tries to show a rewarded ad, and a granted reward credits the bandwidth amount read before
     * showing. When nothing can be shown, the first failure shows a toast and starts a warm-up
     * load; tries are repeated after 2 s and then 4 s, and the third failure shows a long toast
     * and resets the counter.
     */
    private void showRewardedAdWithRetry() {
        if (adManager == null || !isAdded())
            return;
        // Read once before showing, so the credited amount and the toast use the value configured
        // when the ad was requested.
        final int rewardedAmount = viewModel.getRewardedAdBandwidth();
        boolean shown = adManager.showRewardedAd(requireActivity(),
                new AdManager.RewardedAdCallback() {
                    @Override
                    public void onRewarded(int rewardAmount, String rewardType) {
                        viewModel.addExtraBandwidth(rewardedAmount);
                        Toast.makeText(requireContext(),
                                getString(R.string.github_copy_title, rewardedAmount),
                                Toast.LENGTH_SHORT).show();
                        // A granted reward ends the retry sequence.
                        retryCount = 0;
                    }

                    @Override
                    public void onAdFailedToLoad(String message) {
                    }

                    @Override
                    public void onAdDismissed() {
                    }
                });
        if (!shown) {
            retryCount++;
            if (retryCount == 1) {
                Toast.makeText(requireContext(), getString(R.string.mobile_network_warning),
                        Toast.LENGTH_SHORT).show();
                // Start background warmup for rewarded ad
                adManager.loadRewardedAd();
            }
            if (retryCount < 3) {
                // The back-off grows with the count: after the first failure the next try runs in
                // 2000 ms, after the second in 4000 ms. onPause cancels any pending try because it
                // clears mainHandler.
                mainHandler.postDelayed(this::retryRewardedAd, 2000L * retryCount);
            } else {
                Toast.makeText(requireContext(),
                        getString(R.string.gaming_desc1),
                        Toast.LENGTH_LONG).show();
                retryCount = 0;
            }
        }
    }

    /**
     * A posted retry can run after detachment, so the show is attempted only while the fragment is
     * added.
     */
    private void retryRewardedAd() {
        if (isAdded()) {
            showRewardedAdWithRetry();
        }
    }

    private void observeDuration() {
        viewModel.observeCountdownText().observe(getViewLifecycleOwner(), this::updateDurationLabel);
    }

    /**
     * Reconciles the ViewModel's connected and connecting flags with what the V2Ray controller and
     * the Hydra manager report. A live tunnel the ViewModel misses marks it connected, a tunnel
     * still starting marks it connecting, and a ViewModel that claims activity while neither
     * engine reports any is reset with zeroed counters. When the flags already agree it returns
     * without scheduling a refresh, and any exception ends the pass silently.
     */
    private void updateConnectionState() {
        try {
            boolean v2rayConnected = isV2rayConnected();
            boolean v2rayConnecting = isV2rayConnecting();
            boolean hydraConnected = isHydraConnected();
            boolean hydraConnecting = isHydraConnecting();
            boolean isConnected = Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue());
            boolean isStarting = Boolean.TRUE.equals(viewModel.getVpnStartingLive().getValue());

            // Update last known state
            tunnelSeenUp = (hydraConnected || v2rayConnected);

            if ((hydraConnected || v2rayConnected) && !isConnected) {
                // A tunnel is up but the ViewModel does not know it yet
                viewModel.setConnected(true);
                viewModel.setConnecting(false);

                Server pending = viewModel.getPendingServerLive().getValue();
                Server selected = viewModel.observeSelectedServer().getValue();
                // If a pending server exists and differs by id from the selected one, it becomes
                // the selection, so the card follows the pending server rather than the older one.
                if (pending != null && (selected == null || !pending.getId().equals(selected.getId()))) {
                    viewModel.setSelectedServer(pending);
                }
            } else if ((v2rayConnecting || hydraConnecting) && !isStarting && !isConnected) {
                viewModel.setConnected(false);
                viewModel.setConnecting(true);
            } else if (!hydraConnected && !v2rayConnected && !v2rayConnecting && !hydraConnecting
                    && (isConnected || isStarting)) {
                // VPN is no longer active but ViewModel thinks it is - reset state
                viewModel.setConnected(false);
                viewModel.setConnecting(false);
                // Counters are zeroed together with the flags, so no stale duration or speed stays
                // on screen once neither engine reports activity.
                viewModel.setCountdownText("00:00:00");
                viewModel.setUploadSpeed(0.0);
                viewModel.setDownloadSpeed(0.0);
                viewModel.setUploadedBytes(0.0);
                viewModel.setDownloadedBytes(0.0);
                viewModel.resetStats();
            } else {
                return;
            }

            // Update UI immediately
            scheduleUiRefresh();
        } catch (Exception e) {
        }
    }

    private void observeServerSelection() {
        viewModel.observeSelectedServer().observe(getViewLifecycleOwner(), this::onServerChanged);

        viewModel.getServerNameLive().observe(getViewLifecycleOwner(), this::onServerNameChanged);
        viewModel.getServerDetailsLive().observe(getViewLifecycleOwner(), this::onServerDetailsChanged);
        viewModel.getServerFlagLive().observe(getViewLifecycleOwner(), this::onServerFlagChanged);
    }

    /**
     * Auto-connects each time the view is created, but only when the startup-connection flag is
     * true, nothing is connected or starting, and a server is already selected. If any condition
     * is missing, the VPN is left alone.
     */
    private void syncSelectedServer() {
        if (viewModel.observeStartupConnection().getValue() != null &&
                Boolean.TRUE.equals(viewModel.observeStartupConnection().getValue())) {
            if (!Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue())
                    && !Boolean.TRUE.equals(viewModel.getVpnStartingLive().getValue())) {
                Server selectedServer = viewModel.observeSelectedServer().getValue();
                if (selectedServer != null) {
                    startConnection();
                }
            }
        }
    }

    private void observeConnectionFlags() {
        viewModel.getVpnConnectedLive().observe(getViewLifecycleOwner(), this::onVpnConnectedChanged);
        viewModel.getVpnStartingLive().observe(getViewLifecycleOwner(), this::onVpnStartingChanged);
        viewModel.observeCountdownText().observe(getViewLifecycleOwner(), this::onDurationChanged);
    }

    private void onDurationChanged(String duration) {
        // Duration and protocol are refreshed only while connected; while disconnected the
        // countdown tick is ignored here.
        if (Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue())) {
            updateServerInfoViews();
        }
    }

    /**
     * Removes the persisted Hydra start time, so the next CONNECTED state starts a fresh session
     * instead of resuming. It uses the same key as saveConnectionStartTime and
     * getConnectionStartTime, and a failing MMKV call is ignored.
     */
    private void clearConnectionStartTime() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                mmkv.removeValueForKey("hydra_connection_start_time");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the connection and shows an ad once per tunnel. tunnelSeenUp prevents repeats until
     * IDLE or DISCONNECTED clears it.
     */
    private void onVpnConnected() {
        if (!tunnelSeenUp) {
            tunnelSeenUp = true;
            // recordConnection runs only when a server is selected; the interstitial request below
            // does not depend on it.
            Server server = viewModel.observeSelectedServer().getValue();
            if (server != null) {
                viewModel.recordConnection(server);
            }
            // Show an ad once the connection is established
            if (getActivity() != null) {
                viewModel.showInterstitial(requireActivity(), new GlobalViewModel.adViewListener() {
                    @Override
                    public void onDismissed() {
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
            }
        }
    }

    /**
     * Called on Hydra IDLE. It stops the ticking timer and deletes the saved start time, so a
     * later CONNECTED counts from zero.
     */
    private void onVpnIdle() {
        stopTimer();
        clearConnectionStartTime();
    }

    /**
     * Formats milliseconds as HH:MM:SS with Locale.US digits. For example, 3,725,000 ms is 3725 s,
     * which gives 05 seconds, 62 minutes wrapped to 02 and 1 hour: 01:02:05.
     */
    private String formatDuration(long elapsedTime) {
        long seconds = (elapsedTime / 1000) % 60;
        long minutes = (elapsedTime / (1000 * 60)) % 60;
        // Hours are not wrapped, so a 100-hour session shows as 100:00:00.
        long hours = elapsedTime / (1000 * 60 * 60);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Stops the V2Ray service only when it reports connected or connecting, so an idle service is
     * not asked to stop. Errors from the stop call are ignored.
     */
    private void stopV2rayIfActive() {
        if (isV2rayConnected() || isV2rayConnecting()) {
            try {
                V2rayController.stopService(requireContext());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Disconnects Hydra. Once that completes while attached, both flags are cleared and a refresh
     * is scheduled, unless a connect attempt has started since. Disconnect errors are ignored.
     */
    private void disconnectHydra() {
        try {
            if (vpnManager != null) {
                // connectSelectedServer calls this and then increments connectSeq. When onStopped
                // runs after that increment, it sees, for example, a captured 4 against a current
                // 5 and returns without clearing the flags the new attempt has just set.
                final int seq = connectSeq;
                vpnManager.disconnect(new CompletableCallback() {
                    @Override
                    public void complete() {
                        if (isAdded()) {
                            requireActivity().runOnUiThread(this::onStopped);
                        }
                    }

                    @Override
                    public void error(VpnException e) {
                    }

                    private void onStopped() {
                        if (seq != connectSeq)
                            return;
                        viewModel.setConnected(false);
                        viewModel.setConnecting(false);

                        scheduleUiRefresh();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * After a resume, restarts the one-second Hydra timer from the saved start time when Hydra is
     * up and the timer callback was dropped, as onPause does. With no saved time the timer stays
     * off. For V2Ray it only makes sure the countdown text is not blank, because that duration
     * comes from the stats broadcasts.
     */
    private void checkConnectionOnResume() {
        if (isHydraConnected() && timerRunnable == null) {
            long startTime = getConnectionStartTime();
            if (startTime > 0) {
                startTimer(false);
            }
        }
        if (isV2rayConnected()) {
            String currentTime = viewModel.observeCountdownText().getValue();
            if (currentTime == null || currentTime.isEmpty()) {
                viewModel.setCountdownText("00:00:00");
            }
        }
    }

    /**
     * Lists installed package names, leaving out this app and the given exclusions. Names are
     * compared case-insensitively by lower-casing both sides, and null or blank exclusion entries
     * are skipped. Any failure returns what had been collected so far, which may be an empty list.
     * For example, with exclusions ["Com.A"] an installed "com.a" is dropped.
     */
    private ArrayList<String> getInstalledAppsExcluding(List<String> excludedPackages) {
        ArrayList<String> installed = new ArrayList<>();
        try {
            PackageManager pm = requireContext().getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            Set<String> excludeSet = new HashSet<>();
            if (excludedPackages != null) {
                for (String pkg : excludedPackages) {
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        excludeSet.add(pkg.toLowerCase());
                    }
                }
            }
            String selfPackage = requireContext().getPackageName();
            for (ApplicationInfo app : apps) {
                String packageName = app.packageName;
                // Exclude the app itself and any in the exclude set
                if (packageName.equals(selfPackage) || excludeSet.contains(packageName.toLowerCase())) {
                    continue;
                }
                installed.add(packageName);
            }
        } catch (Exception e) {
        }
        return installed;
    }

    /**
     * Persists the session start in the default MMKV store, so it outlives this view and the
     * process. With no store, or on error, the value is simply not saved.
     */
    private void saveConnectionStartTime(long startTime) {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                mmkv.encode("hydra_connection_start_time", startTime);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the saved start in milliseconds, or 0 when nothing is saved, no store exists or
     * reading fails. Callers treat 0 as meaning there is no session.
     */
    private long getConnectionStartTime() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                return mmkv.decodeLong("hydra_connection_start_time", 0);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Builds and registers the receiver for V2Ray statistics broadcasts. Each broadcast carries
     * the state, the duration text, the speeds and the totals, and is handled on the UI thread.
     * The receiver is registered as not exported on all API levels, through ContextCompat below
     * API 33, and onDestroyView unregisters it.
     */
    private void registerStatsReceiver() {
        statsReceiver = new BroadcastReceiver() {
            // Per-receiver V2Ray counters: the latest upload-plus-download total and whether the
            // daily reset check has run this session. They live inside this receiver, so a rebuilt
            // view starts them at zero.
            private long v2rayTrafficTotal = 0; // Track total V2Ray traffic
            private boolean v2rayStatsStarted = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (requireActivity() == null)
                    return;
                requireActivity().runOnUiThread(() -> handleStats(intent));
            }

            private void handleStats(Intent intent) {
                try {
                    String duration = intent.getStringExtra("SERVICE_DURATION_EXTRA");
                    long uploadSpeed = intent.getLongExtra("UPLOAD_SPEED_RAW_BYTES", 0);
                    long downloadSpeed = intent.getLongExtra("DOWNLOAD_SPEED_RAW_BYTES", 0);
                    long uploadTotal = intent.getLongExtra("UPLOADED_TRAFFIC_RAW_BYTES", 0);
                    long downloadTotal = intent.getLongExtra("DOWNLOADED_TRAFFIC_RAW_BYTES", 0);
                    // Only the three listed states are acted on. A missing state extra or any
                    // other state leaves the ViewModel untouched, and any exception while reading
                    // the extras is swallowed.
                    V2rayConstants.CONNECTION_STATES state = (V2rayConstants.CONNECTION_STATES) intent
                            .getSerializableExtra("CONNECTION_STATE_EXTRA");

                    if (state != null) {
                        switch (state) {
                            case CONNECTED:
                                // The daily-allowance reset check runs on the first CONNECTED
                                // broadcast of a session. CONNECTING and DISCONNECTED clear the
                                // flag for the next session.
                                if (!v2rayStatsStarted) {
                                    viewModel.resetDailyBandwidthIfNeeded();
                                    v2rayStatsStarted = true;
                                }
                                // A missing duration extra shows 00:00:00 rather than leaving the
                                // previous session's text.
                                viewModel.setCountdownText(duration != null ? duration : "00:00:00");
                                viewModel.setUploadSpeed((double) uploadSpeed);
                                viewModel.setDownloadSpeed((double) downloadSpeed);
                                viewModel.setUploadedBytes((double) uploadTotal);
                                viewModel.setDownloadedBytes((double) downloadTotal);
                                viewModel.setConnected(true);
                                viewModel.setConnecting(false);

                                if (!Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())
                                        && viewModel.isBandwidthSystemEnabled()) {
                                    // Each broadcast's totals replace the previous value rather
                                    // than adding to it. Example: 30 MiB up plus 70 MiB down is
                                    // 104,857,600 bytes, or 100.0 MB used. With 80 remaining, the
                                    // difference of -20 becomes 0 and the VPN is stopped.
                                    v2rayTrafficTotal = uploadTotal + downloadTotal;
                                    double totalMbUsed = v2rayTrafficTotal / (1024.0 * 1024.0);
                                    double remaining = viewModel.getRemainingBandwidth() - totalMbUsed;
                                    // Remaining is clamped at zero, so a used amount larger than
                                    // the allowance never shows a negative value.
                                    if (remaining < 0)
                                        remaining = 0;
                                    viewModel.publishRemainingBandwidth(remaining);
                                    if (remaining <= 0.0) {
                                        // Stopping runs before the switch is moved, and the move
                                        // is wrapped in switchUpdating so it does not reach
                                        // stopVpn a second time through onSwitchChanged.
                                        stopVpn();
                                        if (vpnSwitch != null) {
                                            switchUpdating = true;
                                            try {
                                                vpnSwitch.setCheckedWithAnimation(false, true);
                                            } finally {
                                                switchUpdating = false;
                                            }
                                        }

                                        // The reset-pending flag is set each time the limit is
                                        // hit, but the toast and the dialog appear only while the
                                        // exceeded-notified flag is still false. Repeated
                                        // broadcasts at zero therefore show them once.
                                        viewModel.setBandwidthResetPending(true);
                                        if (!viewModel.isBandwidthExceededNotified()) {
                                            viewModel.setBandwidthExceededNotified(true);

                                            requireActivity().runOnUiThread(() -> {
                                                showBandwidthLimitToast();
                                            });

                                            showBandwidthDialogNow();
                                        }
                                    }
                                }

                                // onVpnConnected runs on every CONNECTED broadcast, and
                                // tunnelSeenUp makes only the first one record the connection and
                                // request the ad.
                                onVpnConnected();
                                scheduleUiRefresh();
                                break;
                            case DISCONNECTED:
                                v2rayStatsStarted = false;

                                // Used traffic is charged to the allowance once, at disconnect,
                                // converted to MB. Zeroing the total afterwards keeps a repeated
                                // DISCONNECTED broadcast from charging it again.
                                if (!Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())
                                        && v2rayTrafficTotal > 0
                                        && viewModel.isBandwidthSystemEnabled()) {
                                    viewModel.consumeBandwidth((double) v2rayTrafficTotal / (1024.0 * 1024.0));
                                    v2rayTrafficTotal = 0;
                                }
                                viewModel.setCountdownText("00:00:00");
                                viewModel.setUploadSpeed(0.0);
                                viewModel.setDownloadSpeed(0.0);
                                viewModel.setUploadedBytes(0.0);
                                viewModel.setDownloadedBytes(0.0);
                                viewModel.setConnected(false);
                                viewModel.setConnecting(false);
                                // The stats reset and the ad happen only for a tunnel that was
                                // seen up. A session that never reached CONNECTED goes back to
                                // idle without an ad.
                                if (tunnelSeenUp) {
                                    resetAndShowAd();
                                }
                                tunnelSeenUp = false;
                                scheduleUiRefresh();
                                break;
                            case CONNECTING:
                                // A new attempt starts from zero traffic and re-arms the daily
                                // reset check.
                                v2rayTrafficTotal = 0;
                                v2rayStatsStarted = false;

                                viewModel.setConnected(false);
                                viewModel.setConnecting(true);
                                scheduleUiRefresh();
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            private void showBandwidthLimitToast() {
                Toast.makeText(requireContext(),
                        "Bandwidth limit reached! VPN disconnected.",
                        Toast.LENGTH_LONG).show();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(statsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(requireContext(), statsReceiver,
                    new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Hides and empties the banner container. The AdManager's banner is destroyed only when the
     * container actually held a view, and bannerLoading is cleared so a later onBannerLoadIfNeeded
     * can request again.
     */
    private void hideBannerAd() {
        boolean hadAd = false;
        bannerLoading = false; // Reset banner loading flag
        if (adContainer != null) {
            hadAd = adContainer.getChildCount() > 0;
            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();
        }
        if (hadAd && adManager != null) {
            adManager.destroyBannerAd();
        }
    }

    /**
     * Wires the scrolling headline. One observer toggles its visibility and another swaps its
     * text, and the current enabled flag and text are applied at once. It is called from
     * bindViews, so both views must already be looked up.
     */
    private void setupNotificationBanner() {
        if (notificationScroll == null || notificationHeadline == null)
            return;
        // Observe visibility flag to decide showing/hiding the whole scroll
        viewModel.observeHeadlineEnabled().observe(getViewLifecycleOwner(), this::setNotificationVisible);
        // Observe notification text changes
        viewModel.observeHeadlineText().observe(getViewLifecycleOwner(), this::onNotificationChanged);
        // Initial setup
        if (viewModel.isHeadlineEnabled()) {
            String text = viewModel.readHeadlineText();
            if (text != null && !text.isEmpty()) {
                notificationHeadline.setText(text);
            }
            notificationScroll.setVisibility(View.VISIBLE);
            notificationHeadline.post(this::startNotificationScroll);
        } else {
            notificationScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the marquee. It cancels the animator it holds, then posts startMarquee, which does
     * nothing if the views still have zero width.
     */
    private void startNotificationScroll() {
        if (notificationScroll == null || notificationHeadline == null)
            return;
        stopNotificationScroll();

        // Post so the views are measured before the animation starts
        notificationHeadline.post(this::startMarquee);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the app open ad only once per fragment instance
        if (!appOpenAdRequested) {
            appOpenAdRequested = true;
            awaitInterstitialAd();
        }

        // Refresh VPN state to sync UI flags with the actual connection status
        if (vpnManager != null) {
            vpnManager.refreshVpnState();
        }

        if (getView() != null) {
            // With a view, reconciliation, refresh and timer resume run 100 ms later through
            // onLayoutReady, which checks isAdded again. Without a view, only the reconciliation
            // runs, and it runs now.
            getView().postDelayed(this::onLayoutReady, 100);
        } else {
            updateConnectionState();
        }

        // The banner is loaded only when the sidebar is not open, and onBannerLoadIfNeeded still
        // checks the banner switch.
        if (!Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue())) {
            onBannerLoadIfNeeded();
        }
        if (isAdded()) {
            scheduleUiRefresh();
        }
        startNotificationScroll();
    }

    @Override
    public void onPause() {
        // Stops everything that ticks or is queued while paused: the timer callback (nulled so
        // checkConnectionOnResume can restart it), typing, the pending switch update, rewarded
        // retries, the marquee and the banner. connectStartTime and the saved start time are kept,
        // so the timer resumes without losing elapsed time.
        super.onPause();
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
        if (typingHandler != null && typingRunnable != null) {
            typingHandler.removeCallbacks(typingRunnable);
        }
        typingActive = false;
        if (switchHandler != null && switchRunnable != null) {
            switchHandler.removeCallbacks(switchRunnable);
        }
        // Cancel pending rewarded ad retries
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        stopNotificationScroll();
        hideBannerAd();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Tears down what is tied to the view before calling super: the banner, the stats receiver
        // and both Hydra listeners. A failed unregister is ignored, and the receiver field is
        // nulled either way.
        hideBannerAd();
        // Unregister stats receiver
        try {
            if (statsReceiver != null) {
                requireContext().unregisterReceiver(statsReceiver);
            }
        } catch (Exception e) {
        }
        statsReceiver = null;
        try {
            if (vpnManager != null) {
                // Removes this fragment from Hydra's listeners so no callbacks arrive after its
                // view is gone.
                vpnManager.removeVpnStateListener(this);
                vpnManager.removeTrafficListener(this);
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Final cleanup. stopTimer also zeroes connectStartTime, and clearing observerHandler
        // cancels a pending app-open fallback. Typing, switch, retry and marquee callbacks are
        // removed, and the banner is hidden once more.
        super.onDestroy();
        stopTimer();
        if (observerHandler != null) {
            observerHandler.removeCallbacksAndMessages(null);
            observerHandler = null;
        }
        try {
            if (switchHandler != null && switchRunnable != null)
                switchHandler.removeCallbacks(switchRunnable);
        } catch (Exception e) {
        }
        try {
            if (typingHandler != null && typingRunnable != null) {
                typingHandler.removeCallbacks(typingRunnable);
                typingHandler = null;
                typingRunnable = null;
            }
            typingActive = false;
        } catch (Exception e) {
        }
        try {
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
        }

        try {
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler = null;
            }
            stopNotificationScroll();
        } catch (Exception e) {
        }

        hideBannerAd();
    }

    /**
     * Both flag observers only schedule a refresh. refreshUiState reads both flags itself, so the
     * value passed in is not needed.
     */
    private void onVpnConnectedChanged(Boolean connected) {
        scheduleUiRefresh();
    }

    private void onVpnStartingChanged(Boolean starting) {
        scheduleUiRefresh();
    }

    /**
     * Handles Hydra traffic totals. It stores download and upload in the ViewModel and, for
     * non-premium users with the bandwidth system on, checks the running total against the
     * allowance the same way the V2Ray receiver does: at zero it stops the VPN and notifies once.
     * The used amount is charged only later, on IDLE.
     */
    @Override
    public void onTrafficUpdate(long download, long upload) {
        if (!isAdded() || requireActivity() == null) return;
        requireActivity().runOnUiThread(() -> {
            viewModel.setDownloadedBytes((double) download);
            viewModel.setUploadedBytes((double) upload);

            if (!Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())
                    && viewModel.isBandwidthSystemEnabled()) {
                if (!statsStarted) {
                    viewModel.resetDailyBandwidthIfNeeded();
                    statsStarted = true;
                }

                // The latest totals replace trafficTotal. For example, 50 MiB down plus 10 MiB up
                // is 62,914,560 bytes, or 60.0 MB, which leaves 40 of a remaining 100.
                trafficTotal = download + upload;
                double totalMbUsed = trafficTotal / (1024.0 * 1024.0);
                double remaining = viewModel.getRemainingBandwidth() - totalMbUsed;
                if (remaining < 0) remaining = 0;
                viewModel.publishRemainingBandwidth(remaining);
                if (remaining <= 0.0) {
                    stopVpn();
                    if (vpnSwitch != null) {
                        switchUpdating = true;
                        try {
                            vpnSwitch.setCheckedWithAnimation(false, true);
                        } finally {
                            switchUpdating = false;
                        }
                    }

                    viewModel.setBandwidthResetPending(true);
                    if (!viewModel.isBandwidthExceededNotified()) {
                        viewModel.setBandwidthExceededNotified(true);
                        Toast.makeText(requireContext(),
                                "Bandwidth limit reached! VPN disconnected.",
                                Toast.LENGTH_LONG).show();
                        showBandwidthDialogNow();
                    }
                }

            }
        });
    }

    /**
     * Errors are shown on the UI thread through showVpnError, which also turns the switch off and
     * clears both flags.
     */
    @Override
    public void vpnError(VpnException e) {
        if (!isAdded() || requireActivity() == null)
            return;
        requireActivity().runOnUiThread(() -> showVpnError(e));
    }

    @Override
    public void vpnStateChanged(VpnState state) {
        if (!isAdded() || requireActivity() == null) {
            return;
        }
        requireActivity().runOnUiThread(() -> applyVpnState(state));
    }

    /**
     * Maps Hydra states onto the ViewModel. CONNECTED starts or resumes the timer and runs
     * onVpnConnected. IDLE charges the traffic and clears the counters and the timer. The three
     * CONNECTING_* states mark connecting, and any other state is ignored.
     */
    private void applyVpnState(VpnState state) {
        switch (state) {
            case CONNECTED:
                viewModel.setConnected(true);
                viewModel.setConnecting(false);
                // Start a new session, or resume the saved one if the timer is not running
                if (getConnectionStartTime() <= 0) {
                    startTimer(true);
                } else if (connectStartTime == 0) {
                    startTimer(false);
                }
                onVpnConnected();
                scheduleUiRefresh();
                break;
            case IDLE:
                onVpnIdle();
                // The session's traffic is charged to the allowance before the counters are
                // zeroed, and only when some traffic was recorded.
                if (!Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())
                        && trafficTotal > 0
                        && viewModel.isBandwidthSystemEnabled()) {
                    viewModel.consumeBandwidth(trafficTotal / (1024.0 * 1024.0));
                    trafficTotal = 0;
                }
                // Clearing statsStarted lets the next session run the daily reset check again.
                statsStarted = false;
                viewModel.setCountdownText("00:00:00");
                viewModel.setUploadSpeed(0.0);
                viewModel.setDownloadSpeed(0.0);
                viewModel.setUploadedBytes(0.0);
                viewModel.setDownloadedBytes(0.0);
                viewModel.setConnected(false);
                viewModel.setConnecting(false);
                // The disconnect ad shows only if a tunnel had been seen up. tunnelSeenUp is
                // cleared either way.
                if (tunnelSeenUp) {
                    resetAndShowAd();
                }
                tunnelSeenUp = false;
                scheduleUiRefresh();
                break;
            case CONNECTING_VPN:
            case CONNECTING_CREDENTIALS:
            case CONNECTING_PERMISSIONS:
                viewModel.setConnected(false);
                viewModel.setConnecting(true);
                scheduleUiRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * V2Ray status is read from the controller's static state on every call rather than cached
     * here.
     */
    private boolean isV2rayConnected() {
        return V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED;
    }

    private boolean isV2rayConnecting() {
        return V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTING;
    }

    /**
     * Hydra queries fall back to false when the manager is null or throws, so a failing manager
     * reads as not connected.
     */
    private boolean isHydraConnected() {
        try {
            return vpnManager != null && vpnManager.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isHydraConnecting() {
        try {
            return vpnManager != null && vpnManager.isConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------
    // Click handlers

    private void onPremiumClicked(View view) {
        // Tab 4 is selected only when the host is a Dashboard; any other host ignores the click.
        FragmentActivity activity = requireActivity();
        if (activity instanceof Dashboard) {
            ((Dashboard) activity).selectTab(4);
        }
    }

    private void onSupportClicked(View view) {
        Intent intent = new Intent(getContext(), AIChatActivity.class);
        startActivity(intent);
    }

    /**
     * Both dialog buttons dismiss the dialog before acting, so it is gone before the tab switch or
     * the ad.
     */
    private void onBuyPremiumClicked(Dialog dialog, View v) {
        dialog.dismiss();
        if (getActivity() instanceof Dashboard) {
            ((Dashboard) getActivity()).selectTab(4);
        }
    }

    private void onWatchAdsClicked(Dialog dialog, View v) {
        dialog.dismiss();
        ensureRewardedAd();
    }

    /**
     * Guards the rewarded flow. With no AdManager, or with rewarded ads switched off, it shows a
     * toast and stops; otherwise a fresh sequence starts with retryCount at 0.
     */
    private void ensureRewardedAd() {
        if (adManager == null) {
            Toast.makeText(requireContext(),
                    getString(R.string.connect_update_msg),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!viewModel.isRewardedAdsEnabled()) {
            Toast.makeText(requireContext(),
                    getString(R.string.vpn_server_servername),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        retryCount = 0;
        showRewardedAdWithRetry();
    }

    /**
     * The dialog is built fresh on each call. Its width is 85% of the screen, so 1080 px gives 918
     * px. The watch-ads label is the first TextView child of its button and shows the rewarded
     * amount. The button is hidden when rewarded ads are off.
     */
    private void showBandwidthDialogNow() {
        // Returns quietly when detached, because building the dialog needs the activity.
        if (getActivity() == null)
            return;
        Dialog dialog = new Dialog(requireActivity(), R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bandwidth_exceeded);
        Window w = dialog.getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = (int) (requireActivity().getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.gravity = Gravity.CENTER;
            w.setAttributes(lp);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView title = dialog.findViewById(R.id.tv_title);
        TextView message = dialog.findViewById(R.id.tv_message);
        LinearLayout btnBuyPrem = dialog.findViewById(R.id.btn_buy_premium);
        LinearLayout btnWatchAds = dialog.findViewById(R.id.btn_watch_ads);
        LinearLayout btnClose = dialog.findViewById(R.id.btn_close);
        TextView txtWatchAd = null;
        if (btnWatchAds != null && btnWatchAds.getChildCount() > 0) {
            View child0 = btnWatchAds.getChildAt(0);
            if (child0 instanceof TextView) {
                txtWatchAd = (TextView) child0;
            }
        }
        if (title != null)
            title.setText(getString(R.string.daily_limit));
        if (message != null)
            message.setText(getString(R.string.daily_limit2));
        if (btnWatchAds != null) {
            if (!viewModel.isRewardedAdsEnabled()) {
                btnWatchAds.setVisibility(View.GONE);
            } else if (txtWatchAd != null) {
                txtWatchAd.setText(
                        getString(R.string.market_title, viewModel.getRewardedAdBandwidth()));
            }
        }
        if (btnBuyPrem != null)
            btnBuyPrem.setOnClickListener(v -> onBuyPremiumClicked(dialog, v));
        if (btnWatchAds != null)
            btnWatchAds.setOnClickListener(v -> onWatchAdsClicked(dialog, v));
        if (btnClose != null)
            btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A selected server fills the card from its own fields. With none, the card falls back to the
     * saved name, details and flag labels.
     */
    private void onServerChanged(Server server) {
        if (server != null) {
            showServerDetails(server);
        } else {
            updateServerLabels();
        }
    }

    /**
     * The three saved-label observers redraw only while no server is selected, because a selected
     * server's own details take the card otherwise.
     */
    private void onServerNameChanged(String name) {
        Server selected = viewModel.observeSelectedServer().getValue();
        if (selected == null)
            updateServerLabels();
    }

    private void onServerDetailsChanged(String details) {
        Server selected = viewModel.observeSelectedServer().getValue();
        if (selected == null)
            updateServerLabels();
    }

    private void onServerFlagChanged(String flag) {
        Server selected = viewModel.observeSelectedServer().getValue();
        if (selected == null)
            updateServerLabels();
    }

    /**
     * Looks up the views by id. The layout must contain the select-server button, because its
     * click listener is set without a null check; the other views are null-checked where they are
     * used.
     */
    private void bindViews(View view) {

        // Modern location card views
        locationNameText = view.findViewById(R.id.tv_location_name);
        locationDetailsText = view.findViewById(R.id.tv_location_details);
        serverLabelText = view.findViewById(R.id.tv_server_label);
        selectActionText = view.findViewById(R.id.tv_select_action);
        locationFlag = view.findViewById(R.id.location_flag);
        mapImage = view.findViewById(R.id.iv_world_map);
        statusText = view.findViewById(R.id.tvProtectionStatus);
        warningText = view.findViewById(R.id.tvWarningMessage);
        durationText = view.findViewById(R.id.tv_connection_duration);
        timeBlock = view.findViewById(R.id.time_block);
        protocolText = view.findViewById(R.id.tv_protocol_type);
        vpnSwitch = view.findViewById(R.id.my_switch);
        adContainer = view.findViewById(R.id.ad_container);
        selectServerButton = view.findViewById(R.id.btnSelectServer);
        separatorTop = view.findViewById(R.id.separator_line_top);
        separatorBottom = view.findViewById(R.id.separator_line_bottom);
        statsContainer = view.findViewById(R.id.connection_stats_container);
        warningContainer = view.findViewById(R.id.warning_container);

        // Tapping the location card opens tab 1 through the Dashboard host.
        selectServerButton.setOnClickListener(this::openServerDashboard);
        notificationScroll = view.findViewById(R.id.notification_scroll);
        notificationHeadline = view.findViewById(R.id.tv_notification_headline);
        // Headline setup runs here, once both of its views are bound.
        setupNotificationBanner();
    }

    /**
     * Adjusts the toolbar views the layout has. It shows the title and the support button, hides
     * back and search, routes the menu to the Dashboard, and shows the premium button only to
     * non-premium users.
     */
    private void setupToolbar(View view) {
        // Configure title if present in layout
        TextView title = view.findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setVisibility(View.VISIBLE);
        }

        View menuButton = view.findViewById(R.id.btn_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(this::onMenuClicked);
        }
        View premiumButton = view.findViewById(R.id.btn_premium);
        if (premiumButton != null) {
            viewModel.observePremiumUser().observe(getViewLifecycleOwner(), isPremium -> {
                if (premiumButton != null) {
                    premiumButton.setVisibility(Boolean.TRUE.equals(isPremium) ? View.GONE : View.VISIBLE);
                }
            });
            premiumButton.setOnClickListener(this::onPremiumClicked);
        }
        View supportButton = view.findViewById(R.id.btn_support);
        if (supportButton != null) {
            supportButton.setVisibility(View.VISIBLE);
            supportButton.setOnClickListener(this::onSupportClicked);
        }

        // Hide back button if present
        View backButton = view.findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }

        View searchContainer = view.findViewById(R.id.toolbar_search_container);
        if (searchContainer != null) {
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Without a switch in the layout, no listener is set and the VPN can only be started through
     * syncSelectedServer.
     */
    private void setupSwitch(View view) {
        if (vpnSwitch != null) {
            vpnSwitch.setOnStateChangeListener(this::onSwitchChanged);
        }
    }

    private void onMenuClicked(View view) {
        FragmentActivity activity = requireActivity();
        if (activity instanceof Dashboard) {
            ((Dashboard) activity).openMenu();
        }
    }

    private void onSwitchChanged(CupertinoSwitch switchView, boolean isOn) {
        // Ignore programmatic updates while we sync UI with ViewModel state
        if (switchUpdating)
            return;

        // Record the user's choice; visuals are driven by ViewModel/VPN state
        lastSwitchTime = SystemClock.elapsedRealtime();
        switchChecked = isOn;
        // refreshUiState reads this pair to hold the switch where the user put it for up to 15
        // seconds.
        pendingSwitchState = isOn;
        switchTimestamp = lastSwitchTime;

        if (isOn) {
            startConnection();
        } else {
            stopVpn();
        }
    }

    /**
     * Clears the stats and requests an interstitial with empty listener callbacks. Both shown
     * callers invoke it only after a tunnel that was seen up has gone down.
     */
    private void resetAndShowAd() {
        viewModel.resetStats();
        if (getActivity() != null) {
            viewModel.showInterstitial(requireActivity(), new GlobalViewModel.adViewListener() {
                @Override
                public void onDismissed() {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }

    /**
     * Shows the error text in a toast and clears both flags. It then moves the switch off under
     * switchUpdating, so the listener does not react, and schedules a refresh.
     */
    private void showVpnError(VpnException e) {
        Toast.makeText(requireContext(), getString(R.string.draw_over_prompt, e.getMessage()),
                Toast.LENGTH_SHORT).show();
        viewModel.setConnected(false);
        viewModel.setConnecting(false);
        // Also reset switch UI safely without triggering listener
        if (vpnSwitch != null) {
            switchUpdating = true;
            try {
                vpnSwitch.setCheckedWithAnimation(false, true);
            } finally {
                switchUpdating = false;
            }
        }
        scheduleUiRefresh();
    }

    /**
     * Validates and starts a connection to the selected server. With no server it sends the user
     * to tab 1, an empty config is rejected, a non-premium user without allowance gets the limit
     * dialog, and a throttled attempt is dropped; each rejection turns the switch off without
     * re-entering the listener. Otherwise both engines are stopped, connectSeq advances, and V2Ray
     * or Hydra is started according to the server type.
     */
    private void connectSelectedServer() {
        Server server = viewModel.observeSelectedServer().getValue();
        if (server == null) {
            // No server selected: switch to the server selection tab
            Toast.makeText(requireContext(), getString(R.string.select_server_first), Toast.LENGTH_SHORT).show();
            if (getActivity() instanceof Dashboard) {
                ((Dashboard) getActivity()).selectTab(1);
            }
            if (vpnSwitch != null) {
                switchUpdating = true;
                try {
                    vpnSwitch.setCheckedWithAnimation(false, true);
                } finally {
                    switchUpdating = false;
                }
            }
            // Clearing the pending toggle lets refreshUiState follow the ViewModel at once,
            // instead of holding the switch on for up to 15 seconds.
            pendingSwitchState = null;
            switchTimestamp = 0;
            switchChecked = false;
            lastSwitchTime = 0;
            viewModel.setConnected(false);
            viewModel.setConnecting(false);
            return;
        }
        String config = server.getConfig();
        if (config == null || config.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.invalid_server_config), Toast.LENGTH_SHORT).show();
            if (vpnSwitch != null) {
                switchUpdating = true;
                try {
                    vpnSwitch.setCheckedWithAnimation(false, true);
                } finally {
                    switchUpdating = false;
                }
            }
            pendingSwitchState = null;
            switchTimestamp = 0;
            switchChecked = false;
            lastSwitchTime = 0;
            viewModel.setConnected(false);
            viewModel.setConnecting(false);
            return;
        }
        // resetDailyBandwidthIfNeeded runs before getRemainingBandwidth is read, so any reset it
        // performs is reflected in the limit test. A remaining value of 0 or less blocks the
        // connection.
        if (!Boolean.TRUE.equals(viewModel.observePremiumUser().getValue()) && viewModel.isBandwidthSystemEnabled()) {
            viewModel.resetDailyBandwidthIfNeeded();
            if (viewModel.getRemainingBandwidth() <= 0.0) {
                viewModel.setBandwidthResetPending(true);
                if (vpnSwitch != null) {
                    switchUpdating = true;
                    try {
                        vpnSwitch.setCheckedWithAnimation(false, true);
                    } finally {
                        switchUpdating = false;
                    }
                }
                pendingSwitchState = null;
                switchTimestamp = 0;
                switchChecked = false;
                lastSwitchTime = 0;
                viewModel.setConnected(false);
                viewModel.setConnecting(false);
                Toast.makeText(requireContext(), "Bandwidth limit reached! Cannot connect.", Toast.LENGTH_LONG)
                        .show();
                showBandwidthDialogNow();
                return;
            }
        }
        // A server counts as V2Ray when its type's text equals V2RAY in any letter case. Every
        // other type, including a null type, goes to Hydra.
        boolean isV2ray = server.getServerType() != null
                && server.getServerType().toString().equalsIgnoreCase("V2RAY");
        // A throttled attempt only turns the switch back off; the flags are left as they are.
        if (shouldThrottleConnect(server)) {
            if (vpnSwitch != null) {
                switchUpdating = true;
                try {
                    vpnSwitch.setCheckedWithAnimation(false, true);
                } finally {
                    switchUpdating = false;
                }
            }
            return;
        }
        // Connecting is set before the engines are stopped, so the UI shows progress while the old
        // session is torn down.
        viewModel.setConnected(false);
        viewModel.setConnecting(true);
        if (getActivity() != null) {
            // Permission is requested on every attempt, and the stop calls below run whether or
            // not a session exists.
            PermissionHandler.requestVpnPermission(requireActivity());
        }
        // Stop any running session before starting the new one
        stopV2rayIfActive();
        disconnectHydra();
        connectSeq++;
        if (isV2ray) {
            startV2rayConnection(server);
        } else {
            startHydraConnection(server);
        }
    }

    /**
     * Returns true to drop the attempt when the ViewModel says a connection is starting, when the
     * target engine is already connected or connecting, or when the previous accepted attempt was
     * under 1500 ms ago. Only an accepted attempt updates lastConnectAttempt.
     */
    private boolean shouldThrottleConnect(Server targetServer) {
        boolean isGlobalStarting = Boolean.TRUE.equals(viewModel.getVpnStartingLive().getValue());
        if (isGlobalStarting) {
            scheduleUiRefresh();
            return true;
        }

        boolean targetIsV2ray = targetServer.getServerType() != null
                && targetServer.getServerType().toString().equalsIgnoreCase("V2RAY");

        if (targetIsV2ray && (isV2rayConnected() || isV2rayConnecting())) {
            scheduleUiRefresh();
            return true;
        }

        if (!targetIsV2ray && (isHydraConnected() || isHydraConnecting())) {
            scheduleUiRefresh();
            return true;
        }

        // Debounce repeated connect attempts
        long now = SystemClock.elapsedRealtime();
        // Example: after an accepted attempt at 10,000 ms, one at 11,200 ms is 1200 ms later,
        // below 1500, so it is dropped. One at 11,600 ms would pass and become the new reference.
        if (now - lastConnectAttempt < 1500) {
            return true;
        }
        lastConnectAttempt = now;
        return false;
    }

    /**
     * Requests VPN permission, then runs resetConnectionUi on the UI thread.
     */
    private void stopVpn() {
        if (requireActivity() == null)
            return;
        PermissionHandler.requestVpnPermission(requireActivity());
        requireActivity().runOnUiThread(this::resetConnectionUi);
    }

    /**
     * Stops both engines and clears the flags and counters at once, without waiting for callbacks.
     * Zeroing lastConnectAttempt lets a reconnect pass the debounce straight away.
     */
    private void resetConnectionUi() {
        stopV2rayIfActive();
        disconnectHydra();
        viewModel.setConnected(false);
        viewModel.setConnecting(false);
        viewModel.setCountdownText("00:00:00");
        viewModel.setUploadSpeed(0.0);
        viewModel.setDownloadSpeed(0.0);
        viewModel.setUploadedBytes(0.0);
        viewModel.setDownloadedBytes(0.0);
        lastConnectAttempt = 0;
    }

    /**
     * Runs connectSelectedServer on the UI thread; runOnUiThread runs it immediately when the
     * caller is already on that thread.
     */
    private void startConnection() {
        if (requireActivity() == null)
            return;
        requireActivity().runOnUiThread(this::connectSelectedServer);
    }

    /**
     * Starts a Hydra session. With no manager, it resets the switch and the flags and shows a
     * toast. Otherwise the notification label falls back from group to country to name, an app
     * list is built, and connect's callbacks report success or failure on the UI thread, each only
     * while the fragment is added.
     */
    private void startHydraConnection(Server server) {
        if (vpnManager == null) {
            Toast.makeText(requireContext(), "OpenVPN not available. Please restart the app.", Toast.LENGTH_SHORT)
                    .show();
            viewModel.setConnecting(false);
            viewModel.setConnected(false);
            if (vpnSwitch != null) {
                switchUpdating = true;
                try {
                    vpnSwitch.setCheckedWithAnimation(false, true);
                } finally {
                    switchUpdating = false;
                }
            }
            scheduleUiRefresh();
            return;
        }

        try {
            String countryCode = server.getGroup();
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = server.getCountry();
            }
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = server.getName();
            }
            String vpnConfig = server.getConfig();

            // Clear any previous state before starting new connection
            viewModel.clearPendingState();

            ArrayList<String> allowedApps;
            // For gaming servers, the list handed to connect is every installed package except the
            // server's allowed packages and this app.
            if (server.isGaming()) {
                List<String> allowedPackages = server.getAllowedPackages();
                allowedApps = getInstalledAppsExcluding(allowedPackages);
            } else if (Boolean.TRUE.equals(viewModel.observeSplitTunnelingEnabled().getValue())) {
                // Split tunnel: the selected apps plus every other known package
                allowedApps = viewModel.getSplitTunnelingApps();
                // Packages from the torrent-app copy are appended only when not already present.
                // The split-tunnel entries keep their order first, and the second list adds no
                // duplicates.
                ArrayList<String> all = viewModel.getTorrentAppPackagesCopy();
                for (String pkg : all) {
                    if (!allowedApps.contains(pkg))
                        allowedApps.add(pkg);
                }
            } else {
                allowedApps = viewModel.getTorrentAppPackagesCopy();
            }

            // Show notification with the server name during VPN connection
            vpnManager.updateNotification(countryCode);

            vpnManager.connect(vpnConfig, allowedApps, new CompletableCallback() {
                @Override
                public void complete() {
                    if (isAdded()) {
                        requireActivity().runOnUiThread(this::onConnected);
                    }
                }

                private void onConnected() {
                    viewModel.setConnected(true);
                    viewModel.setConnecting(false);

                    // onVpnConnected is shared with the state and broadcast paths, so only the
                    // first success per tunnel records the connection and requests the ad.
                    onVpnConnected();
                    scheduleUiRefresh();
                }

                @Override
                public void error(VpnException e) {
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> onConnectFailed(e));
                    }
                }

                // A failed connect toasts the message, clears both flags and turns the switch off
                // under switchUpdating, so the listener does not start another stop.
                private void onConnectFailed(VpnException e) {
                    Toast.makeText(requireContext(), getString(R.string.tunnel, e.getMessage()),
                            Toast.LENGTH_SHORT).show();
                    viewModel.setConnecting(false);
                    viewModel.setConnected(false);

                    // Reset switch if connection failed
                    if (vpnSwitch != null) {
                        switchUpdating = true;
                        try {
                            vpnSwitch.setCheckedWithAnimation(false, true);
                        } finally {
                            switchUpdating = false;
                        }
                    }
                    // Ensure visuals refresh even if no action occurred
                    scheduleUiRefresh();
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.vpn_connection_error, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
            viewModel.setConnecting(false);
        }
    }

    /**
     * Starts the V2Ray service. It prepares the notification title, renders the server's flag into
     * PNG bytes on the shared V2rayConfigs object and passes the premium flag. It then starts the
     * service with an app list chosen as in the Hydra path: gaming first, then split tunneling,
     * then the default list.
     */
    private void startV2rayConnection(Server server) {
        try {
            viewModel.setCountdownText("00:00:00");

            String country = server.getGroup();
            if (country == null || country.isEmpty()) {
                country = server.getCountry();
            }
            if (country == null || country.isEmpty()) {
                country = server.getName();
            }
            // The title falls back from group to country to name, and to "VPN" when all of them
            // are missing.
            String notificationTitle = getString(R.string.allow_notifications,
                    country != null ? country : "VPN");
            String config = server.getConfig();

            if (config == null || config.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.travallspass),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Optional flag icon for the V2Ray notification
            try {
                String serverFlag = server.getFlag();
                String serverName = server.getName();
                String serverGroup = server.getGroup();

                // BGMI / Free Fire servers use their name or group as the flag key
                if (serverName != null && serverName.toLowerCase(Locale.US).contains("bgmi")) {
                    serverFlag = serverName;
                } else if (serverGroup != null && serverGroup.toLowerCase(Locale.US).contains("bgmi")) {
                    serverFlag = serverGroup;
                } else if (serverName != null && (serverName.toLowerCase(Locale.US).contains("free fire")
                        || serverName.toLowerCase(Locale.US).contains("freefire"))) {
                    serverFlag = serverName;
                } else if (serverGroup != null && (serverGroup.toLowerCase(Locale.US).contains("free fire")
                        || serverGroup.toLowerCase(Locale.US).contains("freefire"))) {
                    serverFlag = serverGroup;
                }

                // Cleared first, so a failed or missing flag lookup does not leave the previous
                // server's bytes in the shared config.
                V2rayConfigs.config.flagBytes = null;
                Drawable flagDrawable = Helper.getFlagDrawable(serverFlag, requireContext());
                if (flagDrawable != null) {
                    Bitmap bitmap;
                    if (flagDrawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) flagDrawable).getBitmap();
                    } else {
                        // Non-bitmap drawables are drawn onto a new ARGB_8888 bitmap at their
                        // intrinsic size. A size of 0 or less, which a drawable without one
                        // reports, becomes 64 px.
                        bitmap = Bitmap.createBitmap(
                                flagDrawable.getIntrinsicWidth() > 0 ? flagDrawable.getIntrinsicWidth() : 64,
                                flagDrawable.getIntrinsicHeight() > 0 ? flagDrawable.getIntrinsicHeight() : 64,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        flagDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        flagDrawable.draw(canvas);
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the encoder ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    V2rayConfigs.config.flagBytes = stream.toByteArray();
                }
            } catch (Exception e) {
                // The flag is optional; continue without it
            }

            // Set premium status for server selection logic
            V2rayConfigs.config.premium = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());

            // Always clear any previous pending state before reconnect
            viewModel.clearPendingState();

            // Gaming mode has priority over split tunneling
            if (server.isGaming()) {
                List<String> allowedPackages = server.getAllowedPackages();
                // As in the Hydra path, gaming servers pass every installed package except the
                // allowed ones and this app.
                ArrayList<String> excludedPackages = getInstalledAppsExcluding(allowedPackages);
                V2rayController.startService(requireActivity(), notificationTitle, config, excludedPackages);
                return;
            }
            if (Boolean.TRUE.equals(viewModel.observeSplitTunnelingEnabled().getValue())) {
                // Split tunnel: the selected apps plus every other known package
                ArrayList<String> packages = viewModel.getSplitTunnelingApps();
                ArrayList<String> all = viewModel.getTorrentAppPackagesCopy();
                for (String pkg : all) {
                    if (!packages.contains(pkg))
                        packages.add(pkg);
                }
                V2rayController.startService(requireActivity(), notificationTitle, config, packages);
                return;
            }
            V2rayController.startService(requireActivity(), notificationTitle, config, viewModel.getTorrentAppPackagesCopy());
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.leakcanary_installing, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
            viewModel.setConnecting(false);
        }
    }

    /**
     * Renders the current flags. It first decides the switch position, honouring a pending user
     * toggle, and posts it with an 80 ms debounce; then it updates the status, stats and warning
     * visuals and the time block. Any exception clears switchUpdating, so the switch listener does
     * not stay muted.
     */
    private void refreshUiState() {
        try {
            boolean isConnected = Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue());
            boolean isStarting = Boolean.TRUE.equals(viewModel.getVpnStartingLive().getValue());

            if (vpnSwitch != null) {
                long now = SystemClock.elapsedRealtime();
                boolean checked = vpnSwitch.isChecked();

                // A pending user toggle holds the switch position until the state follows or it times out
                if (pendingSwitchState != null) {
                    // Worked cases: a toggle to on at t=0 that is still starting at 9 s keeps the
                    // switch on, and one not connected by 15.001 s falls back to the actual state.
                    // A toggle to off is held off for up to 15 s while the VPN is connected or
                    // starting, and once neither is true it is released after 2 s.
                    long tSwitch = now - switchTimestamp;
                    if (pendingSwitchState) { // user turned ON
                        if (isConnected && !isStarting) {
                            pendingSwitchState = null;
                            checked = isConnected;
                        } else if (tSwitch <= 15000) {
                            checked = true;
                        } else {
                            pendingSwitchState = null;
                            checked = isConnected;
                        }
                    } else if (!isConnected && !isStarting && tSwitch > 2000) { // turned OFF
                        pendingSwitchState = null;
                        checked = isConnected;
                    } else if (tSwitch <= 15000) {
                        checked = false;
                    } else {
                        pendingSwitchState = null;
                        checked = isConnected;
                    }
                } else if (!isStarting) {
                    // Without a pending toggle, the switch follows the connected flag, except
                    // while starting, when it keeps its current position.
                    checked = isConnected;
                }

                // Debounce the actual update to avoid flicker
                if (switchHandler == null) {
                    switchHandler = new Handler(Looper.getMainLooper());
                }
                if (switchRunnable != null) {
                    switchHandler.removeCallbacks(switchRunnable);
                }
                final boolean nextChecked = checked;
                switchRunnable = () -> applySwitchState(nextChecked);
                // Each call replaces the update still queued, so within 80 ms only the last
                // computed position is applied.
                switchHandler.postDelayed(switchRunnable, 80);
            }

            applyConnectionVisuals(isConnected, isStarting);

            // Show timeBlock when connected, hide it when idle
            if (timeBlock != null) {
                if (isConnected) {
                    timeBlock.setVisibility(View.VISIBLE);
                    String durationValue = viewModel.observeCountdownText().getValue();
                    // While connected, a blank countdown is replaced by 00:00:00. The time block
                    // keeps its state while starting and is hidden when idle.
                    if (durationText != null && (durationValue == null || durationValue.isEmpty())) {
                        viewModel.setCountdownText("00:00:00");
                    }
                } else if (!isStarting) {
                    timeBlock.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Ensure UI doesn't get stuck in updating state
            switchUpdating = false;
        }
    }

    /**
     * Skips the move when detached, when there is no switch, or when the switch is already in
     * position, so an unchanged state causes no animation.
     */
    private void applySwitchState(boolean checked) {
        if (!isAdded())
            return;
        if (vpnSwitch == null)
            return;
        if (vpnSwitch.isChecked() == checked)
            return;
        switchUpdating = true;
        try {
            vpnSwitch.setCheckedWithAnimation(checked, true);
        } finally {
            switchUpdating = false;
        }
    }

    /**
     * Draws one of three looks (connected, connecting, idle) and animates only on transitions
     * detected against the previous call's flags. Both previous flags are null before the first
     * call on a fragment instance, so that call never animates. The flags are stored at the end
     * for the next comparison.
     */
    private void applyConnectionVisuals(boolean isConnected, boolean isConnecting) {
        if (!isAdded())
            return;
        if (statusText == null || warningText == null)
            return;

        int statusColor;
        int textColor;
        int statusResId;
        int warningResId;

        // stateChanged is any flip of either flag. justConnected is connecting turning into
        // connected, and justDisconnected is a settled connection dropping straight to idle.
        // Example: (connected false, connecting true) followed by (true, false) is both changed
        // and justConnected.
        boolean stateChanged = lastConnectedState != null && lastConnectingState != null &&
                (lastConnectedState != isConnected || lastConnectingState != isConnecting);

        boolean justConnected = lastConnectedState != null && lastConnectingState != null &&
                lastConnectingState && isConnected && !isConnecting;

        boolean justDisconnected = lastConnectedState != null && lastConnectingState != null &&
                lastConnectedState && !lastConnectingState && !isConnected && !isConnecting;

        if (isConnected) {
            statusColor = ContextCompat.getColor(requireContext(), R.color.colorConnected);
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextPrimary);

            if (mapImage != null) {
                mapImage.setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.mapcolor),
                        PorterDuff.Mode.SRC_IN);
            }
            if (separatorTop != null)
                separatorTop.setVisibility(View.VISIBLE);
            if (separatorBottom != null)
                separatorBottom.setBackgroundColor(0xFF2A2F36);

            if (statsContainer != null) {
                // The stats slide in from 400 px to the right only on a change that is not
                // justConnected, such as idle straight to connected. After connecting they appear
                // in place while the status text types out.
                if (stateChanged && !justConnected) {
                    statsContainer.setVisibility(View.VISIBLE);
                    statsContainer.setTranslationX(400f);
                    statsContainer.setAlpha(0f);

                    statsContainer.animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(350)
                            .setInterpolator(new OvershootInterpolator(0.8f))
                            .start();
                } else {
                    statsContainer.setVisibility(View.VISIBLE);
                    statsContainer.setTranslationX(0f);
                    statsContainer.setAlpha(1f);
                }
            }
            statusResId = R.string.protected_by_vpn;
            if (justConnected && statusText != null) {

                if (typingHandler != null && typingRunnable != null) {
                    typingHandler.removeCallbacks(typingRunnable);
                }

                String fullText = getString(R.string.protected_by_vpn);
                statusText.setText("");
                statusText.setTextColor(statusColor);

                // The text is revealed one character every 60 ms, starting empty. A 12-character
                // text is complete at 720 ms, and the flag clears on the next tick at 780 ms.
                typingActive = true;
                typingHandler = new Handler();
                int[] index = {0};
                typingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Typing stops early if the fragment detaches, and typingActive is cleared
                        // then as well.
                        if (index[0] <= fullText.length() && statusText != null && isAdded()) {
                            statusText.setText(fullText.substring(0, index[0]));
                            index[0]++;
                            if (typingHandler != null) {
                                typingHandler.postDelayed(this, 60);
                            }
                        } else {
                            typingActive = false;
                        }
                    }
                };
                typingHandler.post(typingRunnable);
            }

            if (warningContainer != null) {
                // A visible warning slides out to the left on any state change; otherwise it is
                // hidden in place. In both cases translation and alpha are restored for the next
                // time it is shown.
                if (stateChanged && warningContainer.getVisibility() == View.VISIBLE) {
                    warningContainer.animate()
                            .translationX(-400f)
                            .alpha(0f)
                            .setDuration(300)
                            .setInterpolator(new AccelerateInterpolator(1.5f))
                            .withEndAction(() -> {
                                warningContainer.setVisibility(View.GONE);
                                warningContainer.setTranslationX(0f);
                                warningContainer.setAlpha(1f);
                            })
                            .start();
                } else {
                    warningContainer.setVisibility(View.GONE);
                    warningContainer.setTranslationX(0f);
                    warningContainer.setAlpha(1f);
                }
            }
            if (serverLabelText != null) {
                serverLabelText.setText(getString(R.string.protected_title));
            }
            updateServerInfoViews();
            warningResId = R.string.tunnelestablished;

        } else if (isConnecting) {
            statusColor = ContextCompat.getColor(requireContext(), R.color.colorWarning);
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextPrimary);

            if (separatorTop != null)
                separatorTop.setVisibility(View.VISIBLE);
            if (separatorBottom != null)
                separatorBottom.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), android.R.color.transparent));

            if (statsContainer != null) {
                statsContainer.setVisibility(View.GONE);
                statsContainer.setTranslationX(0f);
                statsContainer.setAlpha(1f);
            }
            if (warningContainer != null) {
                warningContainer.setVisibility(View.VISIBLE);
                warningContainer.setTranslationX(0f);
                warningContainer.setAlpha(1f);
            }
            if (serverLabelText != null) {
                serverLabelText.setText(getString(R.string.secure_connection));
            }
            updateServerInfoViews();
            statusResId = R.string.background_refresh_off;
            warningResId = R.string.connection_paused_title;

        } else {
            statusColor = ContextCompat.getColor(requireContext(), R.color.colorDisconnected);
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextPrimary);

            if (mapImage != null) {
                mapImage.setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.mapcolor_disconnected),
                        PorterDuff.Mode.SRC_IN);
            }
            if (separatorTop != null)
                separatorTop.setVisibility(View.VISIBLE);
            if (separatorBottom != null)
                separatorBottom.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), android.R.color.transparent));

            if (statsContainer != null) {
                // Only a drop from a settled connection slides the stats out to the right; any
                // other entry to idle hides them at once.
                if (justDisconnected && statsContainer.getVisibility() == View.VISIBLE) {
                    statsContainer.animate()
                            .translationX(400f)
                            .alpha(0f)
                            .setDuration(300)
                            .setInterpolator(new AccelerateInterpolator(1.5f))
                            .withEndAction(() -> {
                                statsContainer.setVisibility(View.GONE);
                                statsContainer.setTranslationX(0f);
                                statsContainer.setAlpha(1f);
                            })
                            .start();
                } else {
                    statsContainer.setVisibility(View.GONE);
                    statsContainer.setTranslationX(0f);
                    statsContainer.setAlpha(1f);
                }
            }

            if (warningContainer != null) {
                // The warning slides in from the left only on justDisconnected; otherwise it is
                // shown in place.
                if (justDisconnected) {
                    warningContainer.setVisibility(View.VISIBLE);
                    warningContainer.setTranslationX(-400f);
                    warningContainer.setAlpha(0f);

                    warningContainer.animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(350)
                            .setInterpolator(new OvershootInterpolator(0.8f))
                            .start();
                } else {
                    warningContainer.setVisibility(View.VISIBLE);
                    warningContainer.setTranslationX(0f);
                    warningContainer.setAlpha(1f);
                }
            }

            statusResId = R.string.not_protected;
            if (justDisconnected && statusText != null) {
                if (typingHandler != null && typingRunnable != null) {
                    typingHandler.removeCallbacks(typingRunnable);
                }
                String fullText = getString(R.string.not_protected);
                statusText.setText("");
                statusText.setTextColor(statusColor);

                typingActive = true;
                typingHandler = new Handler();
                int[] index = {0};
                typingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (index[0] <= fullText.length() && statusText != null && isAdded()) {
                            statusText.setText(fullText.substring(0, index[0]));
                            index[0]++;
                            if (typingHandler != null) {
                                typingHandler.postDelayed(this, 60);
                            }
                        } else {
                            typingActive = false;
                        }
                    }
                };
                typingHandler.post(typingRunnable);
            }

            // Update label according to selection dynamically (disconnected only)
            if (serverLabelText != null) {
                Server disconnectedServer = viewModel.observeSelectedServer().getValue();
                if (disconnectedServer != null) {
                    // While disconnected, the label depends only on whether a server is selected.
                    serverLabelText.setText(getString(R.string.connected_to, ""));
                } else {
                    serverLabelText.setText(getString(R.string.select_country));
                }
            }
            warningResId = R.string.connection_paused_title;
        }

        // Outside a transition, the status text and colour are set directly unless typing is still
        // running.
        // A transition restarts the typing above, which first stops any earlier typing.
        if (!justConnected && !justDisconnected) {
            if (!typingActive) {
                statusText.setText(statusResId);
                statusText.setTextColor(statusColor);
            }
        }
        // The warning text and colour are set on every call, unlike the status text.
        warningText.setText(warningResId);
        warningText.setTextColor(textColor);

        lastConnectedState = isConnected;
        lastConnectingState = isConnecting;
    }

    /**
     * Fills the card from a selected server. The country comes from group, then country; the
     * detail comes from name, then city; and the flag comes from the server's flag field unless
     * the name or group contains one of the listed game keywords. An empty flag key shows the app
     * logo.
     */
    private void showServerDetails(Server server) {
        // Update location card with server details
        if (serverLabelText != null) {
            serverLabelText.setText(getString(R.string.connected_to, ""));
        }
        if (selectActionText != null) {
            selectActionText.setText(getString(R.string.change_action));
        }
        if (locationNameText != null) {
            String country = server.getGroup();
            if (country == null || country.isEmpty()) {
                country = server.getCountry();
            }
            locationNameText.setText(country != null ? country : "Unknown");
        }
        if (locationDetailsText != null) {
            String city = server.getName();
            if (city == null || city.isEmpty()) {
                city = server.getCity();
            }
            locationDetailsText.setText(city != null ? city : "");
        }
        if (locationFlag != null) {
            locationFlag.setVisibility(View.VISIBLE);
            String flag = server.getFlag();
            String serverName = server.getName();
            String serverGroup = server.getGroup();

            // BGMI / Free Fire servers use their name or group as the flag key
            if (serverName != null && serverName.toLowerCase(Locale.US).contains("bgmi")) {
                flag = serverName;
            } else if (serverGroup != null && serverGroup.toLowerCase(Locale.US).contains("bgmi")) {
                flag = serverGroup;
            } else if (serverName != null && (serverName.toLowerCase(Locale.US).contains("free fire")
                    || serverName.toLowerCase(Locale.US).contains("freefire"))) {
                flag = serverName;
            } else if (serverGroup != null && (serverGroup.toLowerCase(Locale.US).contains("free fire")
                    || serverGroup.toLowerCase(Locale.US).contains("freefire"))) {
                flag = serverGroup;
            }

            if (flag == null || flag.isEmpty()) {
                locationFlag.setImageResource(R.drawable.logo);
            } else {
                Drawable flagDrawable = Helper.getFlagDrawable(flag, requireContext());
                locationFlag.setImageDrawable(flagDrawable);
            }
        }
    }

    /**
     * Shows the duration only while connected and the text is non-empty. While connected with a
     * blank text, the block's visibility is left unchanged. timeBlock is used without a null
     * check, so it must exist whenever durationText does.
     */
    private void updateDurationLabel(String duration) {
        if (durationText == null || !isAdded())
            return;
        boolean active = Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue());
        if (active && duration != null && !duration.isEmpty()) {
            timeBlock.setVisibility(View.VISIBLE);
            durationText.setText(duration);
            return;
        }
        if (!active) {
            timeBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the one-second Hydra timer, first removing the callback held in timerRunnable. A new
     * session stamps and saves the current time; a resumed one reads the saved time and stamps now
     * only when none was saved. Each tick writes the elapsed HH:MM:SS to the ViewModel and
     * reschedules itself until the fragment detaches or connectStartTime is 0.
     */
    private void startTimer(boolean newSession) {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }

        if (newSession) {
            connectStartTime = System.currentTimeMillis();
            saveConnectionStartTime(connectStartTime);
        } else {
            // Resume from the saved start time, or start now if none was saved
            connectStartTime = getConnectionStartTime();
            if (connectStartTime <= 0) {
                connectStartTime = System.currentTimeMillis();
                saveConnectionStartTime(connectStartTime);
            }
        }
        if (timerHandler == null) {
            timerHandler = new Handler(Looper.getMainLooper());
        }
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || connectStartTime <= 0)
                    return;
                // Elapsed time uses wall-clock milliseconds, so a resumed session counts from the
                // saved start. For example, a start saved 90,500 ms ago shows 00:01:30.
                long elapsedTime = System.currentTimeMillis() - connectStartTime;
                String timeString = formatDuration(elapsedTime);
                viewModel.setCountdownText(timeString);
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(timerRunnable);
    }

    /**
     * Zeroing connectStartTime also stops a tick that is already running, because the tick checks
     * it before rescheduling.
     */
    private void stopTimer() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
        connectStartTime = 0;
    }

    /**
     * Renders the duration, or the time label string when it is blank, and a protocol label.
     * V2RAY, and OPENVPN or OPEN_VPN, map to fixed strings; any other type shows its own text; no
     * server or no type uses the default string.
     */
    private void updateServerInfoViews() {
        if (!isAdded() || durationText == null || protocolText == null) {
            return;
        }

        String currentDuration = viewModel.observeCountdownText().getValue();
        if (currentDuration != null && !currentDuration.isEmpty()) {
            durationText.setText(currentDuration);
        } else {
            durationText.setText(getString(R.string.time_label));
        }

        Server selectedServer = viewModel.observeSelectedServer().getValue();
        if (selectedServer != null && selectedServer.getServerType() != null) {
            String protocol = selectedServer.getServerType().toString();
            if ("V2RAY".equalsIgnoreCase(protocol)) {
                protocolText.setText(getString(R.string.intermediate));
            } else if ("OPENVPN".equalsIgnoreCase(protocol) || "OPEN_VPN".equalsIgnoreCase(protocol)) {
                protocolText.setText(getString(R.string.beginner));
            } else {
                protocolText.setText(protocol);
            }
        } else {
            protocolText.setText(getString(R.string.advanced));
        }
    }

    /**
     * Builds the card from the saved name, details, flag and protocol when no server is selected.
     * Values that are null, empty or "Unknown" in any case count as missing, and details and flag
     * are checked after trimming. The location line prefers the flag text over the details and
     * appends the upper-cased name after a comma, so flag "xx" and name "alpha" give "xx, ALPHA";
     * with nothing valid it reads "Select Server".
     */
    private void updateServerLabels() {
        String serverDetails = viewModel.getServerDetailsLive().getValue();
        String serverFlag = viewModel.getServerFlagLive().getValue();
        String serverName = viewModel.getServerNameLive().getValue();
        String protocol = viewModel.getProtocolLive().getValue();

        // Check if the saved values are valid (not null, not empty, not "Unknown")
        boolean hasValidDetails = serverDetails != null && !serverDetails.trim().isEmpty()
                && !"Unknown".equalsIgnoreCase(serverDetails.trim());
        boolean hasValidFlag = serverFlag != null && !serverFlag.trim().isEmpty()
                && !"Unknown".equalsIgnoreCase(serverFlag.trim());

        // Set default labels
        if (serverLabelText != null) {
            serverLabelText.setText(getString(R.string.select_country));
        }
        if (selectActionText != null) {
            selectActionText.setText(getString(R.string.select_action));
        }
        if (locationNameText != null) {

            StringBuilder locationText = new StringBuilder();

            // Prefer flag over details
            if (hasValidFlag) {
                locationText.append(serverFlag);
            } else if (hasValidDetails) {
                locationText.append(serverDetails);
            }

            // Add server name if available and valid
            if (serverName != null && !serverName.isEmpty() && !"Unknown".equalsIgnoreCase(serverName)) {
                if (locationText.length() > 0) {
                    locationText.append(", ");
                }
                locationText.append(serverName.toUpperCase());
            }

            // Set the location text or fallback to "Select Server"
            if (locationText.length() > 0) {
                String finalText = locationText.toString();
                locationNameText.setText(finalText);
            } else {
                locationNameText.setText("Select Server");
            }
        }
        if (locationDetailsText != null) {
            if (protocol != null && !protocol.isEmpty() && !"Unknown".equalsIgnoreCase(protocol)) {
                locationDetailsText.setText(protocol);
            } else {
                locationDetailsText.setText("");
            }
        }
        if (locationFlag != null) {
            locationFlag.setVisibility(View.VISIBLE);
            // The flag image is looked up by the lower-cased saved name, not by the saved flag
            // value. A missing name shows the logo.
            if (serverName == null || serverName.isEmpty() || "Unknown".equalsIgnoreCase(serverName)) {
                locationFlag.setImageResource(R.drawable.logo);
            } else {
                Drawable flagDrawable = Helper.getFlagDrawable(serverName.toLowerCase(),
                        requireContext());
                locationFlag.setImageDrawable(flagDrawable);
            }
        }
    }

    /**
     * Loads the home banner when banners are requested and not blocked.
     */
    private void onBannerLoadIfNeeded() {
        if (adContainer == null) {
            return;
        }

        Boolean bannerOn = viewModel.observeBannerOn().getValue();

        if (!Boolean.TRUE.equals(bannerOn)) {
            hideBannerAd();
            return;
        }

        Boolean sidebarOpen = viewModel.observeSidebarOpen().getValue();

        if (Boolean.TRUE.equals(sidebarOpen)) {
            hideBannerAd();
            return;
        }

        // bannerLoading blocks a second request while one is in flight. The application's
        // AdManager is preferred when it exists, and any pending banner retry is cancelled before
        // the new request.
        if (!bannerLoading) {
            try {
                AdManager mgr = ((MainApplication) requireActivity().getApplication()).getAdManager();
                if (mgr != null)
                    this.adManager = mgr;
            } catch (Exception e) {
            }
            if (adManager != null) {
                adManager.cancelBannerRetry();
                bannerLoading = true;
                adManager.showBannerAdDefault(requireActivity(), adContainer, new AdManager.BannerAdCallback() {
                    @Override
                    public void onAdLoaded() {
                        bannerLoading = false;
                        if (adContainer != null) {
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(String message) {
                        bannerLoading = false;
                        if (adContainer != null) {
                            adContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });
            }
        }
    }

    /**
     * Ignored unless the fragment is added, resumed and visible. An open sidebar hides the banner,
     * and a closed one tries to load it.
     */
    private void onSidebarOpenChanged(Boolean sidebarOpen) {
        if (!isAdded() || !isResumed() || !isVisible())
            return;
        if (Boolean.TRUE.equals(sidebarOpen)) {
            hideBannerAd();
        } else {
            onBannerLoadIfNeeded();
        }
    }

    /**
     * Shows or hides the banner when the banner switch changes.
     */
    private void onBannerOnChanged(Boolean bannerOn) {
        // A true value shows the banner unless the sidebar is open. Anything else hides it.
        if (!isAdded() || !isResumed() || !isVisible())
            return;

        if (Boolean.TRUE.equals(bannerOn)) {
            if (Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue())) {
                hideBannerAd();
            } else {
                onBannerLoadIfNeeded();
            }
        } else {
            hideBannerAd();
        }
    }

    /**
     * Runs 100 ms after onResume. It reconciles the flags with the engines, refreshes the UI, then
     * restarts the Hydra timer if needed, and returns if the fragment detached in the meantime.
     */
    private void onLayoutReady() {
        if (!isAdded())
            return;

        updateConnectionState();
        scheduleUiRefresh();
        checkConnectionOnResume();
    }

    /**
     * Shows the app open ad once: when the interstitial display gate turns true or after 2000 ms,
     * whichever comes first. If the flag is already ready, it shows at once. fired[0] stops the
     * other path, and both paths remove the observer.
     */
    private void awaitInterstitialAd() {
        if (!isAdded() || getActivity() == null)
            return;
        if (Boolean.TRUE.equals(viewModel.observeShowInterstitialAds().getValue())) {
            showAppOpenAdFor();
            return;
        }
        if (observerHandler == null)
            observerHandler = new Handler(Looper.getMainLooper());
        final Handler handler = observerHandler;
        // A one-element array, so the observer and the posted lambda can share and change the same
        // value.
        final boolean[] fired = { false };
        final Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean ready) {
                if (ready != null && ready && !fired[0]) {
                    fired[0] = true;
                    viewModel.observeShowInterstitialAds().removeObserver(this);
                    handler.removeCallbacksAndMessages(null);
                    showAppOpenAdFor();
                }
            }
        };
        // The observer is tied to the view lifecycle, so destroying the view also drops it. The
        // fallback posted on observerHandler is cancelled by onDestroy.
        viewModel.observeShowInterstitialAds().observe(getViewLifecycleOwner(), observer);
        // Fall back to showing the ad after two seconds
        handler.postDelayed(() -> {
            if (!fired[0]) {
                fired[0] = true;
                viewModel.observeShowInterstitialAds().removeObserver(observer);
                showAppOpenAdFor();
            }
        }, 2000L);
    }

    /**
     * Uses the application's AdManager, not the possibly local one held in adManager, and does
     * nothing when the application has none.
     */
    private void showAppOpenAdFor() {
        if (!isAdded() || getActivity() == null)
            return;
        AdManager mgr = ((MainApplication) requireActivity().getApplication()).getAdManager();
        if (mgr != null) {
            mgr.showAppOpenAdOrRetry(requireActivity(), new AdManager.AppOpenAdCallback() {
                @Override
                public void onAdShowed() {
                }

                @Override
                public void onAdDismissed() {
                }

                @Override
                public void onAdFailedToLoad(String message) {
                }
            });
        }
    }

    /**
     * The refresh entry used by the state handlers. It runs refreshUiState on the UI thread, and
     * only while the fragment is attached.
     */
    private void scheduleUiRefresh() {
        if (getActivity() != null && isAdded()) {
            requireActivity().runOnUiThread(this::refreshUiState);
        }
    }

    private void openServerDashboard(View view) {
        FragmentActivity activity = getActivity();
        if (activity instanceof Dashboard) {
            ((Dashboard) activity).selectTab(1);
        }
    }

    /**
     * Visibility and marquee change together: showing restarts the scroll, and hiding cancels the
     * animator.
     */
    private void setNotificationVisible(Boolean visible) {
        if (notificationScroll == null)
            return;
        if (Boolean.TRUE.equals(visible)) {
            notificationScroll.setVisibility(View.VISIBLE);
            startNotificationScroll();
        } else {
            notificationScroll.setVisibility(View.GONE);
            stopNotificationScroll();
        }
    }

    /**
     * Null or empty text is ignored, which leaves the previous headline. New text restarts the
     * marquee only when the headline is enabled, so the new width is measured.
     */
    private void onNotificationChanged(String text) {
        if (notificationHeadline == null)
            return;
        if (text != null && !text.isEmpty()) {
            notificationHeadline.setText(text);
            if (Boolean.TRUE.equals(viewModel.observeHeadlineEnabled().getValue())) {
                startNotificationScroll();
            }
        }
    }

    private void stopNotificationScroll() {
        if (marqueeAnimator != null) {
            marqueeAnimator.cancel();
            marqueeAnimator = null;
        }
    }

    /**
     * Animates translationX from the container's right edge until the text is fully off the left
     * edge, repeating every 12 s at constant speed. With a 1000 px container and 1500 px of text,
     * the view travels 2500 px, about 208 px per second.
     */
    private void startMarquee() {
        if (notificationHeadline == null || notificationScroll == null)
            return;
        int textWidth = notificationHeadline.getWidth();
        int containerWidth = notificationScroll.getWidth();

        // Widths stay zero until the views have been laid out
        if (textWidth == 0 || containerWidth == 0)
            return;

        marqueeAnimator = ObjectAnimator.ofFloat(
                notificationHeadline, "translationX", containerWidth, -textWidth);

        marqueeAnimator.setDuration(12000);
        marqueeAnimator.setInterpolator(new LinearInterpolator());
        marqueeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        marqueeAnimator.setRepeatMode(ObjectAnimator.RESTART);

        marqueeAnimator.start();
    }

}
