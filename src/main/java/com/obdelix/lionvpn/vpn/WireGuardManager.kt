package com.obdelix.lionvpn.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import com.obdelix.lionvpn.data.VpnStateMirror
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * Turns a [ServerPeer] into a `[Interface]` + `[Peer]` config and brings the
 * WireGuard tunnel up / down.
 */
object WireGuardManager {
    private const val TAG = "WireGuardManager"

    /** How long a prefetched registration stays usable. */
    private const val PREFETCH_TTL_MS = 90_000L

    internal var backend: Backend? = null
    internal val tunnel = WireGuardTunnel()
    private val _lastPeer = MutableStateFlow<ServerPeer?>(null)
    val lastPeer: StateFlow<ServerPeer?> = _lastPeer.asStateFlow()

    /** True while the tunnel is being reconfigured. */
    @Volatile
    private var reconfiguring: Boolean = false

    fun isReconfiguringTunnel(): Boolean = reconfiguring

    /** Last server id we connected to (or null when idle). */
    @Volatile
    private var lastConnectServerId: Long? = null

    /**
     * Last device id we registered with. The peer-cache key is
     * `(serverId, deviceId)`, so [disconnect] uses it to drop the cached peer.
     */
    @Volatile
    private var lastConnectDeviceId: String? = null

    /** Serializes connect, disconnect, prefetch and prefetch invalidation. */
    private val connectMutex = Mutex()

    /**
     * Bumped on every monitor arm and every disconnect. A monitor captures its
     * own generation at launch; any later increment means the monitor is stale
     * and must not act.
     */
    internal val monitorGeneration = AtomicLong(0L)

    /** Cancel any pending handshake monitor + bump the generation token so an
     *  in-flight monitor wakes up, sees it is stale, and exits without acting. */
    private fun invalidateHandshakeMonitor() {
        // Increment before cancel, so a monitor already past its delay still sees itself as stale.
        monitorGeneration.incrementAndGet()
        handshakeMonitorJob?.cancel()
        handshakeMonitorJob = null
    }

    /** Currently armed handshake-recovery monitor, if any. */
    @Volatile
    private var handshakeMonitorJob: Job? = null

    /** App context captured at [init]. */
    internal var appContext: Context? = null

    /** Registration prefetched for a (server, device) pair; kept in memory only. */
    data class CachedRegistration(
        val serverId: Long,
        val deviceId: String,
        val keyPair: KeyPair,
        val peer: ServerPeer,
        val createdAtMs: Long
    )

    @Volatile
    internal var cachedRegistration: CachedRegistration? = null

    /** Public key (base64) of the active registration; cleared in [disconnect]. */
    @Volatile
    private var currentClientPublicKey: String? = null

    /** Config key of the running tunnel; cleared in [disconnect]. */
    @Volatile
    private var appliedConfigKey: String? = null

    /** Whether the live tunnel also routes this app's own traffic. */
    @Volatile
    private var lastTunnelRoutesOwnApp: Boolean = true

    /** Optional hook the handshake monitor invokes for a silent recovery. */
    @Volatile
    var silentRecoveryHook: (() -> Unit)? = null

    /**
     * Build a fresh keypair and return the public-key base64 + the private
     * key. Does NOT touch the active tunnel.
     */
    fun newPublicKeyBase64(): Pair<String, Key> {
        // The pair is returned to the caller only and is not stored in this object.
        val kp = KeyPair()
        return kp.publicKey.toBase64() to kp.privateKey
    }

