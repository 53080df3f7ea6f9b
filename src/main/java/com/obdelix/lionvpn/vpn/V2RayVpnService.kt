package com.obdelix.lionvpn.vpn

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.StrictMode
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.obdelix.lionvpn.MainActivity
import com.obdelix.lionvpn.R
import com.obdelix.lionvpn.data.AppConfig
import com.obdelix.lionvpn.data.ServerConfig
import com.obdelix.lionvpn.data.VpnStateMirror
import com.obdelix.lionvpn.data.api.ApiClient
import com.obdelix.lionvpn.data.model.VpnServer
import com.obdelix.lionvpn.data.preferences.AppPreferences
import com.obdelix.lionvpn.data.preferences.AppSettings
import com.obdelix.lionvpn.data.preferences.DnsResolver
import com.obdelix.lionvpn.data.preferences.KillSwitchMode
import com.obdelix.lionvpn.util.Localization
import com.belvetec.ang.service.TProxyService
import java.io.File
import java.net.InetAddress
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Android [VpnService] for V2Ray / VLESS / VMess / Trojan / Shadowsocks connections.
 *
 * Architecture:
 * - V2Ray core ([ServiceManager]) handles protocol logic: connects to the remote proxy server,
 *   encrypts/decrypts traffic, and exposes a local SOCKS5 proxy on `127.0.0.1:10808`.
 * - tun2socks ([TProxyService], hev-socks5-tunnel library) bridges the TUN file descriptor
 *   to the local SOCKS5 proxy. It reads raw IP packets from the TUN fd, opens TCP connections
 *   through the SOCKS5 proxy, and writes response packets back to the TUN fd.
 */
class V2RayVpnService : VpnService() {

    /**
     * Signature of every [AppSettings] field that shapes the TUN device.
     * [startSplitTunnelWatcher] only rebuilds the tunnel when this
     * signature changes, so unrelated preference emissions are ignored.
     */
    data class TunnelConfigSig(
        val splitTunnelEnabled: Boolean,
        val splitTunnelApps: Set<String>,
        val torrentApps: Set<String>,
        val dnsResolver: DnsResolver,
        val customDnsPrimary: String,
        val customDnsSecondary: String,
        val blockAds: Boolean,
        val blockTrackers: Boolean,
        val blockMalware: Boolean,
        val blockAdult: Boolean,
        val killSwitchMode: KillSwitchMode,
        val bypassLan: Boolean,
        val showVpnNotification: Boolean,
    )

    @Volatile var isRunning: Boolean = false
    private var vpnInterface: ParcelFileDescriptor? = null

    /**
     * Deferred-stop flag. Set by [onRevoke], the ACTION_STOP intent
     * handler and the health monitor so that a pending stop supersedes
     * any still-running start. [startVpnInternal] checks it between
     * every phase and aborts cleanly on seeing `true`.
     */
    @Volatile internal var pendingStop: Boolean = false

    /**
     * Latest notification label. Refreshed on every `ACTION_START` and
     * on the always-on auto-start path. Defaulted to empty so a
     * stop/revoke before the first start still has a non-null label.
     */
    @Volatile private var activeLabel: VpnNotificationLabel.Label =
        VpnNotificationLabel.Label("", "")

    /**
     * Snapshot of the settings the current tunnel was configured with.
     * Read by [createNotification] and the routing helpers.
     */
    private var activeSettings: AppSettings = AppSettings()

    /**
     * Per-app allow-list passed with the last `ACTION_START`; cleared
     * in [stopVpnInternal].
     */
    private var activeAllowedApps: Set<String> = emptySet()

    // ── Server identity for the notification and the state mirror ──
    private var activeServerId: Long = -1
    private var activeCountry: String? = null
    private var activeCountryCode: String? = null
    private var activeLocation: String? = null

    /**
     * Server flag bitmap, shown as the notification's large icon. Taken
     * from the [EXTRA_FLAG_BITMAP] intent extra or, if the extra is
     * absent, loaded asynchronously via [FlagBitmapLoader].
     *
     * `@Volatile` because the loader writes it from a background
     * coroutine while the notification is built elsewhere.
     */
    @Volatile private var activeFlagBitmap: Bitmap? = null
    private var activeFlagSource: String? = null

    /**
     * Premium flag for the just-started server, captured via the
     * [EXTRA_IS_PREMIUM] intent extra. When true the notification adds a
     * Pause action.
     */
    private var activeIsPremium: Boolean = false

