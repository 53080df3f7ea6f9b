package com.obdelix.lionvpn.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.obdelix.lionvpn.data.cache.AppCache
import com.obdelix.lionvpn.data.preferences.AppPreferences
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import com.obdelix.lionvpn.data.ServerConfig
import com.obdelix.lionvpn.data.api.ApiClient
import com.obdelix.lionvpn.data.api.ServerConfigBundle
import com.obdelix.lionvpn.data.model.DeviceIdentity
import com.obdelix.lionvpn.data.model.ServerAppRules
import com.obdelix.lionvpn.data.model.VpnServer as Server

/**
 * Listens to default-network changes and triggers an auto-connect to
 * a server from the cache when:
 *
 *   - auto-connect is enabled for this network type (mobile / wifi);
 *   - no VPN service is currently running and the WireGuard tunnel is
 *     not up;
 *   - the user has not disconnected this session and the disconnect
 *     cool-down has passed;
 *   - the user has granted VPN permission ([ServiceManager.prepareVpn]
 *     returns null);
 *   - a debounce interval has passed since the last auto-connect
 *     (avoids flapping when the OS toggles between cellular and WiFi
 *     a few times in a row).
 *
 * If no server is cached we silently skip.
 */
class AutoConnectManager(
    private val app: Application,
    private val scope: CoroutineScope,
) {

    private val cm by lazy { app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val appPrefs by lazy { AppPreferences.get(app) }

    // Last observed network signature (transports + capabilities). When
    // [onCapabilitiesChanged] fires but the signature is identical, we
    // skip the entire pipeline — wifi signal flapping won't churn
    // server lookups.
    @Volatile private var lastNetworkSignature: String? = null

    /**
     * Stamped by [disconnectReceiver] when a VPN_STATE broadcast reports
     * that the VPN stopped. [handleNetworkChange] skips auto-connect
     * until [USER_DISCONNECT_COOLDOWN_MS] has elapsed, so the user gets
     * the disconnect they asked for.
     *
     * In-memory only — if the app is killed by the OS the cool-down
     * resets.
     */
    @Volatile private var lastDisconnectMs: Long = 0L

    // Time of the last auto-connect attempt, for the debounce.
    @Volatile private var lastAutoConnectMs: Long = 0L

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // When our own tunnel becomes the default network it reports TRANSPORT_VPN. Returning
            // here keeps the tunnel from re-triggering auto-connect and leaves the last physical
            // signature in place.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            val sig = networkSignature(capabilities)
            if (sig == lastNetworkSignature) return
            lastNetworkSignature = sig
            // The signature is stored before the pipeline runs, so if the pipeline bails
            // (cool-down, debounce, permission), the same network is not re-evaluated until its
            // signature changes or onLost clears it.
            scope.launch { handleNetworkChange(capabilities) }
        }

        override fun onLost(network: Network) {
            // Clearing the signature means a network that returns with an identical signature
            // still runs the pipeline again.
            lastNetworkSignature = null
        }
    }

    private suspend fun handleNetworkChange(capabilities: NetworkCapabilities) {
        if (ServiceManager.isVpnServiceRunning(app)) return

        // Don't fight a user-initiated disconnect.
        val wgState = WireGuardManager.state.value
        if (wgState == Tunnel.State.UP) {
            // The WireGuard tunnel is already up; skip outright.
            return
        }
        if (UserDisconnectTracker.isUserDisconnected()) {
            Log.i(TAG, "Skipping auto-connect — user has disconnected this session")
            return
        }
        val now = System.currentTimeMillis()
        // lastDisconnectMs starts at 0, so before any disconnect this check always passes. With a
        // stop stamped at t, a change at t+20 s is skipped and one at t+31 s proceeds.
        if (now - lastDisconnectMs < USER_DISCONNECT_COOLDOWN_MS) {
            Log.i(TAG, "Skipping auto-connect — disconnect cool-down")
            return
        }

        if (now - lastAutoConnectMs < AUTO_CONNECT_DEBOUNCE_MS) return

        // This suspends until the preferences emit their first value.
        val settings = appPrefs.settings.first()
        val onMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val onWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // An ethernet-only network matches neither flag, so it never auto-connects. A network
        // carrying both transports is allowed if either setting is on.
        val allowed = (onMobile && settings.autoConnectOnMobileData) ||
                (onWifi && settings.autoConnectOnWifi)
        if (!allowed) return

        // prepareVpn() returns an Intent when the system still needs the
        // user's VPN consent; bail early.
        if (ServiceManager.prepareVpn(app) != null) {
            Log.i(TAG, "Skipping auto-connect — VPN permission not yet granted")
            return
        }

        // Stamp the debounce timestamp BEFORE we kick off the attempt
        // so that even if the first attempt is still negotiating, a
        // second network-change callback within the debounce window
        // can't trigger a parallel auto-connect that races it.
        synchronized(this) {
            if (now - lastAutoConnectMs < AUTO_CONNECT_DEBOUNCE_MS) return
            lastAutoConnectMs = now
        }

        // Up to [MAX_AUTO_CONNECT_ATTEMPTS] connect attempts. When a
        // candidate fails we add it to a per-handler exclusion set and
        // re-pick.
        val localFailed = mutableSetOf<Long>()
        var attempt = 0
        var candidate = AutoConnectPicker.pick(app, excludedIds = localFailed, checkRememberSetting = true)
        while (candidate != null && attempt < MAX_AUTO_CONNECT_ATTEMPTS) {
            // The id is excluded before launching, so a candidate that fails or is refused is
            // never picked twice in one pass.
            localFailed += candidate.id
            Log.i(
                TAG,
                "Auto-connecting to ${candidate.name}/${candidate.ping} " +
                    "(wifi=$onWifi, cellular=$onMobile, attempt=${attempt + 1})",
            )
            val ok = launchServer(candidate)
            if (ok) return
            attempt++
            if (attempt >= MAX_AUTO_CONNECT_ATTEMPTS) {
                Log.w(TAG, "Auto-connect: all $MAX_AUTO_CONNECT_ATTEMPTS attempts failed")
                return
            }
            // Re-pick, excluding the candidates that already failed.
            candidate = AutoConnectPicker.pick(
                app,
                excludedIds = localFailed,
                checkRememberSetting = true,
            )
        }
        // attempt stays 0 only when the very first pick returned null.
        if (attempt == 0) {
            // pick() returned null on the very first call.
            Log.i(TAG, "Skipping auto-connect — no server cached yet")
        } else {
            // Only reached when a re-pick returned null after one or two failed attempts.
            Log.w(TAG, "Auto-connect: exhausted candidates after $attempt attempt(s)")
        }
    }

    /**
     * Ensure [server] carries protocol-specific config before dialing.
     *
     * - WireGuard servers are returned as-is.
     * - V2Ray servers without a usable config are hydrated over the
     *   network; on network failure we fall back to the [AppCache]
     *   bundle.
     */
    private suspend fun hydrateConfigIfMissing(server: Server): Server? {
        if (server.protocol == "wireguard") return server
        // Only a v2ray server with no config carrying a link or inline config needs hydrating. Any
        // other protocol is returned unchanged and rejected later in launchServer.
        val needsConfig = server.protocol == "v2ray" &&
            server.configs.none { !it.link.isNullOrBlank() || !it.config.isNullOrBlank() }
        if (!needsConfig) return server

        // Network first — when the user is offline (the very case
        // that prompted auto-connect), the call will throw and we
        // fall through to the on-disk cache.
        val fetched: ServerConfigBundle? = runCatching {
            // A timeout is caught by runCatching like any other failure, so a slow network falls
            // through to the cached bundle.
            withTimeout(15_000L) {
                ApiClient.api.getServerConfig(server.id)
            }
        }.getOrNull()

        val bundle: ServerConfigBundle
        if (fetched != null) {
            bundle = fetched
            // Persist the fresh bundle to the cache for the next attempt;
            // the offline-fallback path doesn't write a cached bundle
            // back to itself.
            runCatching { AppCache.get(app).saveServerConfig(server.id, bundle) }
            // Server-pushed DNS is written on both the fresh and the cached path, so the tunnel
            // uses the bundle's DNS either way.
            runCatching { AppPreferences.get(app).setServerPushedDns(bundle.dns, bundle.dnsForced) }
        } else {
            bundle = runCatching {
                AppCache.get(app).loadServerConfig(server.id)
            }.getOrNull() ?: run {
                Log.w(TAG, "Auto-connect: config fetch failed for server ${server.id} (no network + no cache)")
                return null
            }
            runCatching { AppPreferences.get(app).setServerPushedDns(bundle.dns, bundle.dnsForced) }
        }

        // Each bundle field overrides the server's only when it is non-null. An empty bundle
        // config list keeps the server's own configs.
        val newHost = bundle.host ?: server.host
        val newLink = bundle.link ?: server.link
        val newPublicKey = bundle.publicKey ?: server.publicKey
        val newEndpoint = bundle.endpoint ?: server.endpoint
        val newConfigs = bundle.configs
            .takeIf { it.isNotEmpty() }
            ?: server.configs
        val populated = server.copy(
            host = newHost,
            link = newLink,
            publicKey = newPublicKey,
            endpoint = newEndpoint,
            configs = newConfigs,
        )
        // Execution gets here only for v2ray servers, so this test reduces to whether any config
        // is dialable.
        val hasUsable = populated.protocol == "v2ray" &&
            populated.configs.any { !it.link.isNullOrBlank() || !it.config.isNullOrBlank() }
        if (!hasUsable) {
            Log.w(TAG, "Auto-connect: server ${server.id} returned empty config bundle")
            return null
        }
        return populated
    }

    /**
     * Direct-start the V2Ray or WireGuard foreground service for
     * [server].
     */
    private suspend fun launchServer(server: Server): Boolean {
        // Per-server package lock: if the cached server record declares
        // a package that the user doesn't have installed, refuse to
        // launch.
        ServerAppRules.missingLockedPackage(app, server)?.let { missing ->
            Log.w(
                TAG,
                "launchServer refused: server=${server.id} is locked to " +
                    "'$missing' which is not installed",
            )
            // Returning false counts as a failed attempt, and the caller moves on to another
            // candidate.
            return false
        }
        val populated = hydrateConfigIfMissing(server) ?: return false
        return when (populated.protocol) {
            "v2ray" -> launchV2Ray(populated)
            "wireguard" -> launchWireGuard(populated)
            else -> {
                Log.w(TAG, "Auto-connect: unknown protocol '${populated.protocol}'")
                false
            }
        }
    }

    private suspend fun launchV2Ray(server: Server): Boolean {
        val active = V2RayConfigPicker.pickActive(server.configs)
        if (active == null) {
            Log.w(TAG, "Auto-connect V2Ray: no active configs")
            return false
        }
        // Fall back to the server-level link when the config carries
        // none. If both are missing we have nothing to dial.
        val link = V2RayConfigPicker.pickLink(active)
            ?: server.link?.takeIf { it.isNotBlank() }
        if (link == null) {
            Log.w(TAG, "Auto-connect V2Ray: no dialable link in config")
            return false
        }
        val serverConfig = V2RayConfigParser.INSTANCE.parseShareLink(link) as? ServerConfig
            ?: run {
                Log.w(TAG, "Auto-connect V2Ray: parser rejected link")
                return false
            }

        return runCatching {
            val protocol = when {
                link.startsWith("vless://", ignoreCase = true) -> "vless"
                link.startsWith("vmess://", ignoreCase = true) -> "vmess"
                link.startsWith("trojan://", ignoreCase = true) -> "trojan"
                link.startsWith("ss://", ignoreCase = true) -> "shadowsocks"
                else -> server.protocolName
            }
            // Flag: prefer the server's own flag URL; fall back to the
            // country code when blank.
            val flag = server.flagUrl.takeIf { it.isNotBlank() } ?: server.countryCode
            // A flag that fails to load leaves the bitmap null but does not fail the launch.
            val flagBitmap = runCatching {
                FlagBitmapLoader.load(app, flag, dimensionPx = 128)
            }.getOrNull()
            val allowedApps = serverAllowedApps(server)

            // Any exception from starting the service becomes false, so the caller retries with
            // another candidate.
            ServiceManager.startVpnService(
                context = app,
                config = serverConfig,
                allowedApps = allowedApps,
                country = server.country,
                countryCode = server.countryCode,
                location = server.name,
                subProtocol = protocol,
                serverId = server.id,
                isPremium = server.tier.equals("premium", ignoreCase = true),
                flagCode = flag,
                flagBitmap = flagBitmap,
            )
        }.map { true }.getOrElse {
            Log.w(TAG, "Auto-connect V2Ray: start failed", it)
            false
        }
    }

    private suspend fun launchWireGuard(server: Server): Boolean {
        // A missing or blank device id fails this candidate, and the caller tries the next server.
        val deviceId = runCatching { DeviceIdentity.get(app).getDeviceId() }.getOrNull()
        if (deviceId.isNullOrBlank()) {
            Log.w(TAG, "Auto-connect WG: deviceId unavailable")
            return false
        }
        // Resolve the app buckets so auto-connect honours the user's
        // split-tunnel + torrent configuration.
        val pinnedApps = serverAllowedApps(server)
        // When the server pins its own apps, the user's torrent and split-tunnel
        // settings are ignored. If settings can't be read, nothing is excluded.
        val excludedApps = if (pinnedApps.isNotEmpty()) {
            emptySet<String>()
        } else {
            runCatching { appPrefs.settings.first() }.getOrNull()?.let { s ->
                buildSet {
                    addAll(s.torrentApps)
                    if (s.splitTunnelEnabled) {
                        addAll(s.splitTunnelApps)
                    }
                }
            } ?: emptySet()
        }
        return WireGuardManager.connect(
            serverId = server.id,
            deviceId = deviceId,
            pinnedApps = pinnedApps,
            excludedApps = excludedApps,
            serverLabel = server.name.takeIf { it.isNotBlank() },
        ).map { true }.getOrElse {
            Log.w(TAG, "Auto-connect WG: start failed", it)
            false
        }
    }

    /** Coarse signature of transports and capabilities — differences trigger re-eval. */
    private fun networkSignature(capabilities: NetworkCapabilities): String {
        // For example, validated unmetered wifi gives "wifi|notmetered|ok". A network that later
        // becomes validated changes the signature and is re-evaluated.
        val parts = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("eth")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) add("notmetered")
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) add("ok")
        }
        return parts.joinToString("|")
    }

    // ── helpers ──────────────────────────────────────────────

    /**
     * Resolve the effective per-app exclusion set for the VPN tunnel
     * a server is about to launch — delegates to
     * [ServerAppRules.allowedApps].
     */
    private fun serverAllowedApps(server: Server): Set<String> =
        ServerAppRules.allowedApps(server)

    /**
     * Launch a cached server by id. Returns false if the server isn't
     * in the cache.
     */
    suspend fun launchServerById(id: Long): Boolean {
        // A cache read that fails or holds nothing yields an empty list, and the call returns
        // false. This path skips the running, cool-down, permission and debounce checks.
        val servers = runCatching { AppCache.get(app).loadServers()?.value?.servers ?: emptyList() }
            .getOrNull() ?: emptyList()
        val match = servers.firstOrNull { it.id == id }
        if (match == null) {
            Log.w(TAG, "launchServerById: server $id not in cache")
            return false
        }
        return launchServer(match)
    }

    /**
     * Subscribe to network + VPN-state signals. The network callback
     * handles auto-connect on network changes; [disconnectReceiver]
     * stamps the cool-down so an explicit disconnect doesn't
     * immediately re-trigger a fresh connect.
     */
    fun start() {
        instance = this
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onFailure { Log.w(TAG, "Failed to register default-network callback", it) }
        val filter = IntentFilter().apply { addAction(ServiceManager.BROADCAST_VPN_STATE) }
        // RECEIVER_NOT_EXPORTED — internal LionVPN-to-LionVPN signal.
        runCatching {
            // From API 33 a receiver for a non-system broadcast must declare whether it is
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(
                    disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                app.registerReceiver(disconnectReceiver, filter)
            }
        }.onFailure { Log.w(TAG, "Failed to register VPN-state receiver", it) }
    }

    /**
     * Listens for the VPN_STATE broadcast. When it reports that the VPN
     * stopped, stamps [lastDisconnectMs] so the next
     * [handleNetworkChange] inside the cool-down skips the auto-connect.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.action) {
                ServiceManager.BROADCAST_VPN_STATE -> {
                    val running = intent.getBooleanExtra(
                        ServiceManager.EXTRA_VPN_RUNNING, false,
                    )
                    // A missing extra reads as false and is treated as a stop. A running=true
                    // broadcast never clears an earlier stamp.
                    if (!running) lastDisconnectMs = System.currentTimeMillis()
                }
            }
        }
    }

    companion object {
        private const val TAG = "AutoConnectManager"
        private const val AUTO_CONNECT_DEBOUNCE_MS = 5_000L // don't churn within 5 s
        private const val MAX_AUTO_CONNECT_ATTEMPTS = 3

        /**
         * After a user-initiated disconnect, suppress network-change
         * auto-connects for this window.
         */
        private const val USER_DISCONNECT_COOLDOWN_MS = 30_000L

        // Singleton handle for callers of [launchServerById]. Set by
        // [start], never cleared.
        @Volatile private var instance: AutoConnectManager? = null
        /**
         * Null until start() has run.
         */
        fun shared(): AutoConnectManager? = instance
    }
}
