/*
 * Wraps the Hydra VPN SDK in one shared manager. It sets up the SDK client, signs in anonymously,
 * loads locations and turns them into app Server entries, and starts and stops the tunnel.
 * initialize must run first: it records the Application, builds the client from settings stored in
 * MMKV or from built-in defaults, and sets the initialized flag that later calls check before
 * touching sdk. Server loading runs login, then fetchLocations, which caches the SDK locations in
 * the locations field, then buildServerList, which converts each one through getLocationName,
 * parseLocation and isCountryAllowed. The cached vpnState is written by refreshVpnState,
 * isConnectedSync and disconnect, and read by isConnected and isConnecting.
 */
package com.obdelix.lionvpn.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unified.vpn.sdk.AppPolicy;
import unified.vpn.sdk.AuthMethod;
import unified.vpn.sdk.AvailableLocations;
import unified.vpn.sdk.Callback;
import unified.vpn.sdk.ClientInfo;
import unified.vpn.sdk.CompletableCallback;
import unified.vpn.sdk.ConnectionType;
import unified.vpn.sdk.HydraTransportConfig;
import unified.vpn.sdk.Location;
import unified.vpn.sdk.SdkNotificationConfig;
import unified.vpn.sdk.SessionConfig;
import unified.vpn.sdk.TrafficListener;
import unified.vpn.sdk.TransportConfig;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.UnifiedSdkConfig;
import unified.vpn.sdk.User;
import unified.vpn.sdk.VpnException;
import unified.vpn.sdk.VpnState;
import unified.vpn.sdk.VpnStateListener;

public class HydraVpnManager {

    /**
     * Created lazily by getInstance; because the field is public, it can also be replaced or read
     * directly without the synchronized check.
     */
    public static HydraVpnManager instance;

    public interface HydraConnectionListener {
    }

    /**
     * Receives the raw SDK locations from fetchLocations, before any conversion into Server
     * objects.
     */
    public interface HydraServersCallback {
        void onServersLoaded(List<Location> locations);

        void onError(String error);
    }

    /**
     * Receives the converted Server list from loadServers; errors arrive as plain message strings,
     * including the "Login failed: " prefix when sign-in fails.
     */
    public interface HydraServerListCallback {
        void onServersLoaded(ArrayList<Server> servers);

        void onError(String error);
    }

    /**
     * Result of parseLocation: a country display name, a capitalized city that may be empty, and a
     * lower-case two-letter code that may be empty.
     */
    public static class ParsedLocation {
        public String country, city, countryCode;

        public ParsedLocation(String country, String city, String countryCode) {
            this.country = country;
            this.city = city;
            this.countryCode = countryCode;
        }
    }

    /**
     * Null until initialize or restoreSession succeeds; the same client is replaced when
     * restoreSession builds one from newer stored settings.
     */
    public UnifiedSdk sdk;
    private Context context;
    public Application application;
    public boolean initialized = false;
    /**
     * Stays null until the first successful fetchLocations; after that it is overwritten on each
     * fetch, and buildServerList reads it.
     */
    public List<Location> locations = null;
    public boolean serversLoaded = false;
    /**
     * A cached copy of the SDK state that is updated asynchronously, so it can lag behind the real
     * tunnel state until a callback arrives.
     */
    public VpnState vpnState = VpnState.IDLE;
    public Location selectedLocation = null;

    public static synchronized HydraVpnManager getInstance() {
        if (instance == null) instance = new HydraVpnManager();
        return instance;
    }

    // No connection listener is ever kept, so this is always null.
    public HydraConnectionListener getConnectionListener() {
        return null;
    }