    fun init(context: Context) {
        // Only the first call stores a context and starts creating the backend. Later calls do
        // nothing.
        if (appContext == null) {
            appContext = context.applicationContext
            Log.i(TAG, "init: app context stashed")

            // The backend is built off the calling thread. A [connect] before the assignment lands
            // fails with "WireGuard backend not ready".
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                backend = GoBackend(context.applicationContext)
            }
        }
    }

    /**
     * Registers the device for [serverId] in the background so a later
     * connect can reuse the registration.
     *
     * Idempotent: if a persisted peer or a fresh cached registration already
     * exists for this (server, device) we no-op.
     */
    suspend fun prefetch(serverId: Long, deviceId: String) {
        val ctx = appContext ?: return
        // Blank device ids are never used as cache keys.
        if (deviceId.isBlank()) return

        val persisted = WireGuardPeerCache.read(ctx, serverId, deviceId)
        if (persisted != null) {
            Log.i(TAG, "prefetch: persistent cache already exists for server=$serverId — no-op")
            return
        }

        // This is a lock-free fast path for the common no-op. The same check is repeated under
        // [connectMutex].
        val live = cachedRegistration
        if (live != null
            && live.serverId == serverId
            && live.deviceId == deviceId
            && System.currentTimeMillis() - live.createdAtMs < PREFETCH_TTL_MS
        ) {
            Log.i(TAG, "prefetch: cache still fresh for server=$serverId — no-op")
            return
        }

        connectMutex.withLock {
            // Re-check after acquiring the lock — a connect may have
            // populated the cache while we were waiting.
            val current = cachedRegistration
            if (current != null
                && current.serverId == serverId
                && current.deviceId == deviceId
                && System.currentTimeMillis() - current.createdAtMs < PREFETCH_TTL_MS) {
                Log.i(TAG, "prefetch: cache populated by racing connect — no-op")
                return@withLock
            }
            withContext(Dispatchers.IO) {
                // The key pair is generated here, its public key registered and the pair stored with
                // the peer. [connect] uses this pair when it consumes the entry.
                val keyPair = KeyPair()
                val peer = ServerRegistrationClient.renew(
                    serverId = serverId,
                    deviceId = deviceId,
                    peerEndpointOverride = null,
                    publicKey = keyPair.publicKey.toBase64()
                ).getOrElse {
                    // A failed renew leaves the cache untouched and never throws out of prefetch.
                    Log.w(TAG, "prefetch: renew FAILED — deferring to user-tap, not crashing: $it")
                    return@withContext
                }
                cachedRegistration = CachedRegistration(
                    serverId = serverId,
                    deviceId = deviceId,
                    keyPair = keyPair,
                    peer = peer,
                    createdAtMs = System.currentTimeMillis()
                )
                Log.i(TAG, "prefetch: cache populated for server=$serverId")
            }
        }
    }

    /** Drops any prefetched registration. */
    suspend fun invalidatePrefetch() {
        connectMutex.withLock {
            cachedRegistration = null
        }
    }

    /**
     * Returns the consent intent for the VPN service, or null when the app
     * is already prepared.
     */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    /** Tunnel state as reported by the WireGuard tunnel. */
    val state: StateFlow<Tunnel.State?>
        get() = tunnel.state

    /** Last server id we connected to, or null when idle. */
    fun getActiveServerId(): Long? = lastConnectServerId

    /**
     * Builds the WireGuard config. Pinned apps that are installed become
     * `IncludedApplications`; otherwise installed excluded apps become
     * `ExcludedApplications`.
     */
    @Throws(BadConfigException::class, IOException::class)
    private fun buildConfig(
        keyPair: KeyPair,
        peer: ServerPeer,
        pinnedApps: Set<String>,
        excludedApps: Set<String>,
        dnsOverride: String? = null,
    ): Config {
        val includedInstalled = filterInstalledPackages(pinnedApps)
        val excludedInstalled = filterInstalledPackages(excludedApps)
        if (pinnedApps.isNotEmpty()) {
            if (includedInstalled.isEmpty()) {
                Log.w(
                    TAG,
                    "app-lock: pinned apps $pinnedApps are NOT installed on this device → NO IncludedApplications emitted → WG tunnels EVERY app (full-tunnel fallback). Install a pinned app or fix the package name."
                )
            } else {
                Log.i(
                    TAG,
                    "app-lock: applying IncludedApplications=$includedInstalled (only these apps tunnel; pinned=$pinnedApps)"
                )
            }
        }
        val interfaceLines = buildList {
            add("[Interface]")
            add("PrivateKey = " + keyPair.privateKey.toBase64())
            add("Address = ${peer.address}")
            // A blank override falls back to the peer's DNS. If both are blank, no DNS line is
            // written.
            val dns = dnsOverride?.takeIf { !it.isBlank() } ?: peer.dns
            if (!dns.isBlank()) {
                add("DNS = $dns")
            }
            // The accepted range is 576..9000 inclusive. For example, 1420 is emitted; 0 or 9001
            // omit the line and leave the backend default.
            if (peer.mtu in 576 until 9001) {
                add("MTU = ${peer.mtu}")
            }
            // Included apps win. Excluded apps apply only when none of the pinned apps is
            // installed, including when nothing is pinned.
            if (includedInstalled.isNotEmpty()) {
                add("IncludedApplications = " + includedInstalled.joinToString(", "))
            } else if (excludedInstalled.isNotEmpty()) {
                add("ExcludedApplications = " + excludedInstalled.joinToString(", "))
            }
        }
        val peerLines = buildList {
            add("[Peer]")
            add("PublicKey = ${peer.publicKey}")
            peer.presharedKey?.takeIf { !it.isBlank() }?.let { add("PresharedKey = $it") }
            add("Endpoint = ${peer.endpoint}")
            add("AllowedIPs = ${peer.allowedIps}")
            // Unset keepalive falls back to 25 s; larger values are capped at 60 s.
            add(
                "PersistentKeepalive = " + when {
                    // Examples: 0 or -1 becomes 25, 120 becomes 60, and 30 stays 30.
                    peer.persistentKeepalive <= 0 -> 25
                    peer.persistentKeepalive > 60 -> 60
                    else -> peer.persistentKeepalive
                }
            )
        }
        // The empty string puts a blank line between the two sections.
        val text = (interfaceLines + "" + peerLines).joinToString("\n")
        return Config.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
    }

    /** Keeps only the packages installed on this device. */
    private fun filterInstalledPackages(packages: Set<String>): Set<String> {
        if (packages.isEmpty()) return packages
        // Without [init], nothing counts as installed. No app lines are emitted and the tunnel
        // covers every app.
        val packageManager = appContext?.packageManager ?: return emptySet()
        // LinkedHashSet keeps the caller's order in the joined config line.
        return packages.filterTo(LinkedHashSet()) { packageName ->
            runCatching {
                // getPackageInfo throws for a package that isn't installed; runCatching turns that
                // into false.
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Connects to [serverId]: registers (or reuses a prefetched
     * registration), brings the tunnel up and arms the handshake monitor.
     */
    suspend fun connect(
        serverId: Long,
        deviceId: String,
        pinnedApps: Set<String> = emptySet(),
        excludedApps: Set<String> = emptySet(),
        dnsOverride: String? = null,
        endpointOverride: String? = null,
        configKey: String? = null,
        serverLabel: String? = null,
    ): Result<Unit> {
        return connectMutex.withLock {
            val context = appContext
                ?: return Result.failure(IllegalStateException("WireGuardManager.init() not called"))
            // Retire any monitor from the previous connection before reconfiguring. Otherwise it
            // could wake mid-connect and fire the recovery hook against the old server.
            invalidateHandshakeMonitor()
            withContext(Dispatchers.IO) {
                runCatching {
                    val goBackend = backend ?: throw IllegalStateException("WireGuard backend not ready")
                    // Reuse a still-fresh prefetched registration for this server + device.
                    val prefetched = cachedRegistration?.takeIf {
                        it.serverId == serverId && it.deviceId == deviceId &&
                            System.currentTimeMillis() - it.createdAtMs < PREFETCH_TTL_MS
                    }
                    // The prefetched registration is consumed exactly once. The slot is cleared
                    // even when it belongs to another server or has expired, so a key pair is
                    // never reused by a second connect.
                    cachedRegistration = null
                    val keyPair = prefetched?.keyPair ?: KeyPair()
                    val peer = prefetched?.peer ?: ServerRegistrationClient.renew(
                        serverId = serverId,
                        deviceId = deviceId,
                        peerEndpointOverride = endpointOverride,
                        publicKey = keyPair.publicKey.toBase64()
                    ).getOrThrow()
                    val config = buildConfig(keyPair, peer, pinnedApps, excludedApps, dnsOverride)
                    Log.i(TAG, "connect: bringing tunnel up for server=$serverId ($serverLabel)")
                    goBackend.setState(tunnel, Tunnel.State.UP, config)
                    val clientPublicKey = keyPair.publicKey.toBase64()
                    val includedInstalled = filterInstalledPackages(pinnedApps)
                    // Connection state is recorded only after setState succeeds. If bring-up
                    // throws, these fields keep their previous values, but the monitor and
                    // prefetch have already been cleared.
                    lastConnectServerId = serverId
                    lastConnectDeviceId = deviceId
                    currentClientPublicKey = clientPublicKey
                    appliedConfigKey = configKey
                    // With an IncludedApplications line, own traffic is tunnelled only when this
                    // app's package is among the installed pinned apps; otherwise it is tunnelled
                    // unless this app's own (installed) package is among the excluded apps.
                    lastTunnelRoutesOwnApp = if (includedInstalled.isNotEmpty()) {
                        context.packageName in includedInstalled
                    } else {
                        context.packageName !in excludedApps
                    }
                    _lastPeer.value = peer
                    // A notification that fails to post never turns a tunnel that is up into a failed connect.
                    runCatching { WireGuardNotificationController.post(context, serverId, serverLabel) }
                    armHandshakeRecoveryMonitor(
                        context, serverId, deviceId, clientPublicKey, silentRecoveryHook != null
                    )
                }
            }
        }
    }

    /** Brings the tunnel up from a complete wg-quick style config text. */
    suspend fun connectFromConfText(confText: String): Result<Unit> {
        return connectMutex.withLock {
            val context = appContext
                ?: return Result.failure(IllegalStateException("WireGuardManager.init() not called"))
            withContext(Dispatchers.IO) {
                runCatching {
                    // A non-null prepare result means consent is still needed, and the connect
                    // fails instead of bringing the tunnel up.
                    check(VpnService.prepare(context) == null) { "VPN permission not granted" }
                    val goBackend = backend ?: throw IllegalStateException("WireGuard backend not ready")
                    val config = Config.parse(ByteArrayInputStream(confText.toByteArray(Charsets.UTF_8)))
                    goBackend.setState(tunnel, Tunnel.State.UP, config)
                    // This keeps the result typed as Result<Unit>.
                    Unit
                }
            }
        }
    }

    /**
     * Tears the tunnel down and wipes the connection state, then releases the
     * registration on the server in the background.
     */
    suspend fun disconnect(): Result<Unit> {
        return connectMutex.withLock {
            monitorGeneration.incrementAndGet()
            // Never cancel ourselves when called from inside the monitor.
            val currentJob = currentCoroutineContext()[Job]
            val monitor = handshakeMonitorJob
            if (monitor != null && monitor != currentJob) {
                monitor.cancel()
            }
            handshakeMonitorJob = null
            runCatching {
                // Each cleanup step is wrapped separately so one failure can't stop the teardown.
                appContext?.let { WireGuardNotificationController.clear(it) }
            }
            runCatching {
                appContext?.let { VpnStateMirror.markDisconnected(it) }
            }
            cachedRegistration = null
            val serverId = lastConnectServerId
            val deviceId = lastConnectDeviceId
            lastConnectServerId = null
            lastConnectDeviceId = null
            val clientPublicKey = currentClientPublicKey
            currentClientPublicKey = null
            appliedConfigKey = null
            // A blank device id is never used to key the peer cache.
            if (serverId != null && deviceId != null && !deviceId.isBlank()) {
                appContext?.let { ctx ->
                    runCatching { WireGuardPeerCache.clear(ctx, serverId, deviceId) }
                }
            }
            // The backend is assigned asynchronously by [init]. If it is still null, local state
            // has been wiped and there is no tunnel to bring down, so this counts as success.
            val goBackend = backend ?: return Result.success(Unit)
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    goBackend.setState(tunnel, Tunnel.State.DOWN, null)
                    // Cleared only when DOWN succeeds. On failure the Result carries the error,
                    // yet the connection fields above are already reset.
                    _lastPeer.value = null
                }
            }
            if (serverId != null && deviceId != null && !deviceId.isBlank()) {
                // Release runs on a detached scope. [disconnect] returns before the server call
                // finishes, and a failed release is only logged.
                CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                    runCatching {
                        ServerRegistrationClient.release(serverId, deviceId, clientPublicKey)
                    }.onFailure {
                        Log.w(TAG, "disconnect: server release failed: $it")
                    }
                }
            }
            outcome
        }
    }

    /**
     * Launches a background monitor that, unless superseded by a newer arm
     * or a disconnect, checks for a missing handshake and triggers the silent
     * recovery hook when [treatAsSilent] is set.
     */
    private fun armHandshakeRecoveryMonitor(
        context: Context,
        serverId: Long,
        deviceId: String,
        clientPublicKey: String,
        treatAsSilent: Boolean,
    ) {
        handshakeMonitorJob?.cancel()
        // The generation is captured after incrementing. Any later invalidate, re-arm or
        // disconnect makes `monitorGeneration.get() != generation`, so this monitor exits after
        // its delay even if cancellation hasn't landed.
        val generation = monitorGeneration.incrementAndGet()
        handshakeMonitorJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            delay(5_000L)
            // A newer arm or a disconnect has retired this monitor.
            if (monitorGeneration.get() != generation) return@launch
            // A reconnect to another server, device or key pair retires this monitor, even if the
            // generation still matched.
            if (lastConnectServerId != serverId ||
                lastConnectDeviceId != deviceId ||
                currentClientPublicKey != clientPublicKey
            ) return@launch
            // Recovery fires only when no handshake has been recorded and a non-VPN network has
            // internet. A dead underlying network is not blamed on the tunnel.
            if (handshakeAgeMs() != null || !hasUnderlyingInternet(context)) return@launch
            if (treatAsSilent) {
                silentRecoveryHook?.invoke()
            }
        }
    }

    /** Milliseconds since the last handshake with the current peer, or null. */
    fun handshakeAgeMs(): Long? {
        // The age is null when the tunnel is not UP, no peer is known, the key doesn't parse, or
        // stats can't be read.
        if (tunnel.state.value != Tunnel.State.UP) return null
        val goBackend = backend ?: return null
        val publicKey = _lastPeer.value?.publicKey ?: return null
        val key = runCatching { Key.fromBase64(publicKey) }.getOrNull() ?: return null
        val lastHandshake = runCatching {
            goBackend.getStatistics(tunnel).peer(key)?.latestHandshakeEpochMillis()
        }.getOrNull() ?: return null
        // A zero timestamp means no handshake has happened yet.
        if (lastHandshake <= 0L) return null
        // Clamped so that a wall clock set backwards yields 0 rather than a negative age.
        return (System.currentTimeMillis() - lastHandshake).coerceAtLeast(0L)
    }

    /** Tunnel statistics while the tunnel is up, else null. */
    fun statistics(): Statistics? {
        return try {
            if (tunnel.state.value == Tunnel.State.UP) {
                backend?.getStatistics(tunnel)
            } else {
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "statistics: $t")
            null
        }
    }

    /** Makes two passes over the public probe endpoints; any 2xx/3xx counts as alive. */
    internal fun probeTunnelDataPlane(): Boolean {
        val endpoints = arrayOf(
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        )
        // This makes at most four requests, each with a 3 s connect and 3 s read timeout, so a
        // call may block for about 24 s. It must run off the main thread.
        repeat(2) {
            for (endpoint in endpoints) {
                val ok = runCatching {
                    val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 3000
                        readTimeout = 3000
                        // Redirects are not followed; a 3xx reply itself counts as alive.
                        instanceFollowRedirects = false
                        useCaches = false
                    }
                    try { conn.responseCode in 200..399 } finally { conn.disconnect() }
                }.getOrDefault(false)
                if (ok) return true
            }
        }
        return false
    }

    /**
     * End-to-end data-plane probe. Both must hold:
     *  1. The live tunnel routes this app's own traffic (see [lastTunnelRoutesOwnApp]).
     *  2. The tunnel is UP and can reach a public endpoint (see [probeTunnelDataPlane]).
     *
     * False means "not verified", not proof of failure.
     */
    fun verifyDataPlaneAlive(): Boolean =
        lastTunnelRoutesOwnApp && state.value == Tunnel.State.UP && probeTunnelDataPlane()

    /**
     * Whether any non-VPN network currently has the INTERNET capability.
     *
     * Defensive: returns true when the connectivity service is missing or
     * anything throws.
     */
    internal fun hasUnderlyingInternet(context: Context): Boolean {
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            @Suppress("DEPRECATION")
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                // VPN transports are excluded so the tunnel itself never counts as underlying
                // internet.
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (t: Throwable) {
            // Errors count as internet present, which lets the monitor go on to recovery.
            true
        }
    }
}
