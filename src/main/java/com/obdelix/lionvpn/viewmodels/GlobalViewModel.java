/*
 * Holds the app's shared state as LiveData fields that screens observe, most of them backed by a
 * Storage key so values survive restarts. The constructor builds Storage, DashboardCache and an
 * OkHttpClient, then loadUserState reads every persisted key, substitutes display defaults and
 * runs the daily bandwidth reset. Setters write Storage first and then call setValue, so they must
 * run on the main thread. Background work, namely the feedback POST and the IP lookup, posts back
 * to the main looper before it touches any LiveData. applyDashboard fans one server JSON answer
 * out to the setters, while the parse and ...ToJson helpers convert lists and servers to and from
 * the JSON strings kept in Storage.
 */
package com.obdelix.lionvpn.viewmodels;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.bkashpayment.Constants;
import com.obdelix.lionvpn.cache.DashboardCache;
import com.obdelix.lionvpn.data.preferences.AppPreferences;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.helpers.ConfigRazorPay;
import com.obdelix.lionvpn.models.CustomAdsInstance;
import com.obdelix.lionvpn.models.Feedback;
import com.obdelix.lionvpn.models.GoogleBillingProduct;
import com.obdelix.lionvpn.models.ManualGateway;
import com.obdelix.lionvpn.models.PaymentRequest;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.models.StripeConfig;
import com.obdelix.lionvpn.network.DecryptionInterceptor;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.Bridge;
import com.obdelix.lionvpn.utils.DeviceInfoCollector;
import com.obdelix.lionvpn.utils.HydraVpnManager;
import com.obdelix.lionvpn.utils.IpInfoHelper;
import com.obdelix.lionvpn.utils.JWTUtil;
import com.obdelix.lionvpn.utils.Storage;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GlobalViewModel — app-wide state exposed as LiveData.
 *
 * Most properties follow the same pattern:
 * MutableLiveData<T> fieldX — source
 * public LiveData<T> observeX() — read
 * public void setX(v) — write + persist through Storage
 */
public class GlobalViewModel extends AndroidViewModel {