    /**
     * Idempotent once it has succeeded. If any step throws before initialized is set, the flag
     * stays false and a later call retries the whole setup, while application and context keep the
     * values from the failed attempt.
     */
    public void initialize(Application application) {
        if (initialized) return;
        this.context = application.getApplicationContext();
        this.application = application;

        try {
            // The channel is created first because the SDK notification config below refers to the
            // same channel id, the package name.
            createNotificationChannel(application);

            String hydraBase = getBaseUrl();
            String carrierId = getCarrierId();

            ClientInfo clientInfo = ClientInfo.newBuilder()
                    .addUrl(hydraBase)
                    .carrierId(carrierId)
                    .build();

            List<TransportConfig> transports = new ArrayList<>();
            transports.add(HydraTransportConfig.create());
            // The Hydra transport is registered before getInstance so the client is built with it
            // available. The SDK keeps one client per name: new settings from the dashboard get their own.
            UnifiedSdk.update(transports, CompletableCallback.EMPTY);

            sdk = UnifiedSdk.getInstance(hydraBase + " " + carrierId, clientInfo, UnifiedSdkConfig.newBuilder().build());

            // The notification title comes from the language-wrapped context, so it follows the
            // app's chosen language rather than only the system one.
            Context localizedContext = LanguageHelper.wrapContext(application);

            SdkNotificationConfig notificationConfig = SdkNotificationConfig.newBuilder()
                    .title(localizedContext.getString(application.getApplicationInfo().labelRes))
                    .channelId(application.getPackageName())
                    .build();
            UnifiedSdk.update(notificationConfig);

            UnifiedSdk.setLoggingLevel(Log.VERBOSE);

            // The flag is set before refreshVpnState and login because both return at once while
            // it is still false.
            initialized = true;
            refreshVpnState();
            // Anonymous sign-in with no callback; a failure here is silent, and loadServers signs
            // in again before fetching locations.
            login(null);

        } catch (Exception e) {
            Log.e("HydraVpnManager", "Hydra SDK setup failed", e);
        }
    }

    /**
     * Signs in with the anonymous auth method. The completion may be null. Before initialization
     * it returns at once, and the completion is not called at all.
     */
    public void login(CompletableCallback completion) {
        if (!initialized || sdk == null) return;
        AuthMethod authMethod = AuthMethod.anonymous();
        sdk.getBackend().login(authMethod, new Callback<User>() {
            @Override
            public void success(User user) {
                if (completion != null) completion.complete();
            }

            @Override
            public void failure(VpnException e) {
                if (completion != null) completion.error(e);
            }
        });
    }

    /**
     * Asks the backend for locations on the HYDRA_TCP connection type. On success it caches the
     * list and sets serversLoaded before passing the same list to the callback; on failure the
     * cached list is left unchanged.
     */
    public void fetchLocations(HydraServersCallback callback) {
        if (!initialized || sdk == null) {
            if (callback != null) callback.onError("SDK not initialized");
            return;
        }
        sdk.getBackend()
                .locations(ConnectionType.HYDRA_TCP, new Callback<AvailableLocations>() {
                    @Override
                    public void success(AvailableLocations availableLocations) {
                        locations = availableLocations.getLocations();
                        serversLoaded = true;
                        if (callback != null) {
                            callback.onServersLoaded(locations);
                        }
                    }

                    @Override
                    public void failure(VpnException e) {
                        if (callback != null) callback.onError(e.getMessage());
                    }
                });
    }

