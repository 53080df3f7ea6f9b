package com.obdelix.lionvpn.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.cache.DashboardCache;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.Bridge;
import com.obdelix.lionvpn.utils.JWTUtil;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.net.URLEncoder;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/*
 * DashboardApiHelper – Hybrid caching loader
 * ─────────────────────────────────────────────
 * Strategy:
 *   1. Try API with a hard timeout (REQUEST_TIMEOUT_MS)
 *   2. API success → save to cache → return live data  (isFromCache = false)
 *   3. API fails/times out AND cache available → return cached data (isFromCache = true)
 *   4. API fails AND no cache → return error
 *
 * All network work runs on a background thread.
 * The callback is always posted to the main thread.
 */
public class DashboardApiHelper {

    // ── Timeouts ──────────────────────────────────────────────────────────────
    /** Hard limit for the API call. If the server doesn't respond within this
     *  window the helper falls back to the cached copy. */
    private static final long REQUEST_TIMEOUT_MS = 4_000L;   // 4 seconds

    // ── Callback interface ────────────────────────────────────────────────────
    public interface DashboardCallback {
        /**
         * @param data        raw JSON string (live or cached)
         * @param isFromCache true when the data came from the local cache
         */
        void onResult(String data, boolean isFromCache);

        /** Called when no live or cached data can be delivered. */
        void onError(String error);
    }

    // ── Fields ────────────────────────────────────────────────────────────────
    private final Context          context;
    public final DashboardCache    cache;
    public final OkHttpClient      httpClient;