    companion object {
        const val ACTION_START = "com.obdelix.lionvpn.START_VPN"
        const val ACTION_STOP = "com.obdelix.lionvpn.STOP_VPN"
        const val EXTRA_CONFIG_JSON = "extra_config_json"
        const val EXTRA_SERVER_NAME = "extra_server_name"
        const val EXTRA_COUNTRY = "extra_country"
        const val EXTRA_COUNTRY_CODE = "extra_country_code"
        const val EXTRA_LOCATION = "extra_location"
        const val EXTRA_SUB_PROTOCOL = "extra_sub_protocol"
        /** Per-app allow-list; values are package names. */
        const val EXTRA_ALLOWED_APPS = "extra_allowed_apps"
        /**
         * Server-card display inputs. The bitmap is the fast path; the
         * flag code is only used to load the bitmap via
         * [FlagBitmapLoader] when the bitmap extra is missing.
         */
        const val EXTRA_FLAG_CODE = "extra_flag_code"
        const val EXTRA_FLAG_BITMAP = "extra_flag_bitmap"
        const val EXTRA_IS_PREMIUM = "extra_is_premium"
        const val EXTRA_SERVER_ID = "extra_server_id"
        private const val TAG = "V2RayVpnService"
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "vpn_service_channel"
        /** Minimum-importance channel used while the user has the VPN
         *  notification turned off; the foreground service still needs a
         *  notification, so it is posted blank on this channel. */
        private const val NOTIFICATION_CHANNEL_ID_SILENT = "vpn_service_channel_silent"
        private const val PRIVATE_VLAN4_ADDR = "26.26.26.1"
        private const val PRIVATE_VLAN4_PREFIX = 30
        private const val PRIVATE_VLAN6_ADDR = "da26:2626::1"
        private const val PRIVATE_VLAN6_PREFIX = 126

        /**
         * Used both by the Builder and in the tun2socks YAML; both must carry the same value.
         */
        private const val VPN_MTU = 1380

        /** Stable PendingIntent request codes so the Disconnect / Pause
         *  actions are updated in place on every notify. */
        private const val REQ_DISCONNECT = 70001
        private const val REQ_PAUSE = 70002

        private const val HEALTH_FIRST_DELAY_MS = 30000L
        private const val HEALTH_CHECK_INTERVAL_MS = 25000L
        private const val HEALTH_FAILS_TO_DEATH = 3
        private const val MAX_AUTOSTART_ATTEMPTS = 3

        /** Reachability probes, tried in order; the first one that answers counts as success. */
        private val HEALTH_PROBE_URLS = listOf(
            "https://www.google.com/generate_204",
            "https://www.gstatic.com/generate_204",
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://www.apple.com/library/test/success.html",
        )

        private fun stopCoreLoopStatic() {
            ServiceManager.stopCoreLoop()
        }

        /**
         * Run [block] inside a try/catch and log any exception with
         * [name]. Used by [runStopWithDeadline] so a throwing stop stage
         * is only logged.
         */
        private fun runQuietly(block: () -> Unit, name: String) {
            try {
                block()
            } catch (t: Throwable) {
                Log.w(TAG, "stop $name threw", t)
            }
        }

        /** LAN, link-local, multicast and broadcast subnets excluded from
         * the TUN when `bypassLan` is ON. */
        private val LAN_BYPASS_ROUTES = listOf(
            "10.0.0.0" to 8,
            "172.16.0.0" to 12,
            "192.168.0.0" to 16,
            "169.254.0.0" to 16,
            "224.0.0.0" to 4,
            "255.255.255.255" to 32,
        )
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Separate scope for start/stop work, so that stop coroutines are
     * not tied to the lifetime of the jobs on [serviceScope].
     */
    private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var splitTunnelWatchJob: Job? = null
    private var healthMonitorJob: Job? = null

    /**
     * Serialises the start and stop coroutines and [reconfigureSplitTunnel]: every
     * `startVpnInternal(...)` / `stopVpnInternal()` launched by this
     * service, and every rebuild, runs under this lock.
     */
    internal val opMutex = Mutex()

    /**
     * Set by the health monitor before it stops the service, so
     * [stopVpnInternal] broadcasts the stop reason `"health_dead"`.
     */
    @Volatile private var stopReasonHealthDead: Boolean = false

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
        // Allow blocking calls on this process's main thread.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        // onStartCommand and handleAlwaysOnAutoStart read preferences with runBlocking on the main
        // thread. permitAll keeps StrictMode from flagging that.
        StrictMode.setThreadPolicy(policy)
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scopes are cancelled first so the health monitor and settings watcher don't act
        // while the service is torn down.
        runCatching { serviceScope.coroutineContext[Job]?.cancel() }
        runCatching { workerScope.coroutineContext[Job]?.cancel() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { connectivity.unregisterNetworkCallback(defaultNetworkCallback) }
        }
        // The service is going away: stop everything inline.
        if (isRunning) {
            // workerScope was just cancelled, so the usual launched stopVpnInternal can't run;
            // this is the inline form.
            isRunning = false
            runCatching { stopTun2Socks() }
            runCatching { ServiceManager.stopCoreLoop() }
            runCatching { cleanupInterface() }
            runCatching { ServiceManager.broadcastState(this, false) }
        }
        Log.i(TAG, "Service destroyed")
    }