    /**
     * Candidate patterns for normalizeDate, tried in array order. normalizeDate clones each one
     * before switching it to strict parsing, so these shared instances keep their default lenient
     * setting. Locale.US keeps month and weekday names, as in the last pattern, independent of the
     * device language.
     */
    public static final SimpleDateFormat[] DATE_FORMATS = new SimpleDateFormat[] {
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("dd-MM-yyyy", Locale.US),
            new SimpleDateFormat("MM-dd-yyyy", Locale.US),
            new SimpleDateFormat("yyyy/MM/dd", Locale.US),
            new SimpleDateFormat("dd/MM/yyyy", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy", Locale.US),
            new SimpleDateFormat("yyyy.MM.dd", Locale.US),
            new SimpleDateFormat("dd.MM.yyyy", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
    };
    /**
     * Canonical day key. normalizeDate formats parsed dates with it, and
     * resetDailyBandwidthIfNeeded formats today with it, so the stored reset day and the
     * comparison value share one textual form.
     */
    public static final SimpleDateFormat DATE_KEY_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Outcome of submitFeedback. sendFeedback posts every call to the main looper, so
     * implementations may update views directly, and callers may pass null to ignore the outcome.
     */
    public interface FeedbackCallback {
        void onSuccess(String message);

        void onError(String error);
    }

    /**
     * Outcome of showInterstitial. onDismissed also fires when the ad fails to load, so the caller
     * can continue its flow either way. onError carries a message when no ad could be attempted at
     * all.
     */
    public interface adViewListener {
        void onDismissed();

        void onError(String message);
    }

    /**
     * Two decimals with Locale.US keep the separator a dot whatever the device locale. For
     * example, 1536.456 becomes "1536.46" and 0 becomes "0.00".
     */
    public static String formatBandwidth(double mb) {
        return String.format(Locale.US, "%.2f", mb);
    }

    /**
     * Key-value store behind every persisted field. Its keys are plain strings repeated in
     * loadUserState and in the setters, so renaming a key means changing it in both places.
     */
    public final Storage storage;
    /**
     * Within this class it is only used by clearAllCaches, to drop stored dashboard answers.
     */
    public final DashboardCache dashboardCache;

    // ── User — Profile ────────────────────────────────────────────────────────
    public final MutableLiveData<String> userName = new MutableLiveData<>();
    public final MutableLiveData<String> userEmail = new MutableLiveData<>();

    // ── Bandwidth ─────────────────────────────────────────────────────────────
    public final MutableLiveData<String> remainingBandwidthText = new MutableLiveData<>();
    /**
     * Feature switch for the daily bandwidth quota, set from the dashboard config and true when
     * nothing is stored. The balance itself is kept as a float under remaining_bandwidth and
     * surfaces only as the formatted text in remainingBandwidthText.
     */
    public final MutableLiveData<Boolean> bandwidthSystemEnabled = new MutableLiveData<>();
    /**
     * Daily allowance in MB, 3072 when unset. adjustBandwidth changes it together with the
     * remaining balance, so the part of the day already used is preserved.
     */
    public final MutableLiveData<Integer> defaultDailyBandwidth = new MutableLiveData<>();
    /**
     * MB granted per rewarded ad, 128 when unset. applyDashboard keeps the current value when the
     * config omits it.
     */
    public final MutableLiveData<Integer> rewardedAdBandwidth = new MutableLiveData<>();
    public final MutableLiveData<Boolean> rewardedAdsEnabled = new MutableLiveData<>();

    /**
     * Transient flag that is never persisted and starts false. addExtraBandwidth and
     * resetDailyBandwidthIfNeeded both clear it.
     */
    public final MutableLiveData<Boolean> bandwidthResetPending = new MutableLiveData<>(false);

    // ── User — Network / Geo ──────────────────────────────────────────────────
    public final MutableLiveData<String> userIp = new MutableLiveData<>();
    public final MutableLiveData<String> userCity = new MutableLiveData<>();
    public final MutableLiveData<String> userRegion = new MutableLiveData<>();
    public final MutableLiveData<String> userCountry = new MutableLiveData<>();
    public final MutableLiveData<String> userCountryCode = new MutableLiveData<>();
    public final MutableLiveData<String> userIsp = new MutableLiveData<>();
    /**
     * Latitude and longitude stay raw strings without sanitize. applyIpInfo writes them only as a
     * pair, when both are non-blank.
     */
    public final MutableLiveData<String> userLat = new MutableLiveData<>();
    public final MutableLiveData<String> userLon = new MutableLiveData<>();

    // ── User — Status ─────────────────────────────────────────────────────────
    public final MutableLiveData<Boolean> userBanned = new MutableLiveData<>();
    public final MutableLiveData<String> bannedReason = new MutableLiveData<>();
    public final MutableLiveData<String> userLastReview = new MutableLiveData<>();
    /**
     * Stored messaging token. buildDeviceInfo sends it in the fcm field of the device info
     * payload.
     */
    public final MutableLiveData<String> userFcm = new MutableLiveData<>();
    public final MutableLiveData<String> userOtherData = new MutableLiveData<>();

    // ── App update ────────────────────────────────────────────────────────────
    public final MutableLiveData<String> updateTitle = new MutableLiveData<>();
    /**
     * The app update texts are stored exactly as the dashboard's app_update block sends them.
     * Missing keys there become "".
     */
    public final MutableLiveData<String> updateDescription = new MutableLiveData<>();
    public final MutableLiveData<String> updateNoButtonText = new MutableLiveData<>();
    public final MutableLiveData<String> updateYesButtonText = new MutableLiveData<>();
    public final MutableLiveData<Boolean> forceUpdate = new MutableLiveData<>();
    /**
     * Version code from the dashboard's app_update block, 0 when absent or never received.
     */
    public final MutableLiveData<Integer> newVersionCode = new MutableLiveData<>();
    public final MutableLiveData<String> newVersionName = new MutableLiveData<>();
    /** The dashboard answer's custom ads (CustomAdManager shows one). */
    public ArrayList<CustomAdsInstance> customAdsInstances = new ArrayList<>();

    /**
     * Package names treated as torrent apps, persisted as a string list. Within this class only
     * loadUserState and addTorrentAppPackage write it.
     */
    public final MutableLiveData<ArrayList<String>> torrentAppPackages = new MutableLiveData<>();

    // ── Ads — Ad unit IDs and display flags ──────────────────────────────────
    public final MutableLiveData<String> bannerId = new MutableLiveData<>();
    /**
     * Ad unit ids start as "" from Storage and are overwritten by each dashboard config block.
     * setBannerId and its siblings store null as "".
     */
    public final MutableLiveData<String> interstitialId = new MutableLiveData<>();
    public final MutableLiveData<String> rewardedId = new MutableLiveData<>();
    public final MutableLiveData<String> appOpenId = new MutableLiveData<>();
    public final MutableLiveData<Boolean> bannerOn = new MutableLiveData<>();
    public final MutableLiveData<Boolean> interstitialOn = new MutableLiveData<>();
    public final MutableLiveData<Boolean> rewardedOn = new MutableLiveData<>();
    public final MutableLiveData<Boolean> appOpenOn = new MutableLiveData<>();
    /**
     * Drawer state is persisted, unlike the other UI flags. setSidebarOpen skips both the write
     * and the emission when the value is unchanged.
     */
    public final MutableLiveData<Boolean> sidebarOpen = new MutableLiveData<>();
    /**
     * Filled by resolveDeviceId during loadUserState. observeDeviceId resolves again if it is ever
     * empty.
     */
    public final MutableLiveData<String> deviceId = new MutableLiveData<>();
    public final MutableLiveData<String> registrationDate = new MutableLiveData<>();

    // ── Premium ───────────────────────────────────────────────────────────────
    public final MutableLiveData<Boolean> premiumUser = new MutableLiveData<>();
    /**
     * Volatile, so threads other than the main thread see the update from setPremiumUser. It stays
     * false until this instance's first setPremiumUser call, even when a premium flag is already
     * stored.
     */
    public volatile boolean premiumLoaded = false;
    /**
     * Starts false and is set true on every setPremiumUser call, never back to false here.
     * Observers therefore use it as a "status has been set" signal, not as the premium value.
     */
    public final MutableLiveData<Boolean> premiumChanged = new MutableLiveData<>(false);

    public final MutableLiveData<String> premiumBuyTime = new MutableLiveData<>();

    /**
     * Buy and end times are stored as received, without date normalization; their setters turn
     * null into "" in both Storage and the LiveData.
     */
    public final MutableLiveData<String> premiumEndTime = new MutableLiveData<>();
    public final MutableLiveData<String> purchaseToken = new MutableLiveData<>();
    public final MutableLiveData<String> orderId = new MutableLiveData<>();
    public final MutableLiveData<String> productId = new MutableLiveData<>();
    public final MutableLiveData<String> paymentMethod = new MutableLiveData<>();

    /**
     * 1 when nothing is stored. setSelectedAvatar stores whatever int it is given.
     */
    public final MutableLiveData<Integer> selectedAvatar = new MutableLiveData<>();

    public final MutableLiveData<String> aiSystemPrompt = new MutableLiveData<>();

    // ── Hydra ─────────────────────────────────────────────────────────────────
    public final MutableLiveData<String> hydraBaseUrl = new MutableLiveData<>();
    /**
     * Hydra settings arrive in the dashboard settings block. applyDashboard compares the stored
     * base URL and carrier id before and after applying them to decide whether the VPN manager
     * must be set up again. The three Hydra LiveData fields are not loaded from Storage at
     * startup.
     */
    public final MutableLiveData<String> hydraCarrierId = new MutableLiveData<>();

    public final MutableLiveData<String> hydraCountryCodes = new MutableLiveData<>();
    // ── Headline ──────────────────────────────────────────────────────────────
    public final MutableLiveData<Boolean> headlineEnabled = new MutableLiveData<>();

    /**
     * Like the Hydra fields, the headline fields are not loaded in loadUserState.
     * isHeadlineEnabled and readHeadlineText read Storage directly instead.
     */
    public final MutableLiveData<String> headlineText = new MutableLiveData<>();
    // ── VPN settings ──────────────────────────────────────────────────────────
    public final MutableLiveData<Boolean> splitTunnelingEnabled = new MutableLiveData<>();

    /**
     * Persisted VPN options that default to false. Each setter writes Storage and emits
     * unconditionally.
     */
    public final MutableLiveData<Boolean> optimizeNetwork = new MutableLiveData<>();

    public final MutableLiveData<Boolean> startupConnection = new MutableLiveData<>();

    public final MutableLiveData<Boolean> rememberServer = new MutableLiveData<>();

    /**
     * Package list for split tunneling, as stored. addSplitTunnelingApp never adds this app's own
     * package, and getSplitTunnelingAppsWithoutSelf strips it if present.
     */
    public final MutableLiveData<ArrayList<String>> splitTunnelingApps = new MutableLiveData<>();

    /**
     * Count of recorded connections, restored at load and incremented by recordConnection.
     */
    public final MutableLiveData<Integer> vpnConnectionCount = new MutableLiveData<>();

    // ── Ad display gates ──────────────────────────────────────────────────────
    public final MutableLiveData<Boolean> showInterstitialAds = new MutableLiveData<>();
    /**
     * The display gates are in-memory only and start null, so the first setIfChanged call always
     * emits.
     */
    public final MutableLiveData<Boolean> showRewardedAds = new MutableLiveData<>();

    /**
     * Timer text. setCountdownText replaces null with "00:00:00".
     */
    public final MutableLiveData<String> countdownText = new MutableLiveData<>();

    /**
     * The traffic figures start at 0.0 rather than null, so observers can format them without null
     * checks. resetStats returns all four to zero.
     */
    public final MutableLiveData<Double> uploadSpeed = new MutableLiveData<>(0.0);

    public final MutableLiveData<Double> downloadSpeed = new MutableLiveData<>(0.0);

    public final MutableLiveData<Double> uploadedBytes = new MutableLiveData<>(0.0);

    public final MutableLiveData<Double> downloadedBytes = new MutableLiveData<>(0.0);

    /**
     * True until setFirstLaunch or resetFirstLaunch stores false.
     */
    public final MutableLiveData<Boolean> firstLaunch = new MutableLiveData<>();

    // ── UI — Transient state, not persisted ──────────────────────────────────
    public final MutableLiveData<Boolean> loadingFlag = new MutableLiveData<>(false);

    // ── Servers ───────────────────────────────────────────────────────────────
    public final MutableLiveData<Server> selectedServer = new MutableLiveData<>();

    /**
     * Last server a tunnel came up on, persisted as JSON by serverToJson. getServerNameLive and
     * the other label Transformations derive from it.
     */
    public final MutableLiveData<Server> connectedServer = new MutableLiveData<>();

    /**
     * Whole server list as last applied from the dashboard, persisted as a JSON array.
     * setServerList replaces it wholesale.
     */
    public final MutableLiveData<ArrayList<Server>> serverList = new MutableLiveData<>();
    // ── Commerce lists ────────────────────────────────────────────────────────
    public final MutableLiveData<ArrayList<PaymentRequest>> paymentRequestList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<ManualGateway>> manualGatewayList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<GoogleBillingProduct>> googleBillingList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<Feedback>> feedbackList = new MutableLiveData<>();
    /**
     * Not persisted. It only holds what the latest dashboard stripe block produced.
     */
    public final MutableLiveData<StripeConfig> stripeConfig = new MutableLiveData<>();
    // ── IP Info fetch ─────────────────────────────────────────────────────────
    public final OkHttpClient httpClient;
    /**
     * Claimed by refreshIpInfo with getAndSet, so only one lookup runs at a time. It is released
     * when the result has been applied on the main thread, or on failure.
     */
    public final AtomicBoolean ipFetchStarted = new AtomicBoolean(false);
    public final AtomicBoolean ipFetchInFlight = new AtomicBoolean(false);

    /**
     * storage must be assigned before loadUserState, which reads every persisted key and may write
     * back cleaned values.
     */
    public GlobalViewModel(Application application) {
        super(application);
        this.storage = new Storage(application);
        this.dashboardCache = new DashboardCache(application);
        // 15 s to connect and 20 s per read or write bound how long the feedback thread and the IP
        // lookup can block. Every request through this client passes the DecryptionInterceptor,
        // and OkHttp retries failed connections and follows redirects, including across schemes.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followSslRedirects(true)
                .followRedirects(true)
                .addInterceptor(new DecryptionInterceptor())
                .build();
        // loadUserState uses setValue, so this view model has to be constructed on the main
        // thread.
        loadUserState();
    }

    // ── Load persisted state on construction ─────────────────────────────
    public final void loadUserState() {
        // User profile, with display defaults
        String savedName = storage.getString("user_name", "");
        // An empty stored name shows a placeholder that is not written back, so Storage keeps ""
        // until setUserName runs.
        userName.setValue(savedName.isEmpty() ? "VPN User" : savedName);
        String savedEmail = storage.getString("user_email", "");
        userEmail.setValue(savedEmail.isEmpty() ? "user@example.com" : savedEmail);
        // User network / geo; stored "virtual" placeholders are cleared
        String savedIp = storage.getString("user_ip", "");
        // A stored "virtual" value is scrubbed from Storage as well as from the display, so the
        // next load starts empty. The IP then shows "" with no placeholder, while the city below
        // shows "Unknown".
        if (savedIp != null && "virtual".equalsIgnoreCase(savedIp.trim())) {
            storage.putString("user_ip", "");
            savedIp = "";
        }
        userIp.setValue(savedIp);
        String savedCity = storage.getString("user_city", "");
        if (savedCity != null && "virtual".equalsIgnoreCase(savedCity.trim())) {
            storage.putString("user_city", "");
            savedCity = "";
        }
        userCity.setValue(savedCity.isEmpty() ? "Unknown" : savedCity);
        userRegion.setValue(storage.getString("user_region", ""));
        String savedCountry = storage.getString("user_country", "");
        if (savedCountry != null && "virtual".equalsIgnoreCase(savedCountry.trim())) {
            storage.putString("user_country", "");
            savedCountry = "";
        }
        // The code is read before the country is finalized because the name may be derived from
        // it. Only two ASCII letters qualify, so three-letter or numeric codes leave the name as
        // stored.
        String savedCountryCode = storage.getString("user_country_code", "");
        userCountryCode.setValue(savedCountryCode);
        // Derive the country name from a two-letter country code when it is missing
        if ((savedCountry == null || savedCountry.trim().isEmpty() || "Unknown".equalsIgnoreCase(savedCountry.trim()))
                && savedCountryCode != null
                && savedCountryCode.trim().matches("[A-Za-z]{2}")) {
            try {
                // Example: country empty and code " de " gives Locale("",
                // "DE").getDisplayCountry(Locale.US) = "Germany", which is both shown and
                // persisted under user_country.
                String mapped = new Locale("", savedCountryCode.trim().toUpperCase(Locale.US))
                        .getDisplayCountry(Locale.US);
                if (mapped != null && !mapped.trim().isEmpty()) {
                    savedCountry = mapped.trim();
                    storage.putString("user_country", savedCountry);
                }
            } catch (Exception ignored) {
            }
        }
        // A name that is still empty displays "Unknown" without being persisted.
        userCountry.setValue(savedCountry == null || savedCountry.trim().isEmpty() ? "Unknown" : savedCountry);
        String savedIsp = storage.getString("user_isp", "");
        userIsp.setValue(savedIsp.isEmpty() ? "Unknown ISP" : savedIsp);
        userLat.setValue(storage.getString("user_lat", ""));
        userLon.setValue(storage.getString("user_lon", ""));
        // User status
        userBanned.setValue(storage.getBoolean("user_is_banned", false));
        bannedReason.setValue(storage.getString("user_banned_reason", ""));
        userLastReview.setValue(storage.getString("user_last_review", ""));
        userFcm.setValue(storage.getString("user_fcm", ""));
        userOtherData.setValue(storage.getString("user_other_data", ""));

        // App update
        updateTitle.setValue(storage.getString("update_title", ""));
        updateDescription.setValue(storage.getString("update_description", ""));
        updateNoButtonText.setValue(storage.getString("update_no_button_text", ""));
        updateYesButtonText.setValue(storage.getString("update_yes_button_text", ""));
        forceUpdate.setValue(storage.getBoolean("is_force_update", false));
        newVersionCode.setValue(storage.getInt("new_version_code", 0));
        newVersionName.setValue(storage.getString("new_version_name", ""));

        // Torrent apps
        torrentAppPackages.setValue(storage.getStringList("torrent_app_package_names"));
        // Ad unit IDs
        bannerId.setValue(storage.getString("banner_id", ""));
        interstitialId.setValue(storage.getString("interstitial_id", ""));
        rewardedId.setValue(storage.getString("rewarded_id", ""));
        appOpenId.setValue(storage.getString("app_open_id", ""));
        // Ad flags and UI state
        bannerOn.setValue(storage.getBoolean("is_banner_on", true));
        // All four ad switches are true when nothing is stored, so ads are enabled before the
        // first dashboard answer arrives.
        interstitialOn.setValue(storage.getBoolean("is_interstitial_on", true));
        rewardedOn.setValue(storage.getBoolean("is_rewarded_on", true));
        appOpenOn.setValue(storage.getBoolean("is_app_open_on", true));
        sidebarOpen.setValue(storage.getBoolean("is_sidebar_open", false));
        // resolveDeviceId may persist a new id as a side effect of loading.
        deviceId.setValue(resolveDeviceId());
        registrationDate.setValue(storage.getString("registration_date", ""));
        // Premium fields
        premiumUser.setValue(storage.getBoolean("is_premium_user", false));
        premiumBuyTime.setValue(storage.getString("premium_buy_time", ""));
        premiumEndTime.setValue(storage.getString("premium_end_time", ""));
        purchaseToken.setValue(storage.getString("purchase_token", ""));
        orderId.setValue(storage.getString("order_id", ""));
        productId.setValue(storage.getString("product_id", ""));
        paymentMethod.setValue(storage.getString("payment_method", ""));
        selectedAvatar.setValue(storage.getInt("selected_avatar", 1));

        aiSystemPrompt.setValue(storage.getString("ai_system_prompt", ""));

        splitTunnelingEnabled.setValue(storage.getBoolean("is_split_tunneling", false));
        optimizeNetwork.setValue(storage.getBoolean("is_optimize_network", false));
        startupConnection.setValue(storage.getBoolean("is_startup_connection", false));

        rememberServer.setValue(storage.getBoolean("is_remember_server", false));

        splitTunnelingApps.setValue(storage.getStringList("split_tunneling_apps"));
        vpnConnectionCount.setValue(storage.getInt("vpn_connection_count", 0));
        // Bandwidth settings
        bandwidthSystemEnabled.setValue(storage.getBoolean("bandwidth_system_enabled", true));
        // 3072 MB is the fallback allowance everywhere this class reads
        // default_daily_bandwidth_mb.
        defaultDailyBandwidth.setValue(storage.getInt("default_daily_bandwidth_mb", 3072));
        rewardedAdBandwidth.setValue(storage.getInt("rewarded_ad_bandwidth_mb", 128));
        rewardedAdsEnabled.setValue(storage.getBoolean("is_rewarded_ads_enabled", false));
        // Remaining bandwidth, defaulting to the daily allowance
        float remainingPersisted = storage.getInt("default_daily_bandwidth_mb", 3072);
        float remainingPersistedValue = storage.getFloat("remaining_bandwidth", remainingPersisted);
        // The balance is published before the reset check. When the day has changed,
        // resetDailyBandwidthIfNeeded immediately replaces it with the full allowance.
        remainingBandwidthText.setValue(formatBandwidth(remainingPersistedValue));
        // Reset the daily allowance when the date has changed
        resetDailyBandwidthIfNeeded();

        firstLaunch.setValue(storage.getBoolean("is_first_launch", true));
        // Hydrate from persisted lists
        selectedServer.setValue(parseServer(storage.getString("selected_server", "")));
        // Servers and lists are rebuilt from the JSON written by serverToJson and the ...ToJson
        // helpers. An empty server string yields null, and a malformed list yields only the
        // elements parsed before the error.
        connectedServer.setValue(parseServer(storage.getString("connected_server", "")));
        serverList.setValue(parseServerList(storage.getString("server_list", "[]")));
        paymentRequestList.setValue(parsePaymentRequestList(storage.getString("payment_request_list", "[]")));
        manualGatewayList.setValue(parseManualGatewayList(storage.getString("manual_gateway_list", "[]")));
        googleBillingList.setValue(parseGoogleBillingList(storage.getString("google_billing_list", "[]")));
        feedbackList.setValue(parseFeedbackList(storage.getString("feedback_list", "[]")));
    }

    /**
     * Prefers the platform ANDROID_ID and persists it. Next comes a previously stored id, unless
     * it is the "Not Available" placeholder. Last comes a fresh id from the first 16 characters of
     * a random UUID, upper-cased and persisted so later calls return it; those 16 characters
     * include two of the UUID's hyphens. If anything throws, "DEVICE-" plus the current
     * milliseconds is returned without being stored, so it differs on each such call.
     */
    public final String resolveDeviceId() {
        try {
            String androidId = Settings.Secure.getString(
                    getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                storage.putString("device_id", androidId);
                return androidId;
            }
            String saved = storage.getString("device_id", "");
            if (saved != null && !saved.isEmpty() && !saved.equals("Not Available"))
                return saved;
            String fallback = UUID.randomUUID().toString().substring(0, 16).toUpperCase();
            storage.putString("device_id", fallback);
            return fallback;
        } catch (Exception e) {
            return "DEVICE-" + System.currentTimeMillis();
        }
    }

    // ══ USER — Profile ═══════════════════════════════════════════════════════
    public LiveData<String> observeUserName() {
        return userName;
    }

    /**
     * Input passes through sanitize, so null, blank and placeholder words such as "unknown" end up
     * as "VPN User". Unlike loadUserState's default, that placeholder is persisted here. The catch
     * path writes the same placeholder if sanitizing or storing throws.
     */
    public void setUserName(String v) {
        try {
            String s = sanitize(v);
            if (s.trim().isEmpty()) {
                s = "VPN User";
            }
            storage.putString("user_name", s);
            userName.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_name", "VPN User");
            userName.setValue("VPN User");
        }
    }

    public LiveData<String> observeUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String v) {
        try {
            String s = sanitize(v);
            if (s.trim().isEmpty()) {
                s = "user@example.com";
            }
            storage.putString("user_email", s);
            userEmail.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_email", "user@example.com");
            userEmail.setValue("user@example.com");
        }
    }

    // ══ ADS — Ad IDs & display flags ═════════════════════════════════════════
    public LiveData<String> observeBannerId() {
        return bannerId;
    }

    /**
     * Null is stored as "" but emitted as null, so observers can see null while a reload gives "".
     * The plain string setters below behave the same way.
     */
    public void setBannerId(String v) {
        storage.putString("banner_id", v != null ? v : "");
        bannerId.setValue(v);
    }

    public LiveData<String> observeInterstitialId() {
        return interstitialId;
    }

    public void setInterstitialId(String v) {
        storage.putString("interstitial_id", v != null ? v : "");
        interstitialId.setValue(v);
    }

    public LiveData<String> observeRewardedId() {
        return rewardedId;
    }

    public void setRewardedId(String v) {
        storage.putString("rewarded_id", v != null ? v : "");
        rewardedId.setValue(v);
    }

    public LiveData<String> observeAppOpenId() {
        return appOpenId;
    }

    public void setAppOpenId(String v) {
        storage.putString("app_open_id", v != null ? v : "");
        appOpenId.setValue(v);
    }

    public LiveData<Boolean> observeBannerOn() {
        return bannerOn;
    }

    /**
     * The ad switches persist immediately and always emit, even when the value is unchanged,
     * unlike the gate setters that use setIfChanged.
     */
    public void setBannerOn(boolean v) {
        storage.putBoolean("is_banner_on", v);
        bannerOn.setValue(v);
    }

    public LiveData<Boolean> observeInterstitialOn() {
        return interstitialOn;
    }

    public void setInterstitialOn(boolean v) {
        storage.putBoolean("is_interstitial_on", v);
        interstitialOn.setValue(v);
    }

    public LiveData<Boolean> observeRewardedOn() {
        return rewardedOn;
    }

    public void setRewardedOn(boolean v) {
        storage.putBoolean("is_rewarded_on", v);
        rewardedOn.setValue(v);
    }

    public LiveData<Boolean> observeAppOpenOn() {
        return appOpenOn;
    }

    public void setAppOpenOn(boolean v) {
        storage.putBoolean("is_app_open_on", v);
        appOpenOn.setValue(v);
    }

    // ── Show / Hide (display gate) ───────────────────────────────────────────

    /** True while the AdManager reports a full-screen ad on screen. */
    public boolean isFullScreenAdShowing() {
        // Returns false when the application is not MainApplication or has no AdManager yet, so
        // callers treat an unknown state as no ad showing.
        if (getApplication() instanceof MainApplication) {
            AdManager adManager = ((MainApplication) getApplication()).getAdManager();
            return adManager != null && adManager.isFullScreenAdShowing();
        }
        return false;
    }

    public LiveData<Boolean> observeShowInterstitialAds() {
        return showInterstitialAds;
    }

    public void setShowInterstitialAds(boolean v) {
        // The gates are runtime-only. Nothing is written to Storage, and setIfChanged suppresses
        // repeat emissions of the same value.
        setIfChanged(showInterstitialAds, v);
    }

    /** App-open ad on screen / loading, as AdManager and MainApplication report them; not persisted. */
    public final MutableLiveData<Boolean> appOpenAdShowing = new MutableLiveData<>(false);
    /**
     * Both start false. setAppOpenAdShowing and setAppOpenAdLoading go through setIfChanged, so
     * repeated reports do not re-notify.
     */
    public final MutableLiveData<Boolean> appOpenAdLoading = new MutableLiveData<>(false);

    public void setAppOpenAdShowing(boolean v) {
        setIfChanged(appOpenAdShowing, v);
    }

    public void setAppOpenAdLoading(boolean v) {
        setIfChanged(appOpenAdLoading, v);
    }

    /** True when the backend has confirmed the premium purchase (dashboard user state). */
    public boolean isGoogleVerified() {
        // Read straight from Storage on each call; there is no LiveData for this flag.
        // applySubscription writes it during dashboard handling.
        return storage.getBoolean("is_google_verified", false);
    }

    public void setGoogleVerified(boolean v) {
        storage.putBoolean("is_google_verified", v);
    }

    public LiveData<Boolean> observeShowRewardedAds() {
        return showRewardedAds;
    }

    public void setShowRewardedAds(boolean v) {
        setIfChanged(showRewardedAds, v);
    }

    // ══ USER — Network / Geo ═════════════════════════════════════════════════

    public LiveData<String> observeUserIp() {
        return userIp;
    }

    /**
     * sanitize turns placeholders such as "virtual" or "Not Available" into "", so a placeholder
     * from the IP lookup is stored and shown as "". The catch path stores "".
     */
    public void setUserIp(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_ip", s);
            userIp.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_ip", "");
            userIp.setValue("");
        }
    }