    // ── Constructor ───────────────────────────────────────────────────────────
    public DashboardApiHelper(Context context) {
        this.context = context;
        this.cache   = new DashboardCache(context);
        // Every call through this client passes the decryption interceptor. Redirects are not
        // followed, so a 3xx reaches callers as a normal response. The 15 s and 20 s OkHttp
        // timeouts are longer than loadDashboard's 4 s wait, which the latch enforces separately.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followSslRedirects(true)
                .followRedirects(false)
                .addInterceptor(new DecryptionInterceptor())
                .build();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Main entry point.
     *
     * Always delivers a result on the main thread through {@code callback}.
     */
    public void loadDashboard(GlobalViewModel globalViewModel, DashboardCallback caller) {
        // Every response delivered, live or cached, reaches the view model before the caller, and
        // the ads are loaded again with its ad ids and switches.
        DashboardCallback callback = new DashboardCallback() {
            @Override
            public void onResult(String data, boolean isFromCache) {
                globalViewModel.applyDashboard(data);
                AdManager adManager = ((MainApplication) context.getApplicationContext()).getAdManager();
                if (adManager != null) adManager.refreshAllAds();
                caller.onResult(data, isFromCache);
            }

            @Override
            public void onError(String error) {
                caller.onError(error);
            }
        };

        // ── Step 1: kick off the real network call in a background thread ──
        final AtomicReference<String>  resultRef = new AtomicReference<>(null);
        final AtomicReference<Exception> errorRef = new AtomicReference<>(null);
        final AtomicBoolean            apiFinished   = new AtomicBoolean(false);
        // runDashboardRequest counts this latch down exactly once, in its finally block. await
        // therefore returns true after either success or failure, and false only on timeout.
        final CountDownLatch           latch         = new CountDownLatch(1);

        // A new thread is started for every call. The calling thread then blocks for up to 4 s, or
        // up to 14 s when there is no cache, so calling this on the main thread stalls the UI for
        // that long.
        Thread networkThread = new Thread(() ->
                runDashboardRequest(globalViewModel, resultRef, errorRef, apiFinished, latch));
        networkThread.start();

        // ── Step 2: wait up to REQUEST_TIMEOUT_MS for API to respond ──────
        boolean apiResponded = false;
        try {
            // An interrupt leaves apiResponded false, so that case takes the same path as a
            // timeout.
            apiResponded = latch.await(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // runDashboardRequest sets exactly one of result and error, so these two branches never
        // both apply.
        if (apiResponded && resultRef.get() != null) {
            // ── API success → save cache, deliver live data ────────────────
            String liveJson = resultRef.get();
            // The cache is written on the calling thread before the callback is posted.
            cache.saveData(liveJson);
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onResult(liveJson, false)
            );

        } else if (apiResponded && errorRef.get() != null) {
            // ── API failed → try cache ─────────────────────────────────────
            errorRef.get().getMessage();
            fallbackToCache(callback);

        } else {
            // ── Timeout → deliver cache immediately, let API refresh later ─
            String cachedJson = cache.getCachedData();
            if (cachedJson != null) {
                cache.getCacheAgeSeconds();
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onResult(cachedJson, true)
                );
                // Let network thread finish in background and refresh cache silently
                scheduleCacheRefresh(networkThread, resultRef, apiFinished, cache);
            } else {
                // No cache at all → wait for API (best effort)
                try {
                    // This wait is on top of the 4 s already spent, so an uncached load can block
                    // for up to 14 s in total.
                    if (latch.await(10, TimeUnit.SECONDS)) {
                        if (resultRef.get() != null) {
                            cache.saveData(resultRef.get());
                            new Handler(Looper.getMainLooper()).post(() ->
                                    callback.onResult(resultRef.get(), false)
                            );
                        } else {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    callback.onError("API request failed: " +
                                            (errorRef.get() != null ? errorRef.get().getMessage() : "Unknown error"))
                            );
                        }
                    } else {
                        // The network thread is not cancelled here. If it finishes later, its
                        // result is dropped and not saved to the cache.
                        new Handler(Looper.getMainLooper()).post(() ->
                                callback.onError("API request timeout exceeded")
                        );
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    new Handler(Looper.getMainLooper()).post(() ->
                            callback.onError("Request interrupted")
                    );
                }
            }
        }
    }

    // ── Network thread body ───────────────────────────────────────────────────
    public final void runDashboardRequest(GlobalViewModel globalViewModel,
                                          AtomicReference<String> resultRef,
                                          AtomicReference<Exception> errorRef,
                                          AtomicBoolean apiFinished,
                                          CountDownLatch latch) {
        // A null or empty body is recorded as an error, not a result. The finally block releases
        // the latch on every outcome, so a failed request is seen as a response rather than a
        // timeout.
        try {
            String json = requestDashboard(globalViewModel);
            if (json != null && !json.isEmpty()) {
                resultRef.set(json);
            } else {
                errorRef.set(new Exception("Empty response from API"));
            }
        } catch (Exception e) {
            errorRef.set(e);
            e.getMessage();
        } finally {
            // apiFinished is set before the countdown, so any thread that sees the latch open also
            // sees apiFinished as true.
            apiFinished.set(true);
            latch.countDown();
        }
    }

    // ── Silent cache refresh (keeps running after timeout) ────────────────────
    /**
     * After serving cached data, wait for the background network thread to
     * finish (up to 30 s) and silently update the cache with fresh data.
     * The caller is NOT notified.
     */
    public final void scheduleCacheRefresh(
            Thread networkThread,
            AtomicReference<String> resultRef,
            AtomicBoolean apiFinished,
            DashboardCache cache) {

        // The 30 s join starts after the 4 s wait, so a result arriving up to about 34 s after the
        // request began still reaches the cache. If join times out, apiFinished is still false and
        // nothing is saved.
        new Thread(() -> {
            try {
                networkThread.join(30_000);   // wait up to 30 s
                if (apiFinished.get() && resultRef.get() != null) {
                    cache.saveData(resultRef.get());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "DashboardCacheRefresh").start();
    }

    // ── Cache fallback ────────────────────────────────────────────────────────
    public final void fallbackToCache(DashboardCallback callback) {
        // Cached data is delivered with isFromCache true. With no cache, onError is posted
        // instead.
        String cachedJson = cache.getCachedData();
        if (cachedJson != null) {
            cache.getCacheAgeSeconds();
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onResult(cachedJson, true)
            );
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onError("API request failed and no cached data available")
            );
        }
    }

    // ── Raw HTTP call (runs on background thread) ─────────────────────────────
    public final String requestDashboard(GlobalViewModel globalViewModel) throws Exception {
        // Any view-model value that is still null makes requireNonNull throw here.
        // runDashboardRequest records that exception as the request error.
        Bridge bridge = new Bridge();
        JWTUtil jwtUtil = new JWTUtil();
        String jwtToken = jwtUtil.createToken(globalViewModel.buildDeviceInfo(), 5 * 60);
        String deviceId = Objects.requireNonNull(globalViewModel.observeDeviceId().getValue());
        String city     = Objects.requireNonNull(globalViewModel.observeUserCity().getValue());
        String country  = Objects.requireNonNull(globalViewModel.observeUserCountry().getValue());
        String ip       = Objects.requireNonNull(globalViewModel.observeUserIp().getValue());
        String fcm      = Objects.requireNonNull(globalViewModel.observeUserFcm().getValue());

        String url = bridge.getAPIBaseURL() + "/home/dashboard";

        // OkHttp rejects non-ASCII header values, so real names are URL-encoded, e.g. "São Paulo"
        // becomes "S%C3%A3o+Paulo". Blank, "Unknown" and "virtual" (case-insensitive, after
        // trimming) send no city header at all.
        String encodedCity = (!city.trim().isEmpty()
                && !"Unknown".equalsIgnoreCase(city.trim())
                && !"virtual".equalsIgnoreCase(city.trim()))
                ? encodeValue(city.trim()) : "";

        String encodedCountry = (!country.trim().isEmpty()
                && !"Unknown".equalsIgnoreCase(country.trim())
                && !"virtual".equalsIgnoreCase(country.trim()))
                ? encodeValue(country.trim()) : "";

        // The IP is trimmed but not encoded. "Not Available" and "virtual" omit the header.
        String encodedIp = (!ip.trim().isEmpty()
                && !"Not Available".equalsIgnoreCase(ip.trim())
                && !"virtual".equalsIgnoreCase(ip.trim()))
                ? ip.trim() : "";

        // context.getString needs labelRes to point to a string resource. An app whose label is
        // not a resource has labelRes 0, and getString throws.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + jwtToken)
                .header("device-id", deviceId)
                .header("installation-source", globalViewModel.getInstallerSource())
                .header("app-name", context.getString(context.getApplicationInfo().labelRes))
                .header("package-name", context.getPackageName())
                .header("app-version-code", globalViewModel.getVersionCode())
                .header("is-rooted", String.valueOf(bridge.isDeviceRooted()))
                .header("fcm", fcm);

        if (!encodedCity.isEmpty())    builder.header("city", encodedCity);
        if (!encodedCountry.isEmpty()) builder.header("country", encodedCountry);
        if (!encodedIp.isEmpty())      builder.header("ip", encodedIp);

        Request request = builder.build();

        // A non-2xx status throws and is recorded as the request error. Any non-empty body of a
        // successful response becomes the dashboard result and is cached by loadDashboard.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new Exception("Dashboard request failed: " + response.code());
            if (response.body() == null) throw new Exception("Response body is null");
            return response.body().string();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    public final String encodeValue(String value) {
        // Null and empty input both return "". If encoding throws, non-ASCII characters are
        // removed instead, e.g. "São" becomes "So".
        if (value == null || value.isEmpty()) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value.replaceAll("[^\\x00-\\x7F]", "");
        }
    }

    // ── Helper methods for different API endpoints ────────────────────────────

    /**
     * Update profile endpoint
     */
    public void updateProfileAsync(GlobalViewModel globalViewModel,
                                   String name,
                                   String email,
                                   ProfileCallback callback) {
        // Runs on a new plain thread, and the callback is always posted to the main thread.
        new Thread(() -> {
            updateProfile(globalViewModel, name, email, callback);
        }).start();
    }

    /**
     * Any exception, including a missing device id, is reported through onError with its message,
     * which may be null.
     */
    public final void updateProfile(GlobalViewModel globalViewModel,
                                    String name,
                                    String email,
                                    ProfileCallback callback) {
        try {
            Bridge bridge = new Bridge();
            JWTUtil jwtUtil = new JWTUtil();
            String jwtToken = jwtUtil.createToken(globalViewModel.buildDeviceInfo(), 5 * 60);
            String deviceId = Objects.requireNonNull(globalViewModel.observeDeviceId().getValue());

            String url = bridge.getAPIBaseURL() + "/profile/update";

            // Create JSON body
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("name", name);
            jsonBody.put("email", email);

            // Create request body
            RequestBody body = RequestBody.create(
                    jsonBody.toString(),
                    MediaType.parse("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + jwtToken)
                    .header("device-id", deviceId)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();

                    new Handler(Looper.getMainLooper()).post(() ->
                            callback.onSuccess(jsonData)
                    );
                } else {
                    if (response.body() != null) {
                        // The body is read and then discarded; only the status code reaches the
                        // callback.
                        response.body().string();
                    }

                    new Handler(Looper.getMainLooper()).post(() ->
                            callback.onError("Profile update failed: " + response.code())
                    );
                }
            }
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onError(e.getMessage())
            );
        }
    }

    /**
     * Verify subscription endpoint
     */
    public void verifySubscriptionAsync(GlobalViewModel globalViewModel, SubscriptionCallback callback) {
        new Thread(() -> {
            verifySubscription(globalViewModel, callback);
        }).start();
    }

    public final void verifySubscription(GlobalViewModel globalViewModel, SubscriptionCallback callback) {
        try {
            Bridge bridge = new Bridge();
            JWTUtil jwtUtil = new JWTUtil();
            String jwtToken = jwtUtil.createToken(globalViewModel.buildDeviceInfo(), 5 * 60);
            String deviceId = Objects.requireNonNull(globalViewModel.observeDeviceId().getValue());

            String url = bridge.getAPIBaseURL() + "/billing/verify-subscription";

            // Create empty POST body
            RequestBody emptyBody = RequestBody.create(new byte[0]);

            Request request = new Request.Builder()
                    .url(url)
                    .post(emptyBody)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + jwtToken)
                    .header("device-id", deviceId)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();

                    new Handler(Looper.getMainLooper()).post(() ->
                            callback.onSuccess(jsonData)
                    );
                } else {
                    new Handler(Looper.getMainLooper()).post(() ->
                            callback.onError("Verification failed: " + response.code())
                    );
                }
            }
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onError(e.getMessage())
            );
        }
    }

    // ── Utility method to check if cache is available ─────────────────────────
    public boolean isCacheAvailable() {
        // Reports validity as DashboardCache defines it. loadDashboard does not use this check; it
        // calls getCachedData directly.
        return cache.isCacheValid();
    }

    /**
     * Callback interface for profile update operations
     */
    public interface ProfileCallback {
        void onSuccess(String jsonData);
        void onError(String errorMessage);
    }

    /**
     * Callback interface for subscription verification
     */
    public interface SubscriptionCallback {
        void onSuccess(String jsonData);
        void onError(String errorMessage);
    }
}