    /**
     * Chains the steps in the order they depend on each other: sign in, fetch locations, then
     * convert them. A login failure stops the chain with a "Login failed: " message.
     */
    public void loadServers(HydraServerListCallback callback) {
        if (!initialized || sdk == null) {
            if (callback != null) callback.onError("Hydra SDK not initialized");
            return;
        }

        login(new CompletableCallback() {
            @Override
            public void complete() {
                fetchLocations(new HydraServersCallback() {
                    @Override
                    public void onServersLoaded(List<Location> locs) {
                        // Builds from the locations field just set by fetchLocations, not from the
                        // locs argument; both refer to the same list at this point.
                        ArrayList<Server> servers = buildServerList();
                        if (callback != null) {
                            callback.onServersLoaded(servers);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void error(VpnException e) {
                if (callback != null) {
                    callback.onError("Login failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns a new list each time; an empty result means no locations are cached yet or the
     * backend returned none. Null conversions are skipped, although toServer only returns null for
     * a null location.
     */
    public ArrayList<Server> buildServerList() {
        ArrayList<Server> servers = new ArrayList<>();

        if (locations == null || locations.isEmpty()) {
            return servers;
        }

        for (Location location : locations) {
            Server server = toServer(location);
            if (server != null) {
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * The raw location name goes through parseLocation. For "de-berlin" this gives id
     * "hydra_de-berlin", display name "Berlin" and code "de"; with no city part, the country name
     * is shown instead.
     */
    public Server toServer(Location location) {
        if (location == null) return null;
        String locName = getLocationName(location);

        ParsedLocation parsed = parseLocation(locName);

        String country = parsed.country;
        String city = parsed.city;
        String countryCode = parsed.countryCode;

        // Countries in the stored allow list are labelled "premium" and every other country
        // "free"; with an empty list, every server is "free".
        boolean isAllowed = isCountryAllowed(country, countryCode);
        String typeLabel = isAllowed ? "premium" : "free";
        String serverId = "hydra_" + locName;

        return new Server(serverId, city.isEmpty() ? country : city, locName, countryCode, "hydra", typeLabel, locName, country, "10", "50", "", "", city, country, ServerType.OPEN_VPN, "", "", true);
    }

    /**
     * Reads the comma-separated hydra_country_codes setting. An entry matches a server if it
     * equals the code or the country name, ignoring case. For a stored value "de, fr", a server
     * with code "de" matches on the first entry.
     */
    public final boolean isCountryAllowed(String country, String code) {
        String allowedRaw = getCountryCodes();
        // An empty or missing setting allows nothing, rather than everything.
        if (allowedRaw == null || allowedRaw.trim().isEmpty()) return false;

        String[] allowedList = allowedRaw.split(",");
        for (String item : allowedList) {
            String allowed = item.trim();
            if (allowed.isEmpty()) continue;

            if (code != null && allowed.equalsIgnoreCase(code)) return true;
            if (country != null && allowed.equalsIgnoreCase(country)) return true;

            // Two-letter entries are also compared by display name, so "GB" matches a country
            // parsed as "United Kingdom". The display name follows the device's default locale, so
            // this match can depend on the device language.
            if (allowed.length() == 2) {
                try {
                    String displayCountry = new Locale("", allowed.toUpperCase()).getDisplayCountry();
                    if (displayCountry != null && country != null) {
                        if (displayCountry.equalsIgnoreCase(country)) return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Prefers a non-empty hydra_base_url from MMKV. An empty value, a missing store or any
     * exception falls back to the built-in URL.
     */
    public final String getBaseUrl() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                String url = mmkv.decodeString("hydra_base_url", "");
                if (url != null && !url.isEmpty()) return url;

            }
        } catch (Exception e) {
        }
        return "https://vpn-backend.example";
    }

    /**
     * Same lookup pattern as getBaseUrl, using the hydra_carrier_id key and its own built-in
     * fallback.
     */
    public final String getCarrierId() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                String id = mmkv.decodeString("hydra_carrier_id", "");
                if (id != null && !id.isEmpty()) return id;

            }
        } catch (Exception e) {
        }
        return "YOUR_CARRIER_ID";
    }

    /**
     * Unlike the two getters above, this has no non-empty fallback: a missing setting yields an
     * empty string, which isCountryAllowed treats as allowing nothing.
     */
    public final String getCountryCodes() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null) {
                return mmkv.decodeString("hydra_country_codes", "");
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Splits names of the form country-city at the first dash. For "us-new-york" the first part
     * "US" is an ISO code, giving city "New York", code "us" and the locale's display name for the
     * country. Spelled-out multi-word country names are matched by prefix next, and any other name
     * falls through to a generic split.
     */
    public final ParsedLocation parseLocation(String name) {
        if (name == null || name.isEmpty()) return new ParsedLocation("", "", "");

        String[] parts = name.split("-", 2);
        String firstPart = parts[0] != null ? parts[0].trim() : "";
        String upperFirst = firstPart.toUpperCase(Locale.US);

        // Only a two-letter first part that is a real ISO code takes this branch, so "uk-london"
        // skips it, because UK is not in the ISO list, and reaches the generic path.
        if (upperFirst.length() == 2 && isIsoCountryCode(upperFirst)) {
            String city = parts.length > 1 ? capitalizeWords(parts[1].replace("-", " ")) : "";
            String country = new Locale("", upperFirst).getDisplayCountry();
            // If the locale has no display name for the code, the upper-case code itself stands in
            // as the country name.
            if (country == null || country.isEmpty() || country.equalsIgnoreCase(upperFirst)) {
                country = upperFirst;
            }
            String code = upperFirst.toLowerCase(Locale.US);
            return new ParsedLocation(country, city, code);
        }

        String upperName = name.toUpperCase(Locale.US);

        // Each fixed offset is the prefix length plus one, which skips the dash after the country:
        // "UNITED-KINGDOM" is 14 characters, so "united-kingdom-london" yields "london".
        if (upperName.startsWith("UNITED-KINGDOM")) {
            String city = name.length() > 15 ? name.substring(15) : "";
            return new ParsedLocation("United Kingdom", capitalizeWords(city.replace("-", " ")), "gb");
        }
        if (upperName.startsWith("UNITED-STATES") || upperName.startsWith("US-")) {
            String city = upperName.startsWith("UNITED-STATES") ? (name.length() > 14 ? name.substring(14) : "") : name.substring(name.indexOf('-') + 1);
            return new ParsedLocation("United States", capitalizeWords(city.replace("-", " ")), "us");
        }
        if (upperName.startsWith("NEW-ZEALAND")) {
            String city = name.length() > 12 ? name.substring(12) : "";
            return new ParsedLocation("New Zealand", capitalizeWords(city.replace("-", " ")), "nz");
        }
        if (upperName.startsWith("HONG-KONG")) {
            String city = name.length() > 10 ? name.substring(10) : "";
            return new ParsedLocation("Hong Kong", capitalizeWords(city.replace("-", " ")), "hk");
        }
        if (upperName.startsWith("SOUTH-AFRICA")) {
            String city = name.length() > 13 ? name.substring(13) : "";
            return new ParsedLocation("South Africa", capitalizeWords(city.replace("-", " ")), "za");
        }
        if (upperName.startsWith("SOUTH-KOREA")) {
            String city = name.length() > 12 ? name.substring(12) : "";
            return new ParsedLocation("South Korea", capitalizeWords(city.replace("-", " ")), "kr");
        }
        if (upperName.startsWith("SAUDI-ARABIA")) {
            String city = name.length() > 13 ? name.substring(13) : "";
            return new ParsedLocation("Saudi Arabia", capitalizeWords(city.replace("-", " ")), "sa");
        }
        if (upperName.startsWith("COSTA-RICA")) {
            String city = name.length() > 11 ? name.substring(11) : "";
            return new ParsedLocation("Costa Rica", capitalizeWords(city.replace("-", " ")), "cr");
        }

        // Generic path for "germany-berlin": country "Germany", city "Berlin", with the code
        // looked up by name in toCountryCode.
        String[] splitParts = name.split("-", 2);
        String rawCountry = splitParts[0];
        String rawCity = splitParts.length > 1 ? splitParts[1].replace("-", " ") : "";

        String country = capitalizeWords(rawCountry);
        String city = capitalizeWords(rawCity);
        String code = toCountryCode(rawCountry);

        return new ParsedLocation(country, city, code);
    }

    /**
     * Splits on single spaces, so runs of spaces collapse to one. Each word gets an upper-case
     * first letter and a lower-case rest, so "nEW yORK" becomes "New York". Null and empty input
     * come back unchanged.
     */
    public final String capitalizeWords(String s) {
        if (s == null || s.isEmpty()) return s;
        String[] words = s.split(" ");
        StringBuilder result = new StringBuilder();
        for (String w : words) {
            if (w.length() > 0) {
                result.append(w.substring(0, 1).toUpperCase());
                result.append(w.substring(1).toLowerCase());
                result.append(" ");
            }
        }
        return result.toString().trim();
    }

    /**
     * Resolves a code in this order: a valid two-letter ISO code, then a few fixed aliases, then a
     * search for a display name that equals the input ignoring case. As a last resort it returns
     * the first two letters of the input.
     */
    public final String toCountryCode(String rawCountry) {
        if (rawCountry == null || rawCountry.isEmpty()) return "";
        String upper = rawCountry.toUpperCase(Locale.US);

        if (upper.length() == 2 && isIsoCountryCode(upper)) return upper.toLowerCase(Locale.US);

        // "UNITED-KINGDOM" can only arrive here if a caller passes it directly, because
        // parseLocation handles that prefix before calling this method.
        if ("UK".equals(upper) || "UNITED-KINGDOM".equals(upper)) return "gb";
        if ("UAE".equals(upper)) return "ae";
        if ("TURKEY".equals(upper)) return "tr";

        // The name search uses the default locale's display names, so "germany" resolves to "de"
        // only when the device shows country names in English.
        try {
            String[] isoCodes = Locale.getISOCountries();
            for (String code : isoCodes) {
                Locale loc = new Locale("", code);
                String display = loc.getDisplayCountry();
                if (display != null && display.equalsIgnoreCase(rawCountry)) {
                    return code.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        // Fallback for names that nothing else matched: "atlantis" becomes "at", which can collide
        // with a real country code.
        return rawCountry.substring(0, Math.min(2, rawCountry.length())).toLowerCase(Locale.US);
    }

    /**
     * Linear scan of the ISO list with a case-sensitive compare, so callers upper-case the code
     * first, as parseLocation and toCountryCode do.
     */
    public final boolean isIsoCountryCode(String code) {
        if (code == null || code.length() != 2) return false;
        String[] iso = Locale.getISOCountries();
        for (String c : iso) if (c.equals(code)) return true;
        return false;
    }

    // Location accessors are looked up reflectively.
    public String getLocationName(Location location) {
        // Returns a placeholder for null, so toServer never works with a null name.
        if (location == null) return "Unknown";
        try {
            Object name = Location.class.getMethod("getName").invoke(location);
            if (name != null) return name.toString();
        } catch (Exception ignored) {
        }
        // If getName is missing, throws or returns null, the name falls back to describeLocation.
        return describeLocation(location);
    }

    /**
     * Tries getCountry, then getId, then toString, and returns the first non-null result; each
     * reflective failure simply moves on to the next source.
     */
    public final String describeLocation(Location location) {
        if (location == null) return null;
        try {
            Object country = Location.class.getMethod("getCountry").invoke(location);
            if (country != null) return country.toString();
        } catch (Exception e) {
        }
        try {
            Object id = Location.class.getMethod("getId").invoke(location);
            if (id != null) return id.toString();
        } catch (Exception e) {
        }
        return location.toString();
    }

    /**
     * Starts a Hydra session tagged with the reason "m_ui". Before initialization it returns at
     * once, and the completion is not called.
     */
    public void connect(String hydraLocation, List<String> excludedApps, CompletableCallback completion) {
        if (!initialized || sdk == null) return;

        SessionConfig.Builder sessionConfigBuilder = new SessionConfig.Builder().withReason("m_ui").withTransport("hydra");
        // A null or empty location leaves the session without a location.
        if (hydraLocation != null && !hydraLocation.isEmpty()) sessionConfigBuilder.withLocation(hydraLocation);

        if (excludedApps != null && !excludedApps.isEmpty()) {
            // A non-empty app list keeps those packages out of the tunnel. With no list, every app
            // is routed.
            sessionConfigBuilder.withPolicy(AppPolicy.newBuilder().policy(AppPolicy.POLICY_EXCEPT_APPS).appList(excludedApps).build());
        } else {
            sessionConfigBuilder.withPolicy(AppPolicy.forAll());
        }

        SessionConfig config = sessionConfigBuilder.build();

        // Both outcomes are passed straight through to the caller's completion. vpnState is not
        // changed here; it changes only through the state methods.
        sdk.getVpn().start(config, new CompletableCallback() {
            @Override
            public void complete() {
                if (completion != null) completion.complete();
            }

            @Override
            public void error(VpnException e) {
                if (completion != null) completion.error(e);
            }
        });
    }

    /**
     * Blocks the calling thread for up to 500 ms while waiting for the SDK's state callback. A
     * timeout, failure or interrupt returns false. On success it also refreshes the cached
     * vpnState.
     */
    public boolean isConnectedSync() {
        if (!initialized) return false;
        final boolean[] result = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            UnifiedSdk.getVpnState(new Callback<VpnState>() {
                @Override
                public void success(VpnState state) {
                    result[0] = state == VpnState.CONNECTED;
                    vpnState = state;
                    latch.countDown();
                }

                @Override
                public void failure(VpnException e) {
                    latch.countDown();
                }
            });
            // The result of await is ignored, so a late success after the timeout still updates
            // vpnState but no longer affects the return value.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        return result[0];
    }

    /**
     * Resets the cached state to IDLE whatever the stop result. The completion gets the SDK error
     * when the stop fails.
     */
    public void disconnect(CompletableCallback completion) {
        // Without an SDK there is nothing to stop, so the call is treated as an immediate success.
        if (!initialized || sdk == null) {
            vpnState = VpnState.IDLE;
            if (completion != null) completion.complete();
            return;
        }

        sdk.getVpn().stop("m_ui", new CompletableCallback() {
            @Override
            public void complete() {
                vpnState = VpnState.IDLE;
                // selectedLocation is cleared only after a successful stop; on error it keeps its
                // value.
                selectedLocation = null;
                if (completion != null) completion.complete();
            }

            @Override
            public void error(VpnException e) {
                vpnState = VpnState.IDLE;
                if (completion != null) completion.error(e);
            }
        });
    }

    public void addVpnStateListener(VpnStateListener listener) {
        UnifiedSdk.addVpnStateListener(listener);
    }

    public void removeVpnStateListener(VpnStateListener listener) {
        UnifiedSdk.removeVpnStateListener(listener);
    }

    public void addTrafficListener(TrafficListener listener) {
        UnifiedSdk.addTrafficListener(listener);
    }

    public void removeTrafficListener(TrafficListener listener) {
        UnifiedSdk.removeTrafficListener(listener);
    }

    /**
     * Reads only the cached vpnState, so right after a state change it may still report the old
     * value until the state methods update it.
     */
    public boolean isConnected() {
        return vpnState == VpnState.CONNECTED;
    }

    /**
     * Counts the credential, permission and tunnel phases of connecting as one state.
     */
    public boolean isConnecting() {
        return vpnState == VpnState.CONNECTING_VPN || vpnState == VpnState.CONNECTING_CREDENTIALS || vpnState == VpnState.CONNECTING_PERMISSIONS;
    }

    /**
     * Asynchronous: vpnState has not changed yet when this returns, and a failed query leaves it
     * as it was.
     */
    public void refreshVpnState() {
        if (!initialized) return;
        UnifiedSdk.getVpnState(new Callback<VpnState>() {
            @Override
            public void success(VpnState state) {
                vpnState = state;
            }

            @Override
            public void failure(VpnException e) {
            }
        });
    }

    /**
     * NotificationChannel needs API 26 or later. The channel id is the package name, which matches
     * the channelId passed to the SDK notification config. Creating a channel that already exists
     * is harmless on Android, so repeated calls are fine.
     */
    public final void createNotificationChannel(Application application) {
        String appName = application.getString(application.getApplicationInfo().labelRes);
        NotificationChannel channel = new NotificationChannel(application.getPackageName(), appName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("VPN Service Notification");
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
    }

    /**
     * Uses the connected_to string formatted with the location when one is given, and the app
     * label otherwise. Errors are dropped, and the current notification stays as it was.
     */
    public void updateNotification(String serverLocation) {
        if (!initialized || application == null) return;
        try {
            Context localizedContext = LanguageHelper.wrapContext(application);
            String title = (serverLocation != null && !serverLocation.isEmpty()) ? localizedContext.getString(R.string.connected_to, serverLocation) : localizedContext.getString(application.getApplicationInfo().labelRes);

            SdkNotificationConfig notificationConfig = SdkNotificationConfig.newBuilder()
                    .title(title)
                    .channelId(application.getPackageName())
                    .build();
            UnifiedSdk.update(notificationConfig);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the SDK client from the current stored URL and carrier id, then signs in again. It
     * needs application to have been set by an earlier initialize call. It does not recreate the
     * notification channel or the notification config.
     */
    public void restoreSession(Context ctx) {
        if (application == null) return;
        try {
            String hydraBase = getBaseUrl();
            String carrierId = getCarrierId();

            ClientInfo clientInfo = ClientInfo.newBuilder()
                    .addUrl(hydraBase)
                    .carrierId(carrierId)
                    .build();

            List<TransportConfig> transports = new ArrayList<>();
            transports.add(HydraTransportConfig.create());
            UnifiedSdk.update(transports, CompletableCallback.EMPTY);

            // If the stored settings are unchanged, the same client name is used as in initialize;
            // new settings produce a new name and so a separate client.
            sdk = UnifiedSdk.getInstance(hydraBase + " " + carrierId, clientInfo, UnifiedSdkConfig.newBuilder().build());
            initialized = true;
            login(null);
        } catch (Exception e) {
        }
    }

}
