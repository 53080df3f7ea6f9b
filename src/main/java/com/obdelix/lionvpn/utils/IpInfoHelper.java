/*
 * Fetches public IP details asynchronously. The URL is resolved on each call, the request is
 * queued on the given OkHttp client, and the JSON reply is copied into an IpInfo whose absent
 * fields become empty strings. Each outcome, including a malformed URL, reaches the caller through
 * the callback.
 */
package com.obdelix.lionvpn.utils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks up the public IP and its location. The service URL is a setting: env LIONVPN_IPINFO_URL,
 * else system property lionvpn.ipinfo.url, else "/ipinfo" under the backend base URL. Callbacks
 * arrive on the HTTP client's thread.
 */
public class IpInfoHelper {

    public interface IpInfoCallback {
        void onSuccess(IpInfo info);

        void onFailure(String message);
    }

    public static class IpInfo {
        /**
         * All values stay strings, including latitude and longitude, which optString converts from
         * JSON numbers.
         */
        public String ip, city, region, country, countryCode, isp, latitude, longitude;
    }

    private final OkHttpClient client;

    public IpInfoHelper(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Resolved on each fetch, so a changed property takes effect on the next lookup; an empty
     * value falls through to the next source.
     */
    private static String serviceUrl() {
        String env = System.getenv("LIONVPN_IPINFO_URL");
        if (env != null && !env.isEmpty()) return env;
        String prop = System.getProperty("lionvpn.ipinfo.url");
        return prop != null && !prop.isEmpty() ? prop : new Bridge().getAPIBaseURL() + "/ipinfo";
    }

    public void fetchIpInfo(IpInfoCallback callback) {
        Request request;
        try {
            // A malformed URL makes the builder throw. That failure is reported synchronously on
            // the caller's thread, before any request is queued.
            request = new Request.Builder().url(serviceUrl()).header("Accept", "application/json").build();
        } catch (RuntimeException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The try-with-resources closes the response on every path, including the early
                // failure return.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        // A non-2xx status such as 503 yields "IP lookup failed: 503".
                        callback.onFailure("IP lookup failed: " + r.code());
                        return;
                    }
                    JSONObject o = new JSONObject(r.body().string());
                    IpInfo info = new IpInfo();
                    info.ip = o.optString("ip", "");
                    info.city = o.optString("city", "");
                    info.region = o.optString("region", "");
                    info.country = o.optString("country", "");
                    info.countryCode = o.optString("countryCode", "");
                    info.isp = o.optString("isp", "");
                    info.latitude = o.optString("latitude", "");
                    info.longitude = o.optString("longitude", "");
                    callback.onSuccess(info);
                } catch (Exception e) {
                    // Invalid JSON ends up here, and the message passed on may be null.
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