    public LiveData<String> observeUserCity() {
        return userCity;
    }

    /**
     * This setter emits "" directly for an empty city, while loadUserState displays "Unknown" for
     * the same stored value, so observers may see either form.
     */
    public void setUserCity(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_city", s);
            userCity.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_city", "");
            userCity.setValue("");
        }
    }

    public void setUserRegion(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_region", s);
            userRegion.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_region", "");
            userRegion.setValue("");
        }
    }

    public LiveData<String> observeUserCountry() {
        return userCountry;
    }

    /**
     * Passing "Unknown" stores "" because sanitize treats it as a placeholder. The next load then
     * displays "Unknown" again, or derives a name from a two-letter country code.
     */
    public void setUserCountry(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_country", s);
            userCountry.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_country", "");
            userCountry.setValue("");
        }
    }

    public LiveData<String> observeUserCountryCode() {
        return userCountryCode;
    }

    /**
     * Stored as given after sanitize; applyIpInfo upper-cases the code before calling this.
     * loadUserState relies on a two-letter value here to derive the country name.
     */
    public void setUserCountryCode(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_country_code", s);
            userCountryCode.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_country_code", "");
            userCountryCode.setValue("");
        }
    }

    public void setUserIsp(String v) {
        try {
            String s = sanitize(v);
            storage.putString("user_isp", s);
            userIsp.setValue(s);
        } catch (Exception e) {
            e.getMessage();
            storage.putString("user_isp", "");
            userIsp.setValue("");
        }
    }

    /**
     * Latitude and longitude bypass sanitize, so any text passed in is stored verbatim.
     */
    public void setUserLat(String v) {
        storage.putString("user_lat", v != null ? v : "");
        userLat.setValue(v);
    }

    public void setUserLon(String v) {
        storage.putString("user_lon", v != null ? v : "");
        userLon.setValue(v);
    }

    public void setUserBanned(boolean v) {
        storage.putBoolean("user_is_banned", v);
        userBanned.setValue(v);
    }

    public void setBannedReason(String v) {
        storage.putString("user_banned_reason", v != null ? v : "");
        bannedReason.setValue(v);
    }

    public void setUserLastReview(String s) {
        // Stored normalized to yyyy-MM-dd.
        String normalized = normalizeDate(s);
        // A value that no pattern accepts is stored trimmed but otherwise unchanged, and null or
        // blank input becomes "".
        storage.putString("user_last_review", normalized);
        userLastReview.setValue(normalized);
    }

    public LiveData<String> observeUserFcm() {
        return userFcm;
    }

    public void setUserFcm(String v) {
        storage.putString("user_fcm", v != null ? v : "");
        userFcm.setValue(v);
    }

    // ── DEVICE — Identity & registration ───────────────────────────────────

    public LiveData<String> observeDeviceId() {
        // Resolves lazily when the id is missing or empty. Normally it just returns the value set
        // during loadUserState.
        if (deviceId.getValue() == null || deviceId.getValue().isEmpty()) {
            deviceId.setValue(resolveDeviceId());
        }
        return deviceId;
    }

    public LiveData<String> observeRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String v) {
        // A registration date in any of the DATE_FORMATS patterns is stored as yyyy-MM-dd.
        String normalized = normalizeDate(v);
        storage.putString("registration_date", normalized);
        registrationDate.setValue(normalized);
    }

    // ── App update ─────────────────────────────────────────────────────────

    public LiveData<String> observeUpdateTitle() {
        return updateTitle;
    }

    public void setUpdateTitle(String v) {
        storage.putString("update_title", v != null ? v : "");
        updateTitle.setValue(v);
    }

    public LiveData<String> observeUpdateDescription() {
        return updateDescription;
    }

    public void setUpdateDescription(String v) {
        storage.putString("update_description", v != null ? v : "");
        updateDescription.setValue(v);
    }

    public LiveData<String> observeUpdateNoButtonText() {
        return updateNoButtonText;
    }

    public void setUpdateNoButtonText(String v) {
        storage.putString("update_no_button_text", v != null ? v : "");
        updateNoButtonText.setValue(v);
    }

    public LiveData<String> observeUpdateYesButtonText() {
        return updateYesButtonText;
    }

    public void setUpdateYesButtonText(String v) {
        storage.putString("update_yes_button_text", v != null ? v : "");
        updateYesButtonText.setValue(v);
    }

    public LiveData<Boolean> observeForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean v) {
        storage.putBoolean("is_force_update", v);
        forceUpdate.setValue(v);
    }

    public LiveData<Integer> observeNewVersionCode() {
        return newVersionCode;
    }

    public void setNewVersionCode(int v) {
        storage.putInt("new_version_code", v);
        newVersionCode.setValue(v);
    }

    public void setNewVersionName(String v) {
        storage.putString("new_version_name", v != null ? v : "");
        newVersionName.setValue(v);
    }

    // ── Torrent app packages ────────────────────────────────────────────────

    public ArrayList<String> getTorrentAppPackagesCopy() {
        // Returns a copy so callers can change it without altering the list held by the LiveData.
        // Null becomes an empty list.
        ArrayList<String> v = torrentAppPackages.getValue();
        return v != null ? new ArrayList<>(v) : new ArrayList<>();
    }

    /** Adds a package name to the persisted torrent app list if it is not present yet. */
    public void addTorrentAppPackage(String packageName) {
        // Blank names are ignored, and duplicates are found by exact, case-sensitive match. The
        // list held by the LiveData is appended in place, persisted, and then set again so
        // observers are notified.
        if (packageName != null && !packageName.trim().isEmpty()) {
            ArrayList<String> current = torrentAppPackages.getValue();
            if (current == null)
                current = new ArrayList<>();
            if (!current.contains(packageName)) {
                current.add(packageName);
                storage.putStringList("torrent_app_package_names", current);
                torrentAppPackages.setValue(current);
            }
        }
    }

    /** Non-null copy of the torrent app package list. */
    public ArrayList<String> getTorrentAppPackagesOrEmpty() {
        // getTorrentAppPackagesCopy never returns null, so this always returns that copy.
        ArrayList<String> v = getTorrentAppPackagesCopy();
        return v != null ? v : new ArrayList<>();
    }

    // ══ COMMERCE — Premium ═══════════════════════════════════════════════════

    public LiveData<Boolean> observePremiumUser() {
        return premiumUser;
    }

    public boolean isPremiumUser() {
        // Reads Storage rather than the LiveData, so it reflects the persisted flag even before
        // premiumLoaded becomes true.
        return storage.getBoolean("is_premium_user", false);
    }

    /**
     * Persists premium status and notifies observers.
     */
    public void setPremiumUser(boolean v) {
        // Storage is written before the LiveData, so an observer calling isPremiumUser during
        // notification sees the new value. premiumChanged is set true on every call, including
        // ones that repeat the current status.
        storage.putBoolean("is_premium_user", v);
        premiumUser.setValue(v);
        this.premiumLoaded = true;
        premiumChanged.setValue(true);
    }

    /**
     * True once premium status has been set through setPremiumUser.
     */
    public boolean isPremiumLoaded() {
        return this.premiumLoaded;
    }

    /**
     * Emits true once premium status has been set through setPremiumUser.
     */
    public LiveData<Boolean> observePremiumChanged() {
        return premiumChanged;
    }

    public LiveData<String> observeBuyTimeFlag() {
        return premiumBuyTime;
    }

    public void setPremiumBuyTime(String timeFlag) {
        // Null becomes "" in the LiveData too, unlike most string setters here, which emit null.
        storage.putString("premium_buy_time", timeFlag != null ? timeFlag : "");
        premiumBuyTime.setValue(timeFlag == null ? "" : timeFlag);
    }

    public LiveData<String> observePremiumEndTime() {
        return premiumEndTime;
    }

    public void setPremiumEndTime(String timeFlag) {
        storage.putString("premium_end_time", timeFlag != null ? timeFlag : "");
        premiumEndTime.setValue(timeFlag == null ? "" : timeFlag);
    }

    public void setPurchaseToken(String v) {
        storage.putString("purchase_token", v != null ? v : "");
        purchaseToken.setValue(v);
    }

    public void setOrderId(String v) {
        storage.putString("order_id", v != null ? v : "");
        orderId.setValue(v);
    }

    public LiveData<String> observeProductId() {
        return productId;
    }

    public void setProductId(String v) {
        storage.putString("product_id", v != null ? v : "");
        productId.setValue(v);
    }

    public LiveData<String> observePaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String v) {
        storage.putString("payment_method", v != null ? v : "");
        paymentMethod.setValue(v);
    }

    public LiveData<Integer> observeSelectedAvatar() {
        return selectedAvatar;
    }

    public void setSelectedAvatar(int avatarResId) {
        storage.putInt("selected_avatar", avatarResId);
        selectedAvatar.setValue(avatarResId);
    }

    public LiveData<String> observeAiSystemPrompt() {
        return aiSystemPrompt;
    }

    public void setAiSystemPrompt(String v) {
        storage.putString("ai_system_prompt", v != null ? v : "");
        aiSystemPrompt.setValue(v);
    }

    // ── Hydra ─────────────────────────────────────────────────────────────
    public void setHydraBaseUrl(String v) {
        storage.putString("hydra_base_url", v != null ? v : "");
        hydraBaseUrl.setValue(v);
    }

    public String readHydraCarrierId() {
        return storage.getString("hydra_carrier_id", "");
    }

    public void setHydraCarrierId(String v) {
        storage.putString("hydra_carrier_id", v != null ? v : "");
        hydraCarrierId.setValue(v);
    }

    public void setHydraCountryCodes(String v) {
        storage.putString("hydra_country_codes", v != null ? v : "");
        hydraCountryCodes.setValue(v);
    }

    // ── Headline ──────────────────────────────────────────────────────────
    public LiveData<Boolean> observeHeadlineEnabled() {
        return headlineEnabled;
    }

    /**
     * Reads Storage because headlineEnabled is not loaded at startup and stays null until
     * setHeadlineEnabled runs.
     */
    public boolean isHeadlineEnabled() {
        return storage.getBoolean("headline_enabled", false);
    }

    public void setHeadlineEnabled(boolean enabled) {
        storage.putBoolean("headline_enabled", enabled);
        headlineEnabled.setValue(enabled);
    }

    public LiveData<String> observeHeadlineText() {
        return headlineText;
    }

    public String readHeadlineText() {
        return storage.getString("headline_text", "");
    }

    public void setHeadlineText(String text) {
        storage.putString("headline_text", text != null ? text : "");
        headlineText.setValue(text);
    }

    // ── VPN state ─────────────────────────────────────────────────────────
    public LiveData<Boolean> observeSplitTunnelingEnabled() {
        return splitTunnelingEnabled;
    }

    public void setSplitTunnelingEnabled(boolean enabled) {
        storage.putBoolean("is_split_tunneling", enabled);
        splitTunnelingEnabled.setValue(enabled);
    }

    public LiveData<Boolean> observeOptimizeNetwork() {
        return optimizeNetwork;
    }

    public void setOptimizeNetwork(boolean enabled) {
        storage.putBoolean("is_optimize_network", enabled);
        optimizeNetwork.setValue(enabled);
    }

    public LiveData<Boolean> observeStartupConnection() {
        return startupConnection;
    }

    public void setStartupConnection(boolean enabled) {
        storage.putBoolean("is_startup_connection", enabled);
        startupConnection.setValue(enabled);
    }

    /** Also kept in AppPreferences, where AutoConnectPicker reads it. */
    public void setRememberServer(boolean enabled) {
        // Storage is updated synchronously. The AppPreferences copy is written by a coroutine
        // started on a main-dispatcher scope, where the lambda is the suspend block and c its
        // continuation. That write therefore finishes after this method returns, and the returned
        // Deferred is not kept.
        storage.putBoolean("is_remember_server", enabled);
        rememberServer.setValue(enabled);
        BuildersKt.async(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, c) -> AppPreferences.Companion.get(getApplication()).setRememberServer(enabled, c));
    }

    public void setFirstLaunch(boolean v) {
        storage.putBoolean("is_first_launch", v);
        firstLaunch.setValue(v);
    }

    public void resetFirstLaunch() {
        setFirstLaunch(false);
    }

    // ── Bandwidth ─────────────────────────────────────────────────────────

    public boolean isBandwidthSystemEnabled() {
        // True by default, matching loadUserState, so the quota applies unless the dashboard turns
        // it off.
        return storage.getBoolean("bandwidth_system_enabled", true);
    }

    public void setBandwidthSystemEnabled(boolean enabled) {
        storage.putBoolean("bandwidth_system_enabled", enabled);
        bandwidthSystemEnabled.setValue(enabled);
    }

    public LiveData<String> observeRemainingBandwidthText() {
        return remainingBandwidthText;
    }

    /**
     * Example: "512.5" is stored as 512.5f and shown as "512.50". "abc" falls back to the daily
     * default, or to 3072 when that is not positive. "-20" is clamped to 0 and shown as "0.00".
     * The stored value is a float, so the next read may differ in the last digits from the double
     * shown now.
     */
    public void setRemainingBandwidth(String mb) {
        // Persist and emit the remaining bandwidth; unparsable input falls back to the daily default.
        double newValue;
        try {
            newValue = Double.parseDouble(mb);
        } catch (NumberFormatException e) {
            float fallbackType = (float) getDefaultDailyBandwidth();
            newValue = fallbackType > 0 ? fallbackType : (float) 3072;
        }
        if (newValue < 0)
            newValue = 0; // never go negative
        float newValueType = (float) newValue;
        storage.putFloat("remaining_bandwidth", newValueType);
        remainingBandwidthText.setValue(formatBandwidth(newValue));
    }

    /** Default daily bandwidth in MB. */
    public int getDefaultDailyBandwidth() {
        return storage.getInt("default_daily_bandwidth_mb", 3072);
    }

    /** Persists the default daily bandwidth in MB. */
    public void setDefaultDailyBandwidth(int mb) {
        storage.putInt("default_daily_bandwidth_mb", mb);
        defaultDailyBandwidth.setValue(mb);
    }

    /**
     * Applies a new daily limit and shifts the remaining bandwidth by the
     * same delta:
     *
     *   delta = newDefault − oldDefault
     *   remaining = max(0, remaining + delta)
     *
     * Non-positive or unchanged limits are ignored.
     */
    public void adjustBandwidth(int newDefaultMb) {
        // applyDashboard passes 0 when the config omits the limit, and this guard ignores it.
        if (newDefaultMb <= 0)
            return; // ignore bad config
        int oldDefaultMb = getDefaultDailyBandwidth();
        // A stored non-positive limit is treated as equal to the new one, so the method returns
        // without touching the balance.
        if (oldDefaultMb <= 0)
            oldDefaultMb = newDefaultMb;
        if (oldDefaultMb == newDefaultMb)
            return; // no change

        // Example: old limit 3072, new 4096, remaining 1000.5 gives a delta of 1024 and a new
        // balance of 2024.5. Lowering 3072 to 1024 with 500 left gives 500 − 2048 = −1548, which
        // is clamped to 0.
        int delta = newDefaultMb - oldDefaultMb; // +add / −subtract
        double remaining = getRemainingBandwidth();
        double updated = remaining + delta;         // apply the change to what's left
        if (updated < 0)
            updated = 0;

        // The limit is saved first. setRemainingBandwidth then receives a string that always
        // parses, so its default-based fallback is not reached from here.
        setDefaultDailyBandwidth(newDefaultMb); // raise/lower the daily limit
        setRemainingBandwidth(String.valueOf(updated));
    }

    public int getRewardedAdBandwidth() {
        return storage.getInt("rewarded_ad_bandwidth_mb", 128);
    }

    public void setRewardedAdBandwidth(int mb) {
        storage.putInt("rewarded_ad_bandwidth_mb", mb);
        rewardedAdBandwidth.setValue(mb);
    }

    /**
     * False by default, the opposite of the bandwidth switch, so rewarded ads stay off until the
     * dashboard enables them.
     */
    public boolean isRewardedAdsEnabled() {
        return storage.getBoolean("is_rewarded_ads_enabled", false);
    }

    public void setRewardedAdsEnabled(boolean enabled) {
        storage.putBoolean("is_rewarded_ads_enabled", enabled);
        rewardedAdsEnabled.setValue(enabled);
    }

    // ── Bandwidth guard ────────────────────────────────────────────────────

    /** True once the "bandwidth exceeded" notification has been flagged for the current day. */
    public boolean isBandwidthExceededNotified() {
        // Storage-only flag. Within this class only its setter writes it, and
        // resetDailyBandwidthIfNeeded and addExtraBandwidth use that setter to clear it.
        return storage.getBoolean("bandwidth_exceeded_notified", false);
    }

    /** Mark/clear the once-per-day "exceeded" dedup flag. */
    public void setBandwidthExceededNotified(boolean notified) {
        storage.putBoolean("bandwidth_exceeded_notified", notified);
    }

    // ── Bandwidth auto-reset on date change ──────────────────────────────
    public void setBandwidthResetPending(boolean pending) {
        // In-memory only. Nothing in this class sets it to true; the bandwidth reset and grant
        // paths only clear it.
        bandwidthResetPending.setValue(pending);
    }

    /**
     * Holds the DATE_KEY_FORMAT day of the last reset. "" means no reset has run yet, which forces
     * one on the next check.
     */
    public String readLastBandwidthResetDate() {
        return storage.getString("last_bandwidth_reset_date", "");
    }

    public void setLastBandwidthResetDate(String dateKey) {
        storage.putString("last_bandwidth_reset_date", dateKey != null ? dateKey : "");
    }

    // ── VPN toggles ──────────────────────────────────────────────────────────

    public void loadSplitTunnelingEnabled() {
        boolean value = storage.getBoolean("is_split_tunneling", false);
        splitTunnelingEnabled.setValue(value);
    }

    public void loadSplitTunnelingApps() {
        ArrayList<String> apps = storage.getStringList("split_tunneling_apps");
        splitTunnelingApps.setValue(apps);
    }

    public LiveData<Boolean> observeSplitTunnelingFlag() {
        return splitTunnelingEnabled;
    }

    public LiveData<Boolean> observeStartupConnectionFlag() {
        return startupConnection;
    }

    public LiveData<Boolean> observeRememberServerFlag() {
        return rememberServer;
    }

    /**
     * Reloads both split tunneling values from Storage into the LiveData, replacing whatever they
     * held.
     */
    public void loadSplitTunneling() {
        loadSplitTunnelingEnabled();
        loadSplitTunnelingApps();
    }

    /**
     * Blank names and this app's own package are ignored. A new list is built instead of appending
     * to the current one, so the value observers already received stays unchanged. A duplicate
     * leaves Storage and the LiveData untouched.
     */
    public void addSplitTunnelingApp(String packageName) {
        if (packageName == null || packageName.trim().isEmpty())
            return;

        // The app's own package is never added to split tunneling
        if (packageName.equals("com.obdelix.lionvpn")) {
            return;
        }

        ArrayList<String> current = splitTunnelingApps.getValue();
        ArrayList<String> apps = current == null ? new ArrayList<>() : current;
        if (!apps.contains(packageName)) {
            ArrayList<String> updated = new ArrayList<>(apps);
            updated.add(packageName);
            storage.putStringList("split_tunneling_apps", updated);
            splitTunnelingApps.setValue(updated);
        }
    }

    /**
     * No-op for null or a name not in the list. Removal works on a copy, like
     * addSplitTunnelingApp, and drops the first matching entry.
     */
    public void removeSplitTunnelingApp(String packageName) {
        if (packageName == null)
            return;
        ArrayList<String> current = splitTunnelingApps.getValue();
        if (current != null && current.contains(packageName)) {
            ArrayList<String> updated = new ArrayList<>(current);
            updated.remove(packageName);
            storage.putStringList("split_tunneling_apps", updated);
            splitTunnelingApps.setValue(updated);
        }
    }

    public ArrayList<String> getSplitTunnelingApps() {
        ArrayList<String> apps = splitTunnelingApps.getValue();
        return apps != null ? new ArrayList<>(apps) : new ArrayList<>();
    }

    /**
     * Get split tunneling apps excluding our own package; a stored entry for
     * our own package is removed as well.
     */
    public ArrayList<String> getSplitTunnelingAppsWithoutSelf() {
        ArrayList<String> apps = splitTunnelingApps.getValue();
        ArrayList<String> cleaned = apps != null ? new ArrayList<>(apps) : new ArrayList<>();
        if (cleaned.contains("com.obdelix.lionvpn")) {
            cleaned.remove("com.obdelix.lionvpn");
            // The entry is also removed from the persisted list, so this getter writes Storage and
            // calls setValue when its own package is present.
            removeSplitTunnelingApp("com.obdelix.lionvpn");
        }
        return cleaned;
    }

    // ── Rating ────────────────────────────────────────────────────────────

    public boolean hasRatedFiveStars() {
        // Storage-only flag with no LiveData; false until setHasRatedFiveStars(true).
        return storage.getBoolean("has_rated_five_stars", false);
    }

    public void setHasRatedFiveStars(boolean v) {
        storage.putBoolean("has_rated_five_stars", v);
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    @Override
    public void onCleared() {
        super.onCleared();
    }

    // ── COMMERCE — Billing products & gateways ─────────────────────────────

    public LiveData<ArrayList<PaymentRequest>> observePaymentRequestList() {
        return paymentRequestList;
    }

    public LiveData<ArrayList<ManualGateway>> observeManualGatewayList() {
        return manualGatewayList;
    }

    public LiveData<ArrayList<GoogleBillingProduct>> observeGoogleBillingList() {
        return googleBillingList;
    }

    /**
     * Null is replaced by an empty list, so the stored JSON is at least "[]" and observers never
     * receive null from this setter.
     */
    public void setPaymentRequestList(ArrayList<PaymentRequest> list) {
        if (list == null)
            list = new ArrayList<>();
        storage.putString("payment_request_list", paymentRequestListToJson(list));
        paymentRequestList.setValue(list);
    }

    /**
     * Append a single PaymentRequest to the existing list and persist it.
     */
    public void addPaymentRequest(PaymentRequest request) {
        // Appends to the list instance the LiveData already holds, persists the whole list, then
        // sets it again to notify observers.
        if (request == null)
            return;
        ArrayList<PaymentRequest> current = paymentRequestList.getValue();
        if (current == null)
            current = new ArrayList<>();
        current.add(request);
        storage.putString("payment_request_list", paymentRequestListToJson(current));
        paymentRequestList.setValue(current);
    }

    public void setManualGatewayList(ArrayList<ManualGateway> list) {
        if (list == null)
            list = new ArrayList<>();
        storage.putString("manual_gateway_list", manualGatewayListToJson(list));
        manualGatewayList.setValue(list);
    }

    public void setGoogleBillingList(ArrayList<GoogleBillingProduct> list) {
        if (list == null)
            list = new ArrayList<>();
        storage.putString("google_billing_list", googleBillingListToJson(list));
        googleBillingList.setValue(list);
    }

    /** Non-LiveData snapshot — use when you need a plain list right now. */
    public ArrayList<GoogleBillingProduct> getGoogleBillingList() {
        // Returns a copy of the current value, never null.
        ArrayList<GoogleBillingProduct> v = googleBillingList.getValue();
        return v != null ? new ArrayList<>(v) : new ArrayList<>();
    }

    // ── Servers ───────────────────────────────────────────────────────────

    public LiveData<ArrayList<Server>> observeServerList() {
        return serverList;
    }

    /**
     * Persisted first as a JSON array through serverListToJson, so a restart restores the same
     * list through parseServerList.
     */
    public void setServerList(ArrayList<Server> list) {
        if (list == null)
            list = new ArrayList<>();
        storage.putString("server_list", serverListToJson(list));
        serverList.setValue(list);
    }

    public ArrayList<Server> getServerList() {
        ArrayList<Server> v = serverList.getValue();
        return v != null ? new ArrayList<>(v) : new ArrayList<>();
    }

    public LiveData<Server> observeSelectedServer() {
        return selectedServer;
    }

    /**
     * Null is allowed. serverToJson turns it into "", which loadUserState reads back as no
     * selection.
     */
    public void setSelectedServer(Server server) {
        if (server != null) {
            server.getName();
            server.isGaming();
            Objects.toString(server.getAllowedPackages());
        }
        storage.putString("selected_server", serverToJson(server));
        selectedServer.setValue(server);
    }

    /**
     * Same effect as setSelectedServer(null): "" in Storage and null in the LiveData.
     */
    public void clearSelectedServer() {
        storage.putString("selected_server", "");
        selectedServer.setValue(null);
    }

    public LiveData<Server> observeConnectedServer() {
        return connectedServer;
    }

    /**
     * Persists the server so the last connected one survives restarts. recordConnection calls this
     * on each recorded connection.
     */
    public void setConnectedServer(Server server) {
        if (server != null) {
            server.getName();
        }
        storage.putString("connected_server", serverToJson(server));
        connectedServer.setValue(server);
    }

    public void clearConnectedServer() {
        storage.putString("connected_server", "");
        connectedServer.setValue(null);
    }

    // ── VPN runtime state (not persisted; reported by the VPN screens) ─────────
    public final MutableLiveData<Boolean> vpnConnected = new MutableLiveData<>(false);
    /**
     * vpnConnected and vpnConnecting start false and are never persisted. After a restart the app
     * reports no tunnel until the VPN screens call setConnected or setConnecting.
     */
    public final MutableLiveData<Boolean> vpnConnecting = new MutableLiveData<>(false);
    /**
     * Within this class pendingServer is only read or cleared; clearPendingState sets it to null.
     */
    public final MutableLiveData<Server> pendingServer = new MutableLiveData<>();

    public LiveData<Boolean> getVpnConnectedLive() {
        return vpnConnected;
    }

    public void setConnected(boolean v) {
        setIfChanged(vpnConnected, v);
    }

    public LiveData<Boolean> getVpnStartingLive() {
        return vpnConnecting;
    }

    public void setConnecting(boolean v) {
        setIfChanged(vpnConnecting, v);
    }

    /** True while a tunnel is up or coming up. */
    public boolean isVpnActive() {
        // Boolean.TRUE.equals tolerates null values. The state counts as active while either flag
        // is true.
        return Boolean.TRUE.equals(vpnConnected.getValue()) || Boolean.TRUE.equals(vpnConnecting.getValue());
    }

    public LiveData<Server> getPendingServerLive() {
        return pendingServer;
    }

    public void clearPendingState() {
        pendingServer.setValue(null);
    }

    /** A tunnel came up on this server: it becomes the connected server and the persisted count grows. */
    public void recordConnection(Server server) {
        setConnectedServer(server);
        // The count comes from Storage, not the LiveData. Example: a stored 4 becomes 5, is
        // written back and is then emitted.
        int count = storage.getInt("vpn_connection_count", 0) + 1;
        storage.putInt("vpn_connection_count", count);
        vpnConnectionCount.setValue(count);
    }

    /** Zeroes the traffic figures (speeds and totals). */
    public void resetStats() {
        // Only the in-memory traffic LiveData change; nothing here is persisted.
        setUploadSpeed(0.0);
        setDownloadSpeed(0.0);
        setUploadedBytes(0.0);
        setDownloadedBytes(0.0);
    }

    // Labels of the last connected server, shown while nothing is selected.
    public LiveData<String> getServerNameLive() {
        // Each call creates a new mapped LiveData, so a screen should observe the result of one
        // call rather than call this repeatedly. The label is null while no server is connected.
        return Transformations.map(connectedServer, s -> s != null ? s.getName() : null);
    }

    public LiveData<String> getServerDetailsLive() {
        return Transformations.map(connectedServer, s -> s != null ? s.getLocation() : null);
    }

    public LiveData<String> getServerFlagLive() {
        return Transformations.map(connectedServer, s -> s != null ? s.getFlag() : null);
    }

    public LiveData<String> getProtocolLive() {
        // The protocol label is the enum constant's name, such as OPEN_VPN or V2RAY, and null when
        // the server has no type.
        return Transformations.map(connectedServer, s -> s != null && s.getServerType() != null ? s.getServerType().name() : null);
    }

    /** Screens where banners stay hidden (entries such as "block_servers", "block_profile"), from the dashboard config. */
    public ArrayList<String> getBlockList() {
        // Read from Storage on each call, as written by applyDashboard from the config's
        // block_list value.
        return storage.getStringList("block_list");
    }

    // ── FEEDBACK / RATINGS ────────────────────────────────────────────────────

    /**
     * Add a single Feedback to the list (called after successful POST /feedback).
     */
    public void addFeedback(Feedback f) {
        // Same in-place append pattern as addPaymentRequest. sendFeedback reaches this only
        // through onFeedbackSubmitted, on the main thread.
        if (f == null)
            return;
        ArrayList<Feedback> current = feedbackList.getValue();
        if (current == null)
            current = new ArrayList<>();
        current.add(f);
        storage.putString("feedback_list", feedbackListToJson(current));
        feedbackList.setValue(current);
    }

    /**
     * Submit a rating/review to the backend (POST /feedback, JWT authenticated).
     * On success, stores the Feedback in local list as well.
     * Runs network call on a background thread.
     */
    public void submitFeedback(int ratingCount, String review, String name, String contact,
                               FeedbackCallback callback) {
        // Starts a plain thread per call, with no pooling or cancellation. All callback delivery
        // happens later on the main looper.
        new Thread(() -> sendFeedback(ratingCount, review, name, contact, callback)).start();
    }

    /**
     * Runs the blocking POST on the calling thread, which is why submitFeedback starts it on a new
     * thread. The body carries rating_count, review and name, and sends the contact under the
     * email key.
     */
    public final void sendFeedback(int ratingCount, String review, String name, String contact,
                                   FeedbackCallback callback) {
        try {
            Bridge bridge = new Bridge();

            // Build JSON body
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("rating_count", ratingCount);
            jsonBody.put("review", review);
            jsonBody.put("name", name);
            jsonBody.put("email", contact);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"),
                    jsonBody.toString());

            // JWT for auth
            JWTUtil jwtUtil = new JWTUtil();
            // The bearer token comes from JWTUtil over buildDeviceInfo's payload. The device-id
            // header repeats the id separately, as "" when none is set.
            String token = jwtUtil.createToken(buildDeviceInfo(), 300);

            String devIdSafe = observeDeviceId().getValue() != null ? observeDeviceId().getValue() : "";
            Request request = new Request.Builder()
                    .url(bridge.getAPIBaseURL() + "/feedback")
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("device-id", devIdSafe)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("app-name", getApplication().getString(unified.vpn.sdk.carrier.R.string.app_name))
                    .build();
            bridge.getAPIBaseURL();
            body.toString();
            request.headers().toString();

            OkHttpClient client = getHttpClient();
            // try-with-resources closes the response after the body is read. A missing body,
            // non-JSON text or an error page makes parsing throw, which ends in onError with a
            // "Failed to submit feedback" message.
            try (Response response = client.newCall(request).execute()) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);
                boolean success = json.optBoolean("success", false);
                String serverMessage = json.optString("message", "");
                if (success && json.has("data")) {
                    JSONObject data = json.getJSONObject("data");

                    // There are three success shapes. A spam-filtered answer reports success
                    // without storing anything. An answer with an id is stored locally through
                    // onFeedbackSubmitted. Any other success only reports the server message.
                    // success=false or a missing data object calls onError with the server
                    // message, possibly "".
                    if (data.has("spam_filtered") && data.optBoolean("spam_filtered", false)) {
                        String filterMessage = data.optString("message", serverMessage);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null)
                                callback.onSuccess(filterMessage);
                        });
                    } else if (data.has("id")) {
                        // The local record uses the server's review and rating when present, falls
                        // back to what was sent, and always has the status "submitted".
                        Feedback f = new Feedback(
                                data.optString("id", ""),
                                data.optString("review", review),
                                "submitted",
                                data.optInt("rating_count", ratingCount));
                        // Posted to the main looper because addFeedback calls setValue, which
                        // LiveData only allows on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            onFeedbackSubmitted(f, callback, serverMessage);
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null)
                                callback.onSuccess(serverMessage);
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null)
                            callback.onError(serverMessage);
                    });
                }
            }

        } catch (Exception e) {
            e.getMessage();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null)
                    callback.onError("Failed to submit feedback: " + e.getMessage());
            });
        }
    }

    /**
     * Stores the feedback before reporting success, so the callback can already read the updated
     * feedbackList.
     */
    public final void onFeedbackSubmitted(Feedback f, FeedbackCallback callback, String serverMessage) {
        addFeedback(f);
        if (callback != null)
            callback.onSuccess(serverMessage);
    }

    public LiveData<StripeConfig> observeStripeConfig() {
        return stripeConfig;
    }

    /**
     * Not persisted. After a restart stripeConfig is null until the next dashboard answer is
     * applied.
     */
    public void setStripeConfig(StripeConfig config) {
        stripeConfig.setValue(config);
    }

    /**
     * Skips setValue when the stored value equals the new one, so repeated reports do not wake
     * observers. A null current value always emits. Like every setValue caller, it must run on the
     * main thread.
     */
    public final void setIfChanged(MutableLiveData<Boolean> field, boolean value) {
        Boolean current = field.getValue();
        if (current != null && current == value)
            return;
        field.setValue(value);
    }

    /** Trims the value and maps null, empty and placeholder values to "". */
    public final String sanitize(String v) {
        // Example: "  Virtual " trims to "Virtual", matches a placeholder case-insensitively and
        // returns "". " Paris " returns "Paris". Any exception also yields "".
        if (v == null)
            return "";
        try {
            String t = v.trim();
            if (t.isEmpty() || "null".equalsIgnoreCase(t) || "unknown".equalsIgnoreCase(t)
                    || "virtual".equalsIgnoreCase(t) || "not available".equalsIgnoreCase(t))
                return "";
            return new String(t.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.getMessage();
            return "";
        }
    }

    /** Normalizes date-like server values into canonical yyyy-MM-dd. */
    public String normalizeDate(String s) {
        // Null or blank input gives "". A value already shaped like yyyy-MM-dd returns trimmed
        // without parsing, so it skips the strict range checks below.
        if (s == null || s.trim().isEmpty())
            return "";
        String v = s.trim();
        if (v.matches("\\d{4}-\\d{2}-\\d{2}"))
            return v;

        // The first pattern that parses wins, and its result is reformatted as yyyy-MM-dd,
        // dropping any time of day.
        for (SimpleDateFormat fmt : DATE_FORMATS) {
            try {
                // Cloning keeps setLenient(false) off the shared static instances. Strict mode
                // rejects out-of-range fields such as month 13 instead of rolling them into the
                // next year.
                SimpleDateFormat strict = (SimpleDateFormat) fmt.clone();
                strict.setLenient(false);
                java.util.Date d = strict.parse(v);
                if (d != null)
                    return DATE_KEY_FORMAT.format(d);
            } catch (ParseException ignored) {
            }
        }
        // When no pattern accepts the value, it is returned trimmed, so callers may end up storing
        // non-date text.
        return v;
    }

    public void setUploadSpeed(Double v) {
        uploadSpeed.setValue(v != null ? v : 0.0);
    }

    public void setDownloadSpeed(Double v) {
        downloadSpeed.setValue(v != null ? v : 0.0);
    }

    public void setUploadedBytes(Double v) {
        uploadedBytes.setValue(v != null ? v : 0.0);
    }

    public void setDownloadedBytes(Double v) {
        downloadedBytes.setValue(v != null ? v : 0.0);
    }

    public LiveData<String> observeCountdownText() {
        return countdownText;
    }

    public void setCountdownText(String text) {
        countdownText.setValue(text == null ? "00:00:00" : text);
    }

    public LiveData<Boolean> observeLoadingFlag() {
        return loadingFlag;
    }

    public void postLoadingFlag(boolean v) {
        // postValue can be called from any thread. The value reaches observers later on the main
        // thread, and rapid successive posts may deliver only the last one.
        loadingFlag.postValue(v);
    }

    public LiveData<Boolean> observeSidebarOpen() {
        return sidebarOpen;
    }

    public void setSidebarOpen(boolean v) {
        Boolean current = sidebarOpen.getValue();
        if (current != null && current == v)
            return;
        storage.putBoolean("is_sidebar_open", v);
        sidebarOpen.setValue(v);
    }

    // Parse helpers
    public ArrayList<PaymentRequest> parsePaymentRequestList(String s) {
        // A malformed string or a non-object element ends parsing early, and the items read so far
        // are returned. Missing fields become "" or 0.
        ArrayList<PaymentRequest> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new PaymentRequest(
                        o.optString("id", ""), o.optString("method_name", ""),
                        o.optString("method_credential", ""), o.optString("transaction_id", ""),
                        o.optString("screenshot_link", ""), o.optString("amount", ""),
                        o.optInt("days", 0), o.optString("status", ""),
                        o.optString("message", ""), o.optString("created_at", ""),
                        o.optString("updated_at", "")));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Same early-stop behaviour as the other list parsers. is_expired is kept as the string
     * received.
     */
    public final ArrayList<CustomAdsInstance> parseCustomAdsList(String s) {
        ArrayList<CustomAdsInstance> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new CustomAdsInstance(o.optString("id", ""), o.optString("title", ""), o.optString("image", ""),
                        o.optString("link", ""), o.optString("expire_time", ""), o.optString("is_expired", ""),
                        o.optString("updated_at", "")));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public final ArrayList<ManualGateway> parseManualGatewayList(String s) {
        ArrayList<ManualGateway> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // Accepts either id or _id. id is preferred whenever that key exists, even if its
                // value is empty.
                String id = o.has("id") ? o.optString("id", "") : o.optString("_id", "");
                out.add(new ManualGateway(id,
                        o.optString("method_name", ""), o.optString("img_link", ""),
                        o.optString("credential", ""), o.optString("instruction", ""),
                        o.optInt("days", 0)));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public final ArrayList<GoogleBillingProduct> parseGoogleBillingList(String s) {
        ArrayList<GoogleBillingProduct> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String id = o.has("id") ? o.optString("id", "") : o.optString("_id", "");
                GoogleBillingProduct product = new GoogleBillingProduct(id,
                        o.optString("name", ""), o.optString("description", ""),
                        o.optString("price", ""), o.optString("sku", ""),
                        o.optString("duration", ""), o.optInt("day_count", 0),
                        o.optDouble("usd", 0));
                // The exchange-rate strings are assigned after construction and are "" when
                // absent.
                product.dollarRateInd = o.optString("dollar_rate_ind", "");
                product.dollarRateBd = o.optString("dollar_rate_bd", "");
                out.add(product);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    public final ArrayList<Feedback> parseFeedbackList(String s) {
        ArrayList<Feedback> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // Support both "id" and "_id" keys
                String id = o.has("id") ? o.optString("id", "") : o.optString("_id", "");
                // Reads ratingCount in camelCase, matching feedbackListToJson, so stored feedback
                // round-trips through Storage.
                out.add(new Feedback(id, o.optString("review", ""),
                        o.optString("status", ""), o.optInt("ratingCount", 0)));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Reads both the snake_case keys a server answer uses and the camelCase keys serverToJson
     * writes. Where a snake_case key is present it wins, even if its value is unusable. Returns
     * null for null or empty input and for text that is not a JSON object.
     */
    public Server parseServer(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            JSONObject o = new JSONObject(json);
            // Support both "id" and "_id" keys
            String id = o.optString("id", "");
            if (id.isEmpty())
                id = o.optString("_id", "");
            // config may be a plain string or nested as {"config": ...}
            String config;
            Object configRaw = o.opt("config");
            if (configRaw instanceof org.json.JSONObject) {
                // Example: {"config": {"config": "abc"}} yields "abc", {"config": "abc"} yields
                // the same, and any other type or a missing key gives "".
                config = ((org.json.JSONObject) configRaw).optString("config", "");
            } else if (configRaw instanceof String) {
                config = (String) configRaw;
            } else {
                config = "";
            }
            // Ping values are stringified whatever their JSON type, so a numeric 20 becomes "20"
            // and a JSON null under ping_min becomes "null".
            String pingMin = o.has("ping_min") ? String.valueOf(o.opt("ping_min")) : o.optString("pingMin", "");
            String pingMax = o.has("ping_max") ? String.valueOf(o.opt("ping_max")) : o.optString("pingMax", "");
            // Both flags check the snake_case key first. isActive defaults to true and isGaming to
            // false when neither key exists.
            boolean isActive = o.has("is_active") ? o.optBoolean("is_active", true)
                    : o.optBoolean("isActive", true);
            boolean isGaming = o.has("is_gaming") ? o.optBoolean("is_gaming", false) : o.optBoolean("isGaming", false);
            // Parse allowedPackages array
            ArrayList<String> packages = new ArrayList<>();
            // Blank entries are dropped. allowedPackages is consulted only when allowed_packages
            // is entirely absent.
            if (o.has("allowed_packages")) {
                org.json.JSONArray packagesArray = o.optJSONArray("allowed_packages");
                if (packagesArray != null) {
                    for (int i = 0; i < packagesArray.length(); i++) {
                        String pkg = packagesArray.optString(i, "");
                        if (!pkg.isEmpty()) {
                            packages.add(pkg);
                        }
                    }
                }
            } else if (o.has("allowedPackages")) {
                org.json.JSONArray packagesArray = o.optJSONArray("allowedPackages");
                if (packagesArray != null) {
                    for (int i = 0; i < packagesArray.length(); i++) {
                        String pkg = packagesArray.optString(i, "");
                        if (!pkg.isEmpty()) {
                            packages.add(pkg);
                        }
                    }
                }
            }
            String serverName = o.optString("name", "Unknown");
            if (isGaming || !packages.isEmpty()) {
                packages.toString();
            }
            // serverType falls back to OPEN_VPN's name when the key is absent. The other string
            // fields, including mode, default to "".
            return new Server(id,
                    o.optString("name", ""), o.optString("location", ""),
                    o.optString("flag", ""), o.optString("mode", ""),
                    o.optString("category", ""), config, o.optString("group", ""),
                    pingMin, pingMax, o.optString("latitude", ""),
                    o.optString("longitude", ""), o.optString("city", ""),
                    o.optString("country", ""),
                    ServerType.valueOf(o.optString("serverType", ServerType.OPEN_VPN.name())),
                    o.optString("username", ""), o.optString("password", ""),
                    isActive, isGaming, packages);
        } catch (JSONException e) {
            return null;
        }
    }

    public ArrayList<Server> parseServerList(String json) {
        ArrayList<Server> out = new ArrayList<>();
        try {
            // Each element is turned back into text and passed to parseServer, and elements that
            // yield null are skipped. A non-object element stops the loop, keeping the servers
            // found so far.
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                Server s = parseServer(a.getJSONObject(i).toString());
                if (s != null)
                    out.add(s);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /** Parses a server list and forces every server to OPEN_VPN or V2RAY. */
    public ArrayList<Server> parseTypedServerList(String json, boolean isOpenVpn) {
        // The parsed type is overwritten: isOpenVpn true gives OPEN_VPN, false gives V2RAY.
        // applyDashboard uses this for its two server arrays.
        ArrayList<Server> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                Server s = parseServer(a.getJSONObject(i).toString());
                if (s != null) {
                    if (isOpenVpn) {
                        s.setServerType(ServerType.OPEN_VPN);
                    } else {
                        s.setServerType(ServerType.V2RAY);
                    }
                    out.add(s);
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    // Serialize helpers (org.json only)
    public String paymentRequestListToJson(ArrayList<PaymentRequest> list) {
        // Writes one object per request under the keys parsePaymentRequestList reads. An element
        // whose put fails is left out, and the rest are kept.
        JSONArray a = new JSONArray();
        for (PaymentRequest r : list)
            try {
                JSONObject o = new JSONObject();
                o.put("id", r.getOrderId() != null ? r.getOrderId() : "");
                o.put("method_name", r.getCustomerEmail() != null ? r.getCustomerEmail() : "");
                o.put("method_credential", r.getCustomerName() != null ? r.getCustomerName() : "");
                o.put("transaction_id", r.getCurrency() != null ? r.getCurrency() : "");
                o.put("screenshot_link", r.getDescription() != null ? r.getDescription() : "");
                o.put("amount", r.getPaymentMethod() != null ? r.getPaymentMethod() : "");
                o.put("days", r.getAmountCents());
                o.put("status", r.getSuccessUrl() != null ? r.getSuccessUrl() : "");
                o.put("message", r.getCancelUrl() != null ? r.getCancelUrl() : "");
                o.put("created_at", r.getClientSecret() != null ? r.getClientSecret() : "");
                o.put("updated_at", r.getMetadata() != null ? r.getMetadata() : "");
                a.put(o);
            } catch (JSONException ignored) {
            }
        return a.toString();
    }

    public final String manualGatewayListToJson(ArrayList<ManualGateway> list) {
        // The keys mirror parseManualGatewayList, including the method_name key for the gateway's
        // name, so stored gateways reload unchanged.
        JSONArray a = new JSONArray();
        for (ManualGateway g : list)
            try {
                JSONObject o = new JSONObject();
                o.put("id", g.getId() != null ? g.getId() : "");
                o.put("method_name", g.getName() != null ? g.getName() : "");
                o.put("img_link", g.getImageLink() != null ? g.getImageLink() : "");
                o.put("credential", g.getCredential() != null ? g.getCredential() : "");
                o.put("instruction", g.getInstruction() != null ? g.getInstruction() : "");
                o.put("days", g.getDays());
                a.put(o);
            } catch (JSONException ignored) {
            }
        return a.toString();
    }

    /**
     * Serializes Feedback items for local storage with the keys that
     * parseFeedbackList() reads back: id, review, status, ratingCount.
     */
    public final String feedbackListToJson(ArrayList<Feedback> list) {
        JSONArray a = new JSONArray();
        for (Feedback f : list)
            try {
                JSONObject o = new JSONObject();
                o.put("id", f.getId() != null ? f.getId() : "");
                o.put("review", f.getReview() != null ? f.getReview() : "");
                o.put("status", f.getStatus() != null ? f.getStatus() : "");
                o.put("ratingCount", f.getRating());
                a.put(o);
            } catch (JSONException ignored) {
            }
        return a.toString();
    }

    /**
     * Serializes Google Billing products for local storage with the keys that
     * parseGoogleBillingList() reads back.
     */
    public final String googleBillingListToJson(ArrayList<GoogleBillingProduct> list) {
        JSONArray a = new JSONArray();
        for (GoogleBillingProduct p : list)
            try {
                JSONObject o = new JSONObject();
                o.put("id", p.getProductId() != null ? p.getProductId() : "");
                o.put("name", p.getTitle() != null ? p.getTitle() : "");
                o.put("description", p.getDescription() != null ? p.getDescription() : "");
                o.put("price", p.getPriceText() != null ? p.getPriceText() : "");
                o.put("sku", p.getCurrencyCode() != null ? p.getCurrencyCode() : "");
                o.put("duration", p.getBillingPeriod() != null ? p.getBillingPeriod() : "");
                o.put("day_count", p.getDurationDays());
                o.put("usd", p.getPriceAmount());
                // Exchange rates are put as they are. org.json drops a key whose value is null,
                // and the parser then reads it back as "".
                o.put("dollar_rate_ind", p.dollarRateInd);
                o.put("dollar_rate_bd", p.dollarRateBd);
                a.put(o);
            } catch (JSONException ignored) {
            }
        return a.toString();
    }

    /** Serializes a server with the keys that parseServer() reads back; "" for null or on error. */
    public String serverToJson(Server server) {
        // Example round trip: a server with a null mode is written with "free", and a null type as
        // OPEN_VPN, so parseServer restores those values rather than null.
        if (server == null)
            return "";
        try {
            JSONObject o = new JSONObject();
            o.put("id", server.getId() != null ? server.getId() : "");
            o.put("name", server.getName() != null ? server.getName() : "");
            o.put("location", server.getLocation() != null ? server.getLocation() : "");
            o.put("flag", server.getFlag() != null ? server.getFlag() : "");
            o.put("mode", server.getMode() != null ? server.getMode() : "free");
            o.put("category", server.getCategory() != null ? server.getCategory() : "");
            o.put("config", server.getConfig() != null ? server.getConfig() : "");
            o.put("group", server.getGroup() != null ? server.getGroup() : "");
            o.put("pingMin", server.getPingMin() != null ? server.getPingMin() : "");
            o.put("pingMax", server.getPingMax() != null ? server.getPingMax() : "");
            o.put("latitude", server.getLatitude() != null ? server.getLatitude() : "");
            o.put("longitude", server.getLongitude() != null ? server.getLongitude() : "");
            o.put("city", server.getCity() != null ? server.getCity() : "");
            o.put("country", server.getCountry() != null ? server.getCountry() : "");
            o.put("serverType",
                    (server.getServerType() != null ? server.getServerType() : ServerType.OPEN_VPN).name());
            o.put("username", server.getUsername() != null ? server.getUsername() : "");
            o.put("password", server.getPassword() != null ? server.getPassword() : "");
            // The flags and package array are written in camelCase, which parseServer accepts as
            // its second choice.
            o.put("isActive", server.isActive());
            o.put("isGaming", server.isGaming());
            JSONArray packages = new JSONArray();
            if (server.getAllowedPackages() != null) {
                for (String pkg : server.getAllowedPackages()) {
                    packages.put(pkg);
                }
            }
            o.put("allowedPackages", packages);
            return o.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String serverListToJson(ArrayList<Server> list) {
        JSONArray a = new JSONArray();
        for (Server s : list)
            try {
                // Each server is serialized and then parsed back into a JSONObject. A null server
                // gives "", which fails to parse and is skipped, as is an empty object.
                JSONObject o = new JSONObject(serverToJson(s));
                if (o.length() > 0)
                    a.put(o);
            } catch (JSONException ignored) {
            }
        return a.toString();
    }

    /**
     * Returns the stored float widened to double. Before any balance is stored it returns the
     * daily default, or 3072 when that is not positive.
     */
    public double getRemainingBandwidth() {
        // Return the currently persisted remaining bandwidth in MB.
        float fallbackType = (float) getDefaultDailyBandwidth();
        float fallback = fallbackType > 0 ? fallbackType : (float) 3072;
        float type = storage.getFloat("remaining_bandwidth", fallback);
        return type;
    }

    /**
     * Example: a balance of 100.0 and usage of 30.25 give 69.75, persisted and shown as "69.75".
     * Usage of 150 clamps to 0, and negative usage raises the balance.
     */
    public void consumeBandwidth(double usageMb) {
        // Subtract usage from balance; clamp to zero and persist.
        float fallbackType = (float) getDefaultDailyBandwidth();
        float fallback = fallbackType > 0 ? fallbackType : (float) 3072;
        float current = storage.getFloat("remaining_bandwidth", fallback);
        double next = current - usageMb;
        if (next < 0)
            next = 0;
        float nextType = (float) next;
        storage.putFloat("remaining_bandwidth", nextType);
        remainingBandwidthText.setValue(formatBandwidth(next));
    }

    /**
     * Updates the display only. Storage keeps its previous balance, so getRemainingBandwidth does
     * not see this value.
     */
    public void publishRemainingBandwidth(double remainingMb) {
        // Update UI observers with the latest balance.
        double v = remainingMb;
        if (v < 0)
            v = 0;
        remainingBandwidthText.setValue(formatBandwidth(v));
    }

    /**
     * Example: 10.5 MB left and a 128 MB grant give 138.5 left and 128 more in
     * extra_granted_today_mb. The exceeded-notice and reset-pending flags are cleared.
     * Non-positive grants do nothing.
     */
    public void addExtraBandwidth(int mb) {
        if (mb <= 0)
            return;
        setExtraGrantedToday(getExtraGrantedToday() + mb);
        setRemainingBandwidth(String.valueOf(getRemainingBandwidth() + mb));
        setBandwidthExceededNotified(false);
        setBandwidthResetPending(false);
    }

    public int getExtraGrantedToday() {
        return storage.getInt("extra_granted_today_mb", 0);
    }

    public void setExtraGrantedToday(int mb) {
        // A negative total is stored as 0.
        storage.putInt("extra_granted_today_mb", Math.max(0, mb));
    }

    /**
     * Compares today's key, from the device clock and default time zone, with the last reset day.
     * Any difference, including a clock set backwards, clears the extra grants and both flags,
     * refills the balance to the daily default and records today. Same-day calls change nothing.
     */
    public void resetDailyBandwidthIfNeeded() {
        String today = DATE_KEY_FORMAT.format(new java.util.Date());
        String lastReset = readLastBandwidthResetDate();
        if (lastReset == null || lastReset.isEmpty() || !today.equals(lastReset)) {
            setExtraGrantedToday(0);
            setBandwidthExceededNotified(false);
            setBandwidthResetPending(false);
            setRemainingBandwidth(String.valueOf(getDefaultDailyBandwidth()));
            setLastBandwidthResetDate(today);
        }
    }

    /**
     * Example: a default of 3072 with 256 granted today gives 3328. A negative default counts as
     * 0, and a total of 0 falls back to 3072.
     */
    public double getTotalBandwidth() {
        int base = getDefaultDailyBandwidth();
        int baseType = Math.max(0, base);
        baseType += Math.max(0, getExtraGrantedToday());
        if (baseType <= 0)
            baseType = 3072;
        return baseType;
    }

    /**
     * Builds the payload sendFeedback hands to JWTUtil. Placeholder city, country and IP values
     * ("Unknown", "virtual", "Not Available") are sent as "". user_other_data carries
     * DeviceInfoCollector's JSON text, or "[]" when that is null. A JSONException yields an empty
     * object rather than null.
     */
    public JSONObject buildDeviceInfo() {
        try {
            DeviceInfoCollector infoCollector = new DeviceInfoCollector(getApplication());
            Bridge bridge = new Bridge();

            JSONObject deviceInfo = new JSONObject();
            String devId = observeDeviceId().getValue() != null ? observeDeviceId().getValue() : "";
            String city = observeUserCity().getValue() != null ? observeUserCity().getValue() : "";
            if (city == null || city.trim().isEmpty() || "Unknown".equalsIgnoreCase(city.trim())
                    || "virtual".equalsIgnoreCase(city.trim())) {
                city = "";
            }
            String country = observeUserCountry().getValue() != null ? observeUserCountry().getValue() : "";
            if (country == null || country.trim().isEmpty() || "Unknown".equalsIgnoreCase(country.trim())
                    || "virtual".equalsIgnoreCase(country.trim())) {
                country = "";
            }
            String ip = observeUserIp().getValue() != null ? observeUserIp().getValue() : "";
            if (ip == null || ip.trim().isEmpty() || "Not Available".equalsIgnoreCase(ip.trim())
                    || "virtual".equalsIgnoreCase(ip.trim())) {
                ip = "";
            }
            String source = getInstallerSource() != null ? getInstallerSource() : "";
            String appName = getApplication().getString(unified.vpn.sdk.carrier.R.string.app_name);
            // "default_fcm_value" is used only while the LiveData is null. An empty stored token
            // is sent as "".
            String fcm = observeUserFcm().getValue() != null ? observeUserFcm().getValue() : "default_fcm_value";
            String other = infoCollector.toJson();

            deviceInfo.put("device_id", devId);
            deviceInfo.put("city", city);
            deviceInfo.put("country", country);
            deviceInfo.put("ip", ip);
            deviceInfo.put("installation_source", source);
            deviceInfo.put("installation_app", appName);
            deviceInfo.put("app_name", appName);
            deviceInfo.put("package_name", getApplication().getPackageName());
            deviceInfo.put("app_version_code", getVersionCode());
            deviceInfo.put("is_rooted", bridge.isDeviceRooted());
            deviceInfo.put("fcm", fcm);
            deviceInfo.put("user_other_data", other != null ? other : "[]");

            deviceInfo.toString();
            return deviceInfo;
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Maps the installer package to a short label: names containing com.android.vending give
     * "google_play", names containing com.amazon give "amazon", and other installers pass through
     * as they are. No installer, or an exception, gives "other".
     */
    public String getInstallerSource() {
        try {
            String installer = getApplication().getPackageManager()
                    .getInstallerPackageName(getApplication().getPackageName());
            if (installer != null) {
                if (installer.contains("com.android.vending"))
                    return "google_play";
                if (installer.contains("com.amazon"))
                    return "amazon";
                return installer;
            }
            return "other";
        } catch (Exception e) {
            e.getMessage();
            return "other";
        }
    }

    /**
     * Returns the integer versionCode field as a string, or "0" if the package lookup fails.
     */
    public String getVersionCode() {
        try {
            return String.valueOf(getApplication().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.getMessage();
            return "0";
        }
    }

    // ── IP info fetch ──────────────────────────────────────────────────────

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Fetches IP / network info in the background and stores the result;
     * skipped while a fetch is already running.
     */
    public void refreshIpInfo() {
        Boolean showInterstitial = observeShowInterstitialAds().getValue();
        Boolean splitTunneling = observeSplitTunnelingEnabled().getValue();
        ArrayList<String> splitTunnelApps = getSplitTunnelingAppsWithoutSelf();
        if (splitTunnelApps != null && splitTunnelApps.size() > 0)
            splitTunnelApps.toString();
        // getAndSet makes the check and the claim one atomic step, so overlapping calls cannot
        // both start a lookup. The flag is released only in the failure callback or at the end of
        // applyIpInfo.
        if (ipFetchStarted.getAndSet(true))
            return;

        IpInfoHelper helper = new IpInfoHelper(httpClient);
        helper.fetchIpInfo(new IpInfoHelper.IpInfoCallback() {
            @Override
            public void onSuccess(IpInfoHelper.IpInfo info) {
                Objects.toString(info);
                // Records the fetch time in Storage on the callback's thread, before the result is
                // applied.
                storage.putString("ipapi_last_fetch_ms", String.valueOf(System.currentTimeMillis()));
                // Posted to the main looper because every setter applyIpInfo calls uses setValue.
                new Handler(Looper.getMainLooper()).post(() -> applyIpInfo(info));
            }

            @Override
            public void onFailure(String message) {
                ipFetchStarted.set(false);
                ipFetchInFlight.set(false);
            }

            // Only non-empty fields overwrite stored values, so a partial answer keeps earlier
            // data. Each setter still runs sanitize, so a placeholder value clears its field.
            private void applyIpInfo(IpInfoHelper.IpInfo info) {
                if (info.ip != null && !info.ip.isEmpty())
                    setUserIp(info.ip);
                if (info.region != null && !info.region.isEmpty())
                    setUserRegion(info.region);
                // A missing city falls back to the region name.
                if (info.city != null && !info.city.isEmpty())
                    setUserCity(info.city);
                else if (info.region != null && !info.region.isEmpty())
                    setUserCity(info.region);
                if (info.country != null && !info.country.isEmpty())
                    setUserCountry(info.country);
                if (info.isp != null && !info.isp.isEmpty())
                    setUserIsp(info.isp);
                // Country codes are trimmed and upper-cased with Locale.US, giving loadUserState a
                // two-letter form it can map to a name.
                if (info.countryCode != null && !info.countryCode.trim().isEmpty())
                    setUserCountryCode(info.countryCode.trim().toUpperCase(java.util.Locale.US));
                // Coordinates are written only as a pair, so latitude and longitude always come
                // from the same answer.
                if (info.latitude != null && !info.latitude.trim().isEmpty()
                        && info.longitude != null && !info.longitude.trim().isEmpty()) {
                    setUserLat(info.latitude);
                    setUserLon(info.longitude);
                }
                ipFetchStarted.set(false);
            }
        });
    }

    // ── ADs — Interstitial ads control ───────────────────────────────────────
    public void resetInterstitial(Activity activity) {
        // Does nothing for a null activity, a non-MainApplication application or a missing
        // AdManager, and swallows any exception from the reload.
        try {
            if (activity != null && activity.getApplication() instanceof MainApplication) {
                AdManager adManager = ((MainApplication) activity.getApplication()).getAdManager();
                if (adManager != null)
                    adManager.resetAndLoadInterstitial();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A load failure is reported as onDismissed, so callers continue as if the ad had closed.
     * onError is used only for setup problems or exceptions thrown while starting the ad.
     * onAdShowed is ignored.
     */
    public void showInterstitial(android.app.Activity activity, adViewListener viewListener) {
        if (activity == null) {
            if (viewListener != null)
                viewListener.onError("Activity is null");
            return;
        }

        try {
            if (activity.getApplication() instanceof MainApplication) {
                AdManager adManager = ((MainApplication) activity.getApplication()).getAdManager();
                if (adManager != null) {
                    adManager.showInterstitialAdOrRetry(activity, new AdManager.InterstitialAdCallback() {
                        @Override
                        public void onAdShowed() {
                            // intentionally empty
                        }

                        @Override
                        public void onAdDismissed() {
                            if (viewListener != null)
                                viewListener.onDismissed();
                        }

                        @Override
                        public void onAdFailedToLoad(String message) {
                            if (viewListener != null)
                                viewListener.onDismissed();
                        }
                    });
                } else if (viewListener != null) {
                    viewListener.onError("AdManager is null");
                }
            } else if (viewListener != null) {
                viewListener.onError("Application is not MainApplication");
            }
        } catch (Exception e) {
            if (viewListener != null)
                viewListener.onError(e.getMessage());
        }
    }

    // ── Dashboard ────────────────────────────────────────────────────────────

    /**
     * Applies a /home/dashboard response (live or cached; DashboardApiHelper calls this on the main
     * thread before its caller's onResult): Hydra settings, ad ids and switches, headline, bandwidth
     * limits, premium state, servers of both types, products, manual gateways and Stripe config.
     * Also the ban, app update and custom ads, and new Hydra settings set the Hydra client up again.
     * Parts the response leaves out keep their stored values; success=false applies nothing.
     */
    public void applyDashboard(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // success=false or a missing success flag ends here before any state changes. A
            // success answer without a data object throws JSONException on the next line and also
            // changes nothing.
            if (!root.optBoolean("success", false))
                return;
            JSONObject data = root.getJSONObject("data");
            JSONObject settings = data.optJSONObject("settings");
            if (settings != null) {
                // Snapshot of the stored base URL and carrier id, joined by a space. It is taken
                // before the new settings are written, so the comparison below can tell whether
                // either value changed.
                String hydra = storage.getString("hydra_base_url", "") + " " + readHydraCarrierId();
                if (!settings.optString("apiKey", "").isEmpty())
                    setHydraCarrierId(settings.optString("apiKey"));
                if (!settings.optString("baseUrl", "").isEmpty())
                    setHydraBaseUrl(settings.optString("baseUrl"));
                if (!settings.optString("countryCodes", "").isEmpty())
                    setHydraCountryCodes(settings.optString("countryCodes"));
                // The Hydra client is set up from the stored settings, which a first run has only from this answer.
                HydraVpnManager hydraManager = HydraVpnManager.getInstance();
                // The manager is set up again when either value changed or it has not been
                // initialized. Clearing initialized first lets initVpnManager treat it as new. The
                // cast assumes the application is MainApplication.
                if (!hydra.equals(storage.getString("hydra_base_url", "") + " " + readHydraCarrierId()) || !hydraManager.initialized) {
                    hydraManager.initialized = false;
                    ((MainApplication) getApplication()).initVpnManager();
                }
            }
            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                // Inside the config block, absent keys are not kept: missing ad ids become "" and
                // the switches take the defaults shown. Whole blocks that are absent are skipped
                // instead.
                setBannerId(config.optString("banner_id", ""));
                setInterstitialId(config.optString("interstitial_id", ""));
                setRewardedId(config.optString("rewarded_id", ""));
                setAppOpenId(config.optString("app_open_id", ""));
                setBannerOn(config.optBoolean("is_banner_on", true));
                setInterstitialOn(config.optBoolean("is_interstitial_on", true));
                setRewardedOn(config.optBoolean("is_rewarded_on", true));
                setAppOpenOn(config.optBoolean("is_app_open_on", true));
                // The payment flags go to static fields rather than Storage, so they are lost on
                // restart until a live or cached dashboard answer is applied again.
                ConfigRazorPay.RAZOR_PAY_STATUS = config.optBoolean("razorpay_status", false);
                ConfigRazorPay.API_KEY = config.optString("razorpay_key", "");
                Constants.BKASH_STATUS = config.optBoolean("bkash_status", false);
                setHeadlineEnabled(config.optBoolean("headline_enabled", false));
                setHeadlineText(config.optString("headline_text", ""));
                setBandwidthSystemEnabled(config.optBoolean("bandwidth_system_enabled", true));
                // A missing limit arrives as 0, which adjustBandwidth ignores, so the stored limit
                // and balance stay as they are.
                adjustBandwidth(config.optInt("default_daily_bandwidth_mb", 0));
                // Uses the current value as the default, so a missing key keeps it.
                setRewardedAdBandwidth(config.optInt("rewarded_ad_bandwidth_mb", getRewardedAdBandwidth()));
                setRewardedAdsEnabled(config.optBoolean("is_rewarded_ads_enabled", false));
                // block_list is stored as the raw text of the value.
                if (config.has("block_list"))
                    storage.putString("block_list", config.optString("block_list"));
            }
            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                // Subscription fields are applied before the ban flags. A user block that omits
                // them resets premium to false and the times to "".
                applySubscription(user);
                setUserBanned(user.optBoolean("is_banned", false));
                setBannedReason(user.optString("banned_reason", ""));
            }
            JSONObject update = data.optJSONObject("app_update");
            if (update != null) {
                setUpdateTitle(update.optString("title", ""));
                setUpdateDescription(update.optString("description", ""));
                setUpdateNoButtonText(update.optString("no_button_text", ""));
                setUpdateYesButtonText(update.optString("yes_button_text", ""));
                setForceUpdate(update.optBoolean("is_force_update", false));
                setNewVersionCode(update.optInt("version_code", 0));
                setNewVersionName(update.optString("version_name", ""));
            }
            // Custom ads replace the plain list without persistence or notification. Parse
            // failures leave an empty or partial list.
            if (data.has("custom_ads"))
                customAdsInstances = parseCustomAdsList(data.optString("custom_ads"));
            if (data.has("v2ray_servers") || data.has("openvpn_servers")) {
                // V2RAY servers come first, then OPEN_VPN ones. Either key alone replaces the
                // whole stored list, and the missing array counts as empty.
                ArrayList<Server> servers = parseTypedServerList(data.optString("v2ray_servers", "[]"), false);
                servers.addAll(parseTypedServerList(data.optString("openvpn_servers", "[]"), true));
                setServerList(servers);
            }
            if (data.has("products"))
                setGoogleBillingList(parseGoogleBillingList(data.optString("products")));
            if (data.has("manual_gateways"))
                setManualGatewayList(parseManualGatewayList(data.optString("manual_gateways")));
            JSONObject stripe = data.optJSONObject("stripe");
            if (stripe != null) {
                // Defaults for the text fields come from a fresh StripeConfig's own fields, so
                // omitted keys keep those defaults rather than "".
                StripeConfig cfg = new StripeConfig();
                cfg.setEnabled(stripe.optBoolean("enabled", false));
                cfg.setPublishableKey(stripe.optString("publishable_key", ""));
                cfg.setDisplayName(stripe.optString("display_name", cfg.displayName));
                cfg.setDescription(stripe.optString("description", cfg.description));
                cfg.setMerchantName(stripe.optString("merchant_name", cfg.merchantName));
                cfg.setDefaultCountry(stripe.optString("default_country", cfg.defaultCountry));
                cfg.setDefaultCurrency(stripe.optString("default_currency", cfg.defaultCurrency));
                setStripeConfig(cfg);
            }
        } catch (JSONException e) {
            // A JSONException midway leaves the blocks already applied in place; nothing is rolled
            // back.
            e.getMessage();
        }
    }

    /** Premium state from the dashboard's "user" block or the data of a /billing/verify-subscription answer. */
    public void applySubscription(JSONObject user) {
        // Each missing key resets its field to false or "", so the answer must carry the full
        // state. setPremiumUser also marks premium as loaded.
        setPremiumUser(user.optBoolean("is_premium_user", false));
        setGoogleVerified(user.optBoolean("is_google_verified", false));
        setPremiumBuyTime(user.optString("premium_buy_time", ""));
        setPremiumEndTime(user.optString("premium_end_time", ""));
        setProductId(user.optString("product_id", ""));
        setPaymentMethod(user.optString("payment_method", ""));
    }

    // ── Cache management ─────────────────────────────────────────────────────

    /** Clear all stored preferences and dashboard cache entries. */
    public void clearAllCaches() {
        // Only persisted data is wiped. The LiveData fields keep their current values until
        // loadUserState runs again, and a failure in the first step skips the second.
        try {
            // 1. Wipe all stored preferences
            storage.clear();

            // 2. Clear the dashboard cache
            dashboardCache.clearAll();

        } catch (Exception e) {
            e.getMessage();
        }
    }

}