    override fun onRevoke() {
        // Flip pendingStop first so an in-flight start aborts before
        // bringing the tunnel up; stopVpnInternal does the teardown.
        Log.w(TAG, "VPN permission revoked")
        pendingStop = true
        workerScope.launch {
            opMutex.withLock { stopVpnInternal() }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to foreground immediately with a placeholder
        // notification, before any blocking work, to meet the
        // foreground-service start deadline.
        try {
            startForeground(NOTIFICATION_ID, createNotification(connecting = true))
        } catch (t: Throwable) {
            Log.w(TAG, "early startForeground failed", t)
        }
        when {
            intent?.action == ACTION_STOP -> {
                // Set pendingStop before launching the stop so a start
                // that is still in progress aborts cleanly.
                pendingStop = true
                workerScope.launch {
                    opMutex.withLock { stopVpnInternal() }
                }
                // With NOT_STICKY the system does not recreate the service after it is killed.
                return START_NOT_STICKY
            }
            intent != null && intent.action == ACTION_START -> {
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON).orEmpty()
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: "VPN"
                val country = intent.getStringExtra(EXTRA_COUNTRY)
                val countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE)
                val location = intent.getStringExtra(EXTRA_LOCATION)
                val subProtocol = intent.getStringExtra(EXTRA_SUB_PROTOCOL)
                // Refresh the notification label for the server the user just chose.
                activeLabel = VpnNotificationLabel.build(
                    protocol = VpnNotificationLabel.Protocol.V2RAY,
                    network = subProtocol,
                    country = country,
                    countryCode = countryCode,
                    location = location,
                )
                // Blank names are dropped. An empty result, or no extra at all, means no
                // allow-list and the default routing in applySplitTunnel.
                val allowedApps = intent.getStringArrayListExtra(EXTRA_ALLOWED_APPS)
                    ?.filter { it.isNotBlank() }
                    ?.toSet()
                    .orEmpty()
                // Premium flag + server id feed the Pause action in the notification.
                activeIsPremium = intent.getBooleanExtra(EXTRA_IS_PREMIUM, false)
                // -1 means no id; the Pause action requires an id above 0.
                activeServerId = intent.getLongExtra(EXTRA_SERVER_ID, -1L)
                activeCountry = country
                activeCountryCode = countryCode
                activeLocation = location
                // Flag source: the explicit flag code if present, otherwise the country code.
                activeFlagSource = intent.getStringExtra(EXTRA_FLAG_CODE)?.takeIf { it.isNotBlank() }
                    ?: countryCode
                // API 33+ has the typed overload; older releases use the
                // deprecated one and check the type.
                activeFlagBitmap = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(EXTRA_FLAG_BITMAP, Bitmap::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Parcelable>(EXTRA_FLAG_BITMAP) as? Bitmap
                    }
                }.getOrNull()
                // The background load runs only when no bitmap came with the intent and there is a
                // flag code to load from.
                if (activeFlagBitmap == null && !activeFlagSource.isNullOrBlank()) {
                    // No bitmap forwarded: load it in the background and
                    // refresh the notification once it arrives.
                    serviceScope.launch {
                        val bmp = runCatching {
                            FlagBitmapLoader.load(
                                applicationContext,
                                activeFlagSource,
                                128,
                            )
                        }.getOrNull()
                        if (bmp != null) {
                            activeFlagBitmap = bmp
                            // The refreshed notification uses connecting = !isRunning, so it
                            // matches the tunnel state at the moment the bitmap arrives.
                            withContext(Dispatchers.Main) {
                                runCatching {
                                    getSystemService(NotificationManager::class.java)
                                        ?.notify(NOTIFICATION_ID, createNotification(connecting = !isRunning))
                                }
                            }
                        }
                    }
                }
                // A blank config can't be started: stay in foreground long
                // enough to satisfy the foreground-service contract, then
                // tear down.
                if (configJson.isBlank()) {
                    try {
                        startForeground(
                            NOTIFICATION_ID,
                            createNotification(connecting = true),
                        )
                    } catch (t: Throwable) {
                        Log.w(TAG, "startForeground (blank-config path) failed", t)
                    }
                    Log.w(TAG, "ACTION_START with blank configJson — tearing down to honour FGS contract")
                    workerScope.launch {
                        opMutex.withLock {
                            stopVpnInternal()
                        }
                    }
                    // Returns before pendingStop is reset below, so a blank start leaves an
                    // earlier stop request in force.
                    return START_NOT_STICKY
                }
                // A fresh ACTION_START supersedes any pending stop left over
                // from a prior revoke.
                pendingStop = false
                activeAllowedApps = allowedApps
                // Load the current settings before the tunnel is built.
                activeSettings = runCatching {
                    // Blocks the main thread until the first settings value arrives. Any failure
                    // falls back to defaults, so the start still proceeds.
                    runBlocking {
                        AppPreferences
                            .get(applicationContext)
                            .settings
                            .first()
                    }
                }.getOrElse { AppSettings() }
                // Refresh the foreground notification with the loaded settings.
                try {
                    // Re-posted because createNotification reads activeSettings, just reloaded
                    // above. showVpnNotification picks the channel and the content.
                    startForeground(
                        NOTIFICATION_ID,
                        createNotification(connecting = true),
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "startForeground failed", t)
                }
                workerScope.launch {
                    opMutex.withLock {
                        startVpnInternal(configJson, serverName)
                    }
                }
                return START_NOT_STICKY
            }
            else -> {
                // No usable intent (e.g. the system's always-on VPN
                // restart): pick a server and connect on our own.
                handleAlwaysOnAutoStart()
            }
        }
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            Localization.tr("VPN Service"),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = Localization.tr("Active VPN connection notification")
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)

        // Silent variant, used while [AppSettings.showVpnNotification] is off.
        val silentChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID_SILENT,
            Localization.tr("VPN Service (silent)"),
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = Localization.tr("Required-by-Android foreground-service ping. Silent.")
            setShowBadge(false)
        }
        manager.createNotificationChannel(silentChannel)
    }

    internal fun createNotification(connecting: Boolean): Notification {
        // When the user turned the VPN notification off, post a blank
        // notification on the silent channel without actions.
        val visible = activeSettings.showVpnNotification
        // The silent channel is created with IMPORTANCE_MIN in createNotificationChannel.
        val channelId = if (visible) NOTIFICATION_CHANNEL_ID else NOTIFICATION_CHANNEL_ID_SILENT
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("from_vpn_notification", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. A mutability flag is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(
                if (visible) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_MIN,
            )

        if (visible) {
            val disconnectIntent = Intent(this, VpnActionReceiver::class.java).apply {
                action = VpnActionReceiver.ACTION_DISCONNECT_V2RAY
                setPackage(packageName)
            }
            val disconnectPI = PendingIntent.getBroadcast(
                this, REQ_DISCONNECT, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notificationBuilder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_notification,
                    Localization.tr("Disconnect"),
                    disconnectPI,
                ).build()
            )

            // Pause action — only for premium servers with a known id.
            if (activeIsPremium && activeServerId > 0) {
                // The server id travels with the Pause broadcast, so the receiver knows which
                // server to pause.
                val pauseIntent = Intent(this, VpnActionReceiver::class.java).apply {
                    action = VpnActionReceiver.ACTION_PAUSE_V2RAY
                    setPackage(packageName)
                    putExtra(VpnActionReceiver.EXTRA_SERVER_ID, activeServerId)
                }
                val pausePI = PendingIntent.getBroadcast(
                    this, REQ_PAUSE, pauseIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                notificationBuilder.addAction(
                    NotificationCompat.Action.Builder(
                        R.drawable.ic_notification,
                        Localization.tr("Pause"),
                        pausePI,
                    ).build()
                )
            }

            val statusLabel = if (connecting) {
                Localization.tr("Connecting…")
            } else {
                Localization.tr("Connected")
            }
            val contentTitle = VpnNotificationLabel.Protocol.V2RAY.display +
                " — " + statusLabel
            // Body line: "<Country> · <Location>", falling back to the
            // status label when neither is known.
            val country = activeCountry?.takeIf { it.isNotBlank() }
            val location = activeLocation?.takeIf { it.isNotBlank() }
            // Example: country "Germany" and location "Frankfurt" give "Germany · Frankfurt". Both
            // blank gives "Connected" or "Connecting…".
            val subText = buildList {
                if (country != null) add(country)
                if (location != null) add(location)
            }.joinToString(" · ").ifEmpty { statusLabel }

            notificationBuilder
                .setContentTitle(contentTitle)
                .setContentText(subText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(subText))
                .setOnlyAlertOnce(true)
                // Server flag bitmap as the large icon, when available.
                .apply {
                    activeFlagBitmap?.let { setLargeIcon(it) }
                }
                .apply {
                    // Elapsed-time chronometer only on the Connected
                    // notification, anchored at the recorded tunnel start.
                    if (connecting) {
                        setShowWhen(false)
                    } else {
                        val mirror = VpnStateMirror.read(applicationContext)
                        // Anchored at the stored start time rather than now, so reposting the
                        // Connected notification keeps the elapsed time running instead of
                        // restarting it. Reposts come after a reconfigure or a late flag load. A
                        // value of 0 means no start was recorded, and the time is hidden.
                        if (mirror.tunnelStartedMs > 0L) {
                            setWhen(mirror.tunnelStartedMs).setShowWhen(true).setUsesChronometer(true)
                        } else {
                            setShowWhen(false)
                        }
                    }
                }
        } else {
            // Blank notification: the foreground service needs one,
            // but it carries no content.
            notificationBuilder
                .setContentTitle("")
                .setContentText("")
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
        }

        return notificationBuilder.build()
    }

    private suspend fun startVpnInternal(configJson: String, serverName: String) {
        // A stop request arrived before this start ran: just tear down.
        if (pendingStop) {
            tearDownAndStop(broadcastDisconnected = true)
            return
        }
        try {
            // Setup VPN interface first (TUN needs to be ready before V2Ray core starts)
            if (!setupVpnInterface()) {
                Log.e(TAG, "Failed to setup VPN interface")
                tearDownAndStop(broadcastDisconnected = true)
                return
            }

            if (pendingStop) {
                tearDownAndStop(broadcastDisconnected = true)
                return
            }

            // Start tun2socks to bridge TUN fd → SOCKS5 proxy (127.0.0.1:10808)
            startTun2Socks()
            // startTun2Socks already tore the service down if the native library was missing.
            if (vpnInterface == null) return

            if (pendingStop) {
                // Each abort point undoes what has started so far, in reverse order: core, then
                // tun2socks, then the interface and service.
                stopTun2Socks()
                tearDownAndStop(broadcastDisconnected = true)
                return
            }

            // Start V2Ray core — connects to the remote proxy server.
            if (!ServiceManager.startCoreLoop(configJson, serverName, null)) {
                Log.e(TAG, "Failed to start core loop")
                stopTun2Socks()
                tearDownAndStop(broadcastDisconnected = true)
                return
            }

            if (pendingStop) {
                Log.i(TAG, "Cancel requested mid-start — tearing core back down")
                ServiceManager.stopCoreLoop()
                stopTun2Socks()
                tearDownAndStop(broadcastDisconnected = true)
                return
            }

            // Only flip isRunning=true after the full sequence succeeded.
            isRunning = true
            // The watcher and the health monitor start only once isRunning is true.
            // reconfigureSplitTunnel returns at once while it is false, and the monitor loop ends
            // as soon as it reads false.
            startSplitTunnelWatcher()

            ServiceManager.broadcastState(this, true)

            // Record the connected session in the on-disk state mirror.
            runCatching {
                VpnStateMirror.markConnected(
                    context = applicationContext,
                    protocol = "v2ray",
                    serverId = activeServerId,
                    serverAddress = "",
                    country = activeCountry.orEmpty(),
                    countryCode = activeCountryCode.orEmpty(),
                    location = activeLocation.orEmpty(),
                    flagCode = activeFlagSource.orEmpty(),
                )
            }
            runCatching {
                val nm = getSystemService(NotificationManager::class.java)
                nm?.notify(NOTIFICATION_ID, createNotification(connecting = false))
            }
            Log.i(TAG, "VPN started successfully: $serverName")

            // Start health monitor for V2Ray
            startHealthMonitor()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN", e)
            // The throw may come from any phase, so each undo step is wrapped and runs even if its
            // part never started.
            isRunning = false
            runCatching { stopTun2Socks() }
            runCatching { ServiceManager.stopCoreLoop() }
            tearDownAndStop(broadcastDisconnected = true)
        }
    }

    /**
     * Always-on auto-start: load the settings, go foreground, then pick
     * a V2Ray server and connect to it under [opMutex].
     */
    private fun handleAlwaysOnAutoStart() {
        Log.i(TAG, "Always-on auto-start: entered handleAlwaysOnAutoStart()")
        activeSettings = runCatching {
            runBlocking {
                AppPreferences
                    .get(applicationContext)
                    .settings
                    .first()
            }
        }.getOrElse { AppSettings() }
        try {
            startForeground(NOTIFICATION_ID, createNotification(connecting = true))
        } catch (t: Throwable) {
            Log.w(TAG, "auto-start startForeground failed", t)
        }
        // Cleared before the start is launched, so a leftover stop from an earlier revoke doesn't
        // abort this auto-start.
        pendingStop = false
        workerScope.launch {
            opMutex.withLock {
                val picked = runCatching { pickAutoConnectServer() }.getOrNull()
                if (picked == null) {
                    Log.w(TAG, "Always-on auto-start: no eligible V2Ray server available — stopping.")
                    // Nothing was started, so no disconnected state is broadcast; the service only
                    // leaves the foreground and stops.
                    tearDownAndStop(broadcastDisconnected = false)
                } else {
                    val (configJson, serverName, countryCode) = picked
                    Log.i(TAG, "Always-on auto-start: connecting to '$serverName' ($countryCode)")
                    activeLabel = VpnNotificationLabel.build(
                        protocol = VpnNotificationLabel.Protocol.V2RAY,
                        country = serverName,
                        countryCode = countryCode,
                    )
                    runCatching {
                        getSystemService(NotificationManager::class.java)
                            ?.notify(NOTIFICATION_ID, createNotification(connecting = true))
                    }
                    startVpnInternal(configJson, serverName)
                }
            }
        }
    }

    /**
     * Try up to [MAX_AUTOSTART_ATTEMPTS] V2Ray servers from the
     * auto-connect picker and return (config JSON, server name, country
     * code) for the first one whose config can be built.
     */
    private suspend fun pickAutoConnectServer(): Triple<String, String, String>? {
        // Collects every id handed out so far and is passed on each pick call. At most
        // MAX_AUTOSTART_ATTEMPTS = 3 servers are tried.
        val tried = LinkedHashSet<Long>()
        for (attempt in 0 until MAX_AUTOSTART_ATTEMPTS) {
            val server = AutoConnectPicker.pick(applicationContext, setOf("v2ray"), tried)
            if (server == null) {
                if (attempt == 0) {
                    Log.w(TAG, "Always-on auto-start: no V2Ray server in cache or selection")
                } else {
                    // Here attempt equals the number of servers already tried.
                    Log.w(TAG, "Always-on auto-start: ran out of fallback servers after $attempt attempt(s)")
                }
                return null
            }
            tried.add(server.id)
            Log.i(TAG, "Always-on auto-start: trying server ${server.id} (${server.country}, tier=${server.tier})")
            // Any exception from fetching or parsing counts as a failed candidate, and the loop
            // moves on.
            val built = runCatching { buildTripleFor(server) }.getOrNull()
            if (built != null) return built
            Log.w(
                TAG,
                "Always-on auto-start: server ${server.id} failed (config fetch or parse) — falling through to next candidate",
            )
        }
        Log.w(TAG, "Always-on auto-start: exhausted all $MAX_AUTOSTART_ATTEMPTS attempts")
        return null
    }

    /**
     * Build (config JSON, server name, country code) for [server]. When
     * the server carries no config link, it is fetched from the backend
     * first and the server-pushed DNS is stored.
     */
    private suspend fun buildTripleFor(server: VpnServer): Triple<String, String, String>? {
        // Splits a comma/whitespace separated package list.
        fun parsePkgs(raw: String?): Set<String> =
            raw?.splitToSequence(',', '\n', ' ', '\t')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet()
                .orEmpty()

        // A server with an embedded link, an embedded config or a configLink needs no network
        // fetch.
        val hasEmbeddedLink = server.configs.any { !it.link.isNullOrBlank() || !it.config.isNullOrBlank() }
        val resolved = if (hasEmbeddedLink || !server.configLink.isNullOrBlank()) {
            server
        } else {
            // A failed fetch returns null, and the caller moves to the next candidate.
            val response = runCatching { ApiClient.api.getServerConfig(server.id) }.getOrNull()
                ?: return null
            runCatching {
                AppPreferences.get(applicationContext).setServerPushedDns(response.dns, response.dnsForced)
            }
            // Fields missing from the response keep the server's own values: a null configLink or
            // an empty configs list.
            server.copy(
                configLink = response.configLink ?: server.configLink,
                configs = response.configs.ifEmpty { server.configs },
            )
        }
        // The active config's link is preferred. Only when there is none does the trimmed
        // configLink apply, and an empty result means no usable server.
        val link = V2RayConfigPicker.pickActive(resolved.configs)?.let { V2RayConfigPicker.pickLink(it) }
            ?: resolved.configLink.orEmpty().trim()
        if (link.isEmpty()) return null
        val config = V2RayConfigParser.INSTANCE.parseShareLink(link) as? ServerConfig ?: return null
        // If reading settings or choosing DNS fails, null is passed to buildConfig.
        val dnsServers = runCatching {
            val settings = runBlocking {
                AppPreferences
                    .get(applicationContext)
                    .settings
                    .first()
            }
            DnsResolution.pickDnsServers(
                mode = settings.dnsResolver,
                customPrimary = settings.customDnsPrimary,
                customSecondary = settings.customDnsSecondary,
                blockAdult = settings.blockAdultContent,
                blockMalware = settings.blockMalware,
                blockAds = settings.blockAds || settings.blockTrackers,
                countryCode = DnsResolution.snapshotCountryCode(applicationContext),
                serverPushed = DnsResolution.parseServerPushedDns(settings.serverPushedDns),
                serverLocked = settings.serverPushedDnsForced,
            )
        }.getOrNull()
        // parsePkgs splits on commas, newlines, spaces and tabs. Example: "a.b, c.d\n a.b" gives
        // {a.b, c.d}. A list that parses to nothing leaves perAppProxy false even when
        // perAppEnabled is set.
        val perAppProxy = resolved.perAppEnabled && parsePkgs(resolved.perAppPackages).isNotEmpty()
        val configJson = ServiceManager.buildConfig(config, AppConfig(), dnsServers, perAppProxy)
        // A blank server name falls back to the country.
        val displayName = resolved.name.ifBlank { resolved.country }
        return Triple(configJson, displayName, resolved.countryCode)
    }

    /**
     * Generate the YAML configuration for tun2socks (hev-socks5-tunnel).
     *
     * - `tunnel`: TUN device settings (MTU, IPv4/IPv6 addresses)
     * - `socks5`: SOCKS5 proxy to forward traffic to (V2Ray core listens on 10808)
     * - `tcp-read-write-timeout: 300000` — TCP idle timeout in milliseconds (5 min)
     * - `udp-read-write-timeout: 60000` — UDP idle timeout in milliseconds (1 min)
     * - `udp: 'udp'` — SOCKS5 UDP relay mode
     */
    private fun buildTun2SocksConfig(): String = buildString {
        appendLine("tunnel:")
        appendLine("  mtu: $VPN_MTU")
        appendLine("  ipv4: $PRIVATE_VLAN4_ADDR")
        appendLine("  ipv6: '$PRIVATE_VLAN6_ADDR'")
        appendLine("socks5:")
        // Must equal the local SOCKS5 port the core listens on, 10808 in the class comment.
        appendLine("  port: 10808")
        appendLine("  address: 127.0.0.1")
        appendLine("  udp: 'udp'")
        appendLine("misc:")
        appendLine("  tcp-read-write-timeout: 300000")
        appendLine("  udp-read-write-timeout: 60000")
        appendLine("  log-level: error")
    }

    /**
     * Bridge the TUN file descriptor to the local SOCKS5 proxy.
     * hev-socks5-tunnel reads raw IP packets from the TUN fd, opens
     * TCP/UDP connections through the SOCKS5 proxy (127.0.0.1:10808),
     * and writes response packets back into the TUN fd.
     */
    private fun startTun2Socks() {
        // Without an interface there is no fd to bridge, and nothing is started.
        val fd = vpnInterface?.fd ?: return
        // Load the native library if it isn't loaded yet; if it still
        // isn't available, show a toast and stop the service.
        if (!TProxyService.getNativeLibAvailable()) {
            TProxyService.ensureLoaded(applicationContext)
        }
        if (!TProxyService.getNativeLibAvailable()) {
            Log.e(
                TAG,
                "startTun2Socks: hev-socks5-tunnel still missing after ReLinker — " +
                    "aborting V2Ray VPN start",
            )
            val msg = Localization.tr(
                "Couldn't load the secure tunnel library. Please reinstall the app from Google Play.",
            )
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                }
            }
            tearDownAndStop(broadcastDisconnected = true)
            return
        }

        val yaml = buildTun2SocksConfig()
        // Rewritten on every start, so the file always matches the current constants.
        val config = File(filesDir, "tun2socks.yml").apply {
            writeText(yaml)
        }

        Log.i(TAG, "Starting tun2socks (fd=$fd)")
        TProxyService.start(
            config.absolutePath,
            fd
        )
    }

    private fun stopTun2Socks() {
        TProxyService.stop()
    }

    /**
     * Run [block] on a dedicated [Thread] and join it with a hard
     * deadline. Returns true if the block completed within
     * [timeoutMs], false otherwise (the block keeps running in the
     * background; the caller proceeds with the next teardown step).
     * The thread is marked daemon so it cannot keep the process alive.
     */
    private fun runStopWithDeadline(name: String, timeoutMs: Long, block: () -> Unit): Boolean {
        val t = Thread(
            { runQuietly(block, name) },
            "V2RayVpnService-stop-$name",
        )
        t.isDaemon = true
        t.start()
        try {
            // join returns after timeoutMs even if the thread is still running; isAlive below
            // decides the result.
            t.join(timeoutMs)
        } catch (e: InterruptedException) {
            // Interrupted while waiting: continue with the next teardown step.
        }
        if (t.isAlive) {
            Log.w(TAG, "stop $name did not finish within ${timeoutMs}ms — proceeding")
            return false
        }
        return true
    }

    internal fun stopVpnInternal() {
        stopSplitTunnelWatcher()

        healthMonitorJob?.cancel()
        healthMonitorJob = null

        activeAllowedApps = emptySet()

        // The stop sequence always runs, whether or not the tunnel was up;
        // every step is idempotent.
        val wasRunning = isRunning
        // Cleared before any teardown, so the health loop and reconfigureSplitTunnel bail out on
        // their next check.
        isRunning = false

        val stopReason: String? = when {
            stopReasonHealthDead -> ServiceManager.STOP_REASON_HEALTH_DEAD
            else -> null
        }
        // Cleared once read, so the "health_dead" reason is reported for this stop only.
        stopReasonHealthDead = false

        // Broadcast before any native step, so listeners learn of the stop even if a later step
        // hangs or the process is killed below.
        runCatching { ServiceManager.broadcastState(this, false, stopReason = stopReason) }
        // The state mirror must not keep reporting the stopped tunnel as connected.
        runCatching { VpnStateMirror.markDisconnected(applicationContext) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching { connectivity.unregisterNetworkCallback(defaultNetworkCallback) }
        }

        // tun2socks and core stop on their own threads with hard
        // deadlines so a hung native call can't block the teardown.
        val stopThreadOk = runStopWithDeadline(
            name = "tun2socks",
            timeoutMs = 1500L,
        ) { stopTun2Socks() }

        runCatching { cleanupInterface() }
        // The worst case is 1500 + 2000 = 3500 ms of waiting on this thread, with opMutex held by
        // the caller. A start queued behind it waits that long.
        val coreStopOk = runStopWithDeadline(
            name = "core",
            timeoutMs = 2000L,
        ) { stopCoreLoopStatic() }

        // Reached even after a deadline overrun, so the notification is removed before any process
        // kill.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { stopSelf() }

        if (stopThreadOk && coreStopOk) {
            Log.i(
                TAG,
                "VPN stopped cleanly (wasRunning=$wasRunning) — :vpn process kept warm for next connect",
            )
        } else {
            // A stop step is still running; kill the process so the next
            // start gets a fresh one.
            Log.w(
                TAG,
                "VPN stopped with deadline overruns " +
                    "(wasRunning=$wasRunning) — force-killing :vpn process to recover",
            )
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun cleanupInterface() {
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to close VPN interface", e)
        }
        vpnInterface = null
    }

    // Each step is wrapped so a throwing step can't skip the
    // foreground demotion / self-stop below.
    private fun tearDownAndStop(broadcastDisconnected: Boolean) {
        // Tun2socks and the core are not stopped here. Every caller that had started them stops
        // them first. Each step is wrapped, so this runs to stopSelf after any partial start.
        runCatching { cleanupInterface() }
        if (broadcastDisconnected) {
            runCatching { ServiceManager.broadcastState(this, false) }
        }
        runCatching { VpnStateMirror.markDisconnected(applicationContext) }
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { stopSelf() }
    }

    internal fun tunnelSig(s: AppSettings): TunnelConfigSig =
        TunnelConfigSig(
            splitTunnelEnabled = s.splitTunnelEnabled,
            splitTunnelApps = s.splitTunnelApps,
            torrentApps = s.torrentApps,
            dnsResolver = s.dnsResolver,
            customDnsPrimary = s.customDnsPrimary,
            customDnsSecondary = s.customDnsSecondary,
            blockAds = s.blockAds,
            blockTrackers = s.blockTrackers,
            blockMalware = s.blockMalware,
            blockAdult = s.blockAdultContent,
            killSwitchMode = s.killSwitchMode,
            bypassLan = s.bypassLan,
            showVpnNotification = s.showVpnNotification,
        )

    /**
     * Watch the settings and rebuild the tunnel whenever the
     * [TunnelConfigSig] changes; the first emission is skipped.
     */
    private fun startSplitTunnelWatcher() {
        // The previous watcher is cancelled, so only one collector rebuilds the tunnel.
        splitTunnelWatchJob?.cancel()
        splitTunnelWatchJob = serviceScope.launch {
            // The first distinct signature is dropped because it reflects the settings the tunnel
            // was just built with. distinctUntilChanged compares the data class by value, sets by
            // content. A change to a setting outside TunnelConfigSig yields an equal signature and
            // never triggers a rebuild.
            AppPreferences.get(applicationContext).settings
                .map { tunnelSig(it) }
                .distinctUntilChanged()
                .drop(1)
                .collect { reconfigureSplitTunnel() }
        }
    }

    private fun stopSplitTunnelWatcher() {
        splitTunnelWatchJob?.cancel()
        splitTunnelWatchJob = null
    }

    /**
     * Rebuild the TUN device with the current settings while the tunnel
     * is running. If the rebuild fails, the VPN is stopped.
     */
    internal suspend fun reconfigureSplitTunnel() {
        opMutex.withLock {
            // The tunnel may have stopped while this call waited for the lock; then there is
            // nothing to rebuild.
            if (!isRunning) return
            val current = vpnInterface ?: return
            Log.i(TAG, "Reconfiguring tunnel (old fd=${current.fd})…")
            // Tun2socks stops before setupVpnInterface closes the fd it is reading.
            stopTun2Socks()
            if (!setupVpnInterface()) {
                Log.e(TAG, "Re-establish failed — stopping VPN")
                pendingStop = true
                // The stop is launched on workerScope instead of running inline. This code runs
                // inside the settings watcher's collect, and stopVpnInternal cancels that watcher
                // job, so an inline stop would cancel itself part-way. Setting pendingStop first
                // makes any start still queued on opMutex give up.
                workerScope.launch {
                    opMutex.withLock { stopVpnInternal() }
                }
            } else {
                // Restarted with the newly established fd.
                startTun2Socks()
                runCatching {
                    getSystemService(NotificationManager::class.java)
                        ?.notify(NOTIFICATION_ID, createNotification(connecting = false))
                }
                Log.i(TAG, "Tunnel reconfigured (new fd=${vpnInterface?.fd})")
            }
        }
    }

    /** True if any non-VPN network offers internet, or if the check itself fails. */
    private fun hasUnderlyingInternet(): Boolean = try {
        connectivity.allNetworks.any { network ->
            val caps = connectivity.getNetworkCapabilities(network)
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    } catch (t: Throwable) {
        // If the check itself throws, the answer is true, so probe failures keep being counted.
        true
    }

    /**
     * Health monitor for V2Ray.
     *
     * First check [HEALTH_FIRST_DELAY_MS] after connect, then every
     * [HEALTH_CHECK_INTERVAL_MS]. Each check tries [HEALTH_PROBE_URLS] in
     * order until one answers. A cycle that took much longer than the
     * interval (e.g. the device slept) is skipped and resets the failure
     * count. Failures while the device has no underlying internet are
     * not counted. After [HEALTH_FAILS_TO_DEATH] consecutive failures the
     * tunnel is declared dead and the service stops itself with the
     * `"health_dead"` reason.
     */
    private fun startHealthMonitor() {
        healthMonitorJob?.cancel()
        healthMonitorJob = serviceScope.launch {
            // The first probe runs 30 s after connect. With three consecutive failures 25 s apart,
            // death is declared about 30 + 25 + 25 = 80 s after connect at the earliest, plus
            // probe time.
            delay(HEALTH_FIRST_DELAY_MS)
            var consecutiveFailures = 0
            // The marker measures real time between cycles, including probe time and the delay,
            // and counts time spent asleep because elapsedRealtime does.
            var lastMarkerMs = SystemClock.elapsedRealtime()
            while (isRunning) {
                val nowMs = SystemClock.elapsedRealtime()
                val elapsed = nowMs - lastMarkerMs
                lastMarkerMs = nowMs
                // A check is skipped when more than 2.5 intervals passed since the last marker:
                // 25000 * 5 / 2 = 62500 ms. A gap that long means the loop was held up, so the
                // probe is not run and the failure streak resets. On the first pass elapsed is
                // close to zero.
                if (elapsed <= HEALTH_CHECK_INTERVAL_MS * 5 / 2) {
                    var probeMs = -1L
                    for (url in HEALTH_PROBE_URLS) {
                        // An exception or a negative result both count as no answer. The first URL
                        // that answers ends the loop, so later URLs are only tried after earlier
                        // ones fail.
                        val delayMs = runCatching { ServiceManager.measureDelay(url) }.getOrDefault(-1L)
                        if (delayMs >= 0L) {
                            probeMs = delayMs
                            break
                        }
                    }
                    val pass = probeMs >= 0
                    // A failed probe while the device itself is offline
                    // doesn't count against the server.
                    if (!pass && !hasUnderlyingInternet()) {
                        // Logged only when it interrupts a failure streak; the streak is cleared
                        // either way.
                        if (consecutiveFailures > 0) {
                            Log.i(
                                TAG,
                                "health monitor: probe failed but device is offline — not counting against server",
                            )
                        }
                        // This branch does its own wait because continue skips the delay at the
                        // bottom of the loop.
                        delay(HEALTH_CHECK_INTERVAL_MS)
                        consecutiveFailures = 0
                        // Reset to this cycle's start, so the next elapsed covers this probe plus
                        // the wait just taken.
                        lastMarkerMs = nowMs
                        continue
                    }
                    if (pass) {
                        if (consecutiveFailures > 0) {
                            Log.i(TAG, "health monitor: reachability recovered (delay=${probeMs}ms)")
                        }
                        consecutiveFailures = 0
                    } else {
                        consecutiveFailures++
                        Log.w(
                            TAG,
                            "health monitor: probe failed ($consecutiveFailures/$HEALTH_FAILS_TO_DEATH)",
                        )
                        if (consecutiveFailures >= HEALTH_FAILS_TO_DEATH) {
                            Log.w(
                                TAG,
                                "health monitor: tunnel confirmed dead — self-terminating for reconnect/failover",
                            )
                            stopReasonHealthDead = true
                            pendingStop = true
                            // Launched on workerScope, not run here, because stopVpnInternal
                            // cancels healthMonitorJob, which is this very coroutine. The stop
                            // must live in another scope to run to completion.
                            workerScope.launch {
                                opMutex.withLock { stopVpnInternal() }
                            }
                            // The monitor ends here, since stopVpnInternal would cancel it anyway.
                            return@launch
                        }
                    }
                } else {
                    consecutiveFailures = 0
                }
                delay(HEALTH_CHECK_INTERVAL_MS)
            }
        }
    }

    private fun setupVpnInterface(): Boolean {
        // Reload the settings; fall back to defaults if that fails.
        activeSettings = runCatching {
            runBlocking {
                AppPreferences
                    .get(applicationContext)
                    .settings
                    .first()
            }
        }.getOrElse { AppSettings() }
        val builder = Builder()

        val sessionName = ServiceManager.getRunningServerName()
            .ifBlank { "Cat VPN" }

        builder.setSession(sessionName)
            .setMtu(VPN_MTU)

        // The /30 prefix spans four IPv4 addresses. This address is also written into the
        // tun2socks YAML by buildTun2SocksConfig, so the two must change together.
        builder.addAddress(PRIVATE_VLAN4_ADDR, PRIVATE_VLAN4_PREFIX)

        // Route everything through the tunnel
        builder.addRoute("0.0.0.0", 0)

        applyKillSwitch(builder, activeSettings)

        applyDnsServers(builder, activeSettings)

        // IPv6 handling: if device supports IPv6, add routes; otherwise stay IPv4-only
        try {
            // Inside the try: a device without IPv6 throws here and the tunnel stays IPv4-only.
            // The /126 prefix spans four addresses. The same address goes into the ipv6 entry of
            // the tun2socks YAML.
            builder.addAddress(PRIVATE_VLAN6_ADDR, PRIVATE_VLAN6_PREFIX)
            builder.addRoute("::", 0)
        } catch (e: Exception) {
            Log.w(TAG, "IPv6 not supported on this device", e)
        }

        // Bypass LAN: exclude local subnets from the TUN (API 33+ only).
        // A failing exclude is logged and skipped.
        if (activeSettings.bypassLan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // excludeRoute and IpPrefix(InetAddress, Int) exist only from API 33. On older
            // releases LAN traffic stays inside the tunnel even with bypassLan on.
            for ((addr, prefix) in LAN_BYPASS_ROUTES) {
                try {
                    // Every entry in LAN_BYPASS_ROUTES is a numeric literal, so getByName parses
                    // it without a DNS lookup.
                    val ip = InetAddress.getByName(addr)
                    builder.excludeRoute(IpPrefix(ip, prefix))
                } catch (t: Throwable) {
                    Log.w(TAG, "excludeRoute($addr/$prefix) failed", t)
                }
            }
        }

        // Routing rules are applied last. A false result returns before the old interface is
        // closed or a new one is established.
        val routingOk = applySplitTunnel(builder, activeSettings)
        if (!routingOk) {
            // Without excluding our own package the core's traffic would
            // loop through the tunnel: abort.
            Log.e(TAG, "Aborting tunnel: own-package disallow failed (V2Ray would death-spiral)")
            return false
        }

        // Closes the previous TUN fd just before establishing the new one. This is reached only
        // after routing succeeded, so an early false return leaves the old interface untouched.
        // During a rebuild tun2socks has already been stopped, so nothing still reads the fd being
        // closed.
        cleanupInterface()

        val establishedInterface = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN interface", e)
            null
        }

        vpnInterface = establishedInterface

        // Registered only once an fd exists and only on P+, matching the P+ unregister in
        // stopVpnInternal and onDestroy. A failure is logged and the tunnel stays up without the
        // callback.
        if (vpnInterface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request network callback", e)
            }
        }

        return vpnInterface != null
    }

    /** Add the DNS servers chosen by [DnsResolution]; a rejected address is logged and skipped. */
    private fun applyDnsServers(
        builder: VpnService.Builder,
        settings: AppSettings,
    ) {
        val configured = DnsResolution.pickDnsServers(
            mode = settings.dnsResolver,
            customPrimary = settings.customDnsPrimary,
            customSecondary = settings.customDnsSecondary,
            blockAdult = settings.blockAdultContent,
            blockMalware = settings.blockMalware,
            blockAds = settings.blockAds || settings.blockTrackers,
            countryCode = DnsResolution.snapshotCountryCode(this),
            serverPushed = DnsResolution.parseServerPushedDns(
                settings.serverPushedDns,
            ),
            serverLocked = settings.serverPushedDnsForced,
        )
        for (ip in configured) {
            try {
                // addDnsServer throws for an unparsable address. That entry is skipped and the
                // rest still apply; an empty list adds no DNS server.
                builder.addDnsServer(ip)
            } catch (t: Throwable) {
                Log.w(TAG, "Bad DNS '$ip'", t)
            }
        }
    }

    /**
     * Apply [AppSettings.killSwitchMode]:
     * - [KillSwitchMode.OFF], [KillSwitchMode.Auto] — nothing.
     * - [KillSwitchMode.STANDARD] — `setBlocking(true)`.
     * - [KillSwitchMode.LOCKDOWN] — `setBlocking(true)` and the TUN is
     *   marked non-metered; a failing `setMetered` is only logged.
     */
    @SuppressLint("NewApi")
    private fun applyKillSwitch(
        builder: VpnService.Builder,
        settings: AppSettings,
    ) {
        when (settings.killSwitchMode) {
            KillSwitchMode.OFF, KillSwitchMode.Auto -> Unit
            KillSwitchMode.STANDARD -> {
                builder.setBlocking(true)
            }
            KillSwitchMode.LOCKDOWN -> {
                builder.setBlocking(true)
                try {
                    // setMetered exists only from API 29. The NewApi lint check is suppressed, and
                    // the Throwable catch covers releases where the call fails.
                    builder.setMetered(false)
                } catch (t: Throwable) {
                    Log.w(
                        TAG,
                        "applyKillSwitch: setMetered(false) failed; apps refusing metered traffic may stall under lockdown",
                        t,
                    )
                }
            }
        }
    }

    /**
     * Apply the per-app routing rules to [builder]. Returns `false` if
     * our own package could not be excluded; the caller must then abort.
     *
     * - Allow-list mode ([activeAllowedApps] not empty): only the listed
     *   apps (except our own) are tunnelled. If none of them could be
     *   added, fall back to the default tunnel with our own package
     *   excluded.
     * - Otherwise: exclude our own package (critical), then the torrent
     *   apps, then — if split tunnelling is enabled — the user's
     *   split-tunnel apps. Failures for those apps are only logged.
     */
    private fun applySplitTunnel(
        builder: Builder,
        settings: AppSettings,
    ): Boolean {
        val ownPkg = packageName
        if (activeAllowedApps.isNotEmpty()) {
            var any = false
            for (pkg in activeAllowedApps) {
                // Our own package is never allowed, so in allow-list mode the core's own traffic
                // stays outside the tunnel.
                if (pkg == ownPkg) continue
                try {
                    // The platform Builder throws for a package that isn't installed. any records
                    // whether at least one package was accepted.
                    builder.addAllowedApplication(pkg)
                    any = true
                } catch (t: Throwable) {
                    Log.w(TAG, "addAllowedApplication($pkg) failed", t)
                }
            }
            if (!any) {
                Log.w(TAG, "Allow-list resolved to zero installed packages — falling back to default tunnel")
                // No allowed application was added, so switching the builder to disallow mode is
                // still possible here. The Builder rejects mixing allowed and disallowed
                // applications.
                return disallowOwnPackage(builder)
            }
            return true
        }

        // Our own package is excluded first; if that fails, nothing else is added and the tunnel
        // is aborted. Every later call is addDisallowedApplication, keeping the builder in a
        // single mode.
        if (!disallowOwnPackage(builder)) return false
        // Holds every package already excluded, our own included. A package listed in both
        // torrentApps and splitTunnelApps is therefore added once. Only successful adds are
        // recorded, so a failed package is tried again from the second list.
        val dedup = HashSet<String>()
        dedup.add(ownPkg)
        // Torrent apps always bypass the tunnel.
        for (pkg in settings.torrentApps) {
            if (pkg in dedup) continue
            try {
                builder.addDisallowedApplication(pkg)
                dedup.add(pkg)
            } catch (t: Throwable) {
                Log.w(TAG, "addDisallowedApplication($pkg) failed (force-bypass)", t)
            }
        }
        // Torrent apps were excluded above regardless of this switch.
        if (!settings.splitTunnelEnabled) return true
        // User split-tunnel apps bypass the tunnel as well.
        for (pkg in settings.splitTunnelApps) {
            if (pkg in dedup) continue
            try {
                builder.addDisallowedApplication(pkg)
                dedup.add(pkg)
            } catch (t: Throwable) {
                Log.w(TAG, "addDisallowedApplication($pkg) failed", t)
            }
        }
        return true
    }

    /**
     * Exclude our own package from the tunnel. Candidate names are
     * [packageName], the app id literal and [android.content.pm.ApplicationInfo.packageName];
     * the first one accepted by [Builder.addDisallowedApplication] wins.
     * Returns `false` when every candidate failed (caller must abort).
     */
    private fun disallowOwnPackage(builder: Builder): Boolean {
        // An insertion-ordered set, so identical names collapse and each distinct name is tried
        // once, packageName first.
        val aliases = LinkedHashSet<String>()
        runCatching { packageName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { aliases.add(it) }
        runCatching { "com.obdelix.lionvpn" }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { aliases.add(it) }
        runCatching { applicationInfo?.packageName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { aliases.add(it) }

        for (alias in aliases) {
            try {
                builder.addDisallowedApplication(alias)
                Log.i(TAG, "addDisallowedApplication($alias) OK")
                // One accepted name is enough; the remaining names are not tried.
                return true
            } catch (t: Throwable) {
                Log.e(TAG, "addDisallowedApplication($alias) failed", t)
            }
        }
        Log.e(TAG, "CRITICAL: every form of own-package disallow failed (tried $aliases) — V2Ray death-spiral imminent; aborting tunnel.")
        return false
    }

    /**
     * Follows the default network and hands it to the VPN as its
     * underlying network.
     */
    private inner class DefaultNetworkCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            try {
                // Set on both availability and capability changes, so the VPN reports the network
                // seen most recently.
                setUnderlyingNetworks(arrayOf(network))
            } catch (t: Throwable) {
                Log.w(TAG, "setUnderlyingNetworks failed", t)
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            try {
                setUnderlyingNetworks(arrayOf(network))
            } catch (t: Throwable) {
                Log.w(TAG, "setUnderlyingNetworks (caps change) failed", t)
            }
        }

        override fun onLost(network: Network) {
            try {
                // Passing null hands the choice of underlying network back to the system default
                // network.
                setUnderlyingNetworks(null)
            } catch (_: Throwable) {
                // The next onAvailable sets it again.
            }
        }
    }

    private val connectivity: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val defaultNetworkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }
    /**
     * lazy keeps one callback instance for the life of the service. unregisterNetworkCallback only
     * matches the same instance that was registered.
     */
    private val defaultNetworkCallback: DefaultNetworkCallback by lazy { DefaultNetworkCallback() }
}
