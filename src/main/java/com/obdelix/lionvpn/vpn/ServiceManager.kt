package com.obdelix.lionvpn.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.obdelix.lionvpn.data.AppConfig
import com.obdelix.lionvpn.data.ServerConfig
import com.obdelix.lionvpn.data.preferences.AppPreferences
import go.Seq
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object ServiceManager {

    private const val TAG = "ServiceManager"

    private var coreInitialized = false
    private lateinit var coreController: CoreController

    // Name of the server the core loop was last started for
    private var currentServerName: String = ""

    // Config JSON of the last started core loop
    @Suppress("unused")
    private var currentConfigJson: String = ""

    // Guards against a second connect attempt while one is already in progress.
    @Volatile
    private var isConnectInFlight: Boolean = false

    // ----- VPN state broadcast and its extras -----
    const val BROADCAST_VPN_STATE = "com.obdelix.lionvpn.VPN_STATE"
    const val EXTRA_VPN_RUNNING = "extra_vpn_running"
    const val EXTRA_STOP_REASON = "extra_stop_reason"
    const val STOP_REASON_HEALTH_DEAD = "health_dead"

    /**
     * Emits a `BROADCAST_VPN_STATE` limited to this app's package.
     *
     * If [stopReason] is non-null the broadcast also carries the reason so
     * listeners can tell apart the causes of a stop.
     */
    fun broadcastState(context: Context, running: Boolean, stopReason: String? = null) {
        context.sendBroadcast(Intent(BROADCAST_VPN_STATE).apply {
            putExtra(EXTRA_VPN_RUNNING, running)
            // Without a reason, getStringExtra(EXTRA_STOP_REASON) returns null for listeners.
            if (stopReason != null) putExtra(EXTRA_STOP_REASON, stopReason)
            // Limiting the broadcast to this package keeps other apps from receiving the VPN
            // state.
            setPackage(context.packageName)
        })
    }

    /** Initialize the V2Ray core environment */
    fun initCoreEnv(context: Context) {
        // Wrapped so a missing or broken native library doesn't crash the app;
        // coreInitialized then stays false and the core paths fall back.
        try {
            // The application context is used so this static holder never keeps an Activity alive.
            // It is set before any Libv2ray call.
            Seq.setContext(context.applicationContext)
            Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
            coreController = Libv2ray.newCoreController(CoreCallback())
            // This is set only after coreController is assigned, so every guard on coreInitialized
            // can safely touch the controller.
            coreInitialized = true
            Log.i(TAG, "V2Ray core env initialized: ${Libv2ray.checkVersionX()}")
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to init V2Ray core env (native lib unavailable?)", t)
        }
    }

    /**
     * The flag is checked first so the lateinit coreController is never read before initCoreEnv
     * succeeds. Reading it earlier would throw UninitializedPropertyAccessException.
     */
    val isRunning: Boolean
        get() = coreInitialized && coreController.isRunning

    fun setConnectInFlight(value: Boolean) {
        isConnectInFlight = value
    }

    fun isConnectInFlight(): Boolean = isConnectInFlight

    /**
     * Build the JSON config for the core via [V2RayConfig.buildFullConfig].
     */
    fun buildConfig(
        serverConfig: ServerConfig,
        appConfig: AppConfig = AppConfig(),
        customDns: List<String>? = null,
        isTunMode: Boolean = false
    ): String =
        V2RayConfig.buildFullConfig(serverConfig, appConfig, customDns, isTunMode)

    /** Start Xray-core loop with the given config and TUN fd */
    fun startCoreLoop(configJson: String, serverName: String, tunFd: ParcelFileDescriptor?): Boolean {
        if (!coreInitialized) {
            Log.e(TAG, "Core not initialized")
            return false
        }
        // A second start is refused rather than replacing the running config. Callers must call
        // stopCoreLoop first.
        if (coreController.isRunning) {
            Log.w(TAG, "Core already running")
            return false
        }

        // These are recorded before the start attempt, so getRunningServerName reports this server
        // even if the start then fails.
        currentConfigJson = configJson
        currentServerName = serverName

        // With no TUN descriptor, 0 is passed to startLoop as the fd.
        val fd = tunFd?.fd ?: 0
        return try {
            Log.i(TAG, "Starting core loop for: $serverName (fd=$fd)")
            coreController.startLoop(configJson, fd)
            // Success is judged by isRunning after startLoop returns, not by startLoop itself. A
            // loop that returns without running reports false.
            val running = coreController.isRunning
            if (running) {
                Log.i(TAG, "Core started successfully for: $serverName")
            } else {
                Log.e(TAG, "Core failed to start")
            }
            running
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start core loop", t)
            false
        }
    }

    /** Stop Xray-core loop */
    fun stopCoreLoop() {
        if (coreInitialized && coreController.isRunning) {
            try {
                coreController.stopLoop()
                Log.i(TAG, "Core stopped")
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to stop core loop", t)
            }
        }
    }

    /** Query core stats, returns 0 on failure */
    fun queryStats(tag: String, direct: String): Long {
        return if (coreInitialized) {
            try {
                // Failure and an uninitialized core both return 0, which cannot be told apart from
                // zero traffic.
                coreController.queryStats(tag, direct)
            } catch (_: Throwable) {
                0L
            }
        } else 0L
    }

    /** Measure delay in ms, returns -1 on failure */
    fun measureDelay(url: String = "https://www.google.com/generate_204"): Long {
        // -1 marks both failure and an uninitialized core. Real delays are never negative.
        return if (coreInitialized) {
            try {
                coreController.measureDelay(url)
            } catch (_: Throwable) {
                -1L
            }
        } else -1L
    }

    /** Start the VPN foreground service.
     *
     * @param config      Server to connect to.
     * @param appConfig   User-tunable VPN settings passed to [buildConfig].
     * @param allowedApps Package names for a split tunnel; only sent to the
     *                    service when non-empty.
     * @param isResume    Passed to [buildConfig] as its TUN-mode flag.
     * @param country     Sent as `extra_country` when not blank.
     * @param countryCode Sent as `extra_country_code` when not blank.
     * @param location    Sent as `extra_location` when not blank.
     * @param subProtocol Sent as `extra_sub_protocol` when not blank.
     */
    fun startVpnService(
        context: Context,
        config: ServerConfig,
        appConfig: AppConfig = AppConfig(),
        allowedApps: Set<String> = emptySet(),
        isResume: Boolean = false,
        country: String? = null,
        countryCode: String? = null,
        location: String? = null,
        subProtocol: String? = null,
        serverId: Long = -1L,
        isPremium: Boolean = false,
        flagCode: String? = null,
        flagBitmap: Bitmap? = null
    ) {
        try {
            // DNS servers are picked from the stored settings; on any failure
            // null is passed so the config keeps the V2Ray default DNS.
            val resolvedDns = runCatching {
                // This blocks the calling thread until the settings flow emits its first value.
                // Any exception there lands in runCatching and yields null DNS.
                val settings = runBlocking { AppPreferences.get(context).settings.first() }
                DnsResolution.pickDnsServers(
                    settings.dnsResolver,
                    settings.customDnsPrimary,
                    settings.customDnsSecondary,
                    settings.blockAdultContent,
                    settings.blockMalware,
                    settings.blockAds || settings.blockTrackers,
                    DnsResolution.snapshotCountryCode(context),
                    DnsResolution.parseServerPushedDns(settings.serverPushedDns),
                    settings.serverPushedDnsForced
                )
            }
                .onFailure { Log.w(TAG, "DNS pick failed; falling back to V2Ray default", it) }
                .getOrNull()

            // isResume becomes the TUN-mode flag of the built config.
            val configJson = buildConfig(config, appConfig, resolvedDns, isResume)
            val intent = Intent(context, V2RayVpnService::class.java).apply {
                action = V2RayVpnService.ACTION_START
                putExtra(V2RayVpnService.EXTRA_CONFIG_JSON, configJson)
                putExtra(V2RayVpnService.EXTRA_SERVER_NAME, config.displayName)
                country?.takeIf { it.isNotBlank() }?.let {
                    putExtra(V2RayVpnService.EXTRA_COUNTRY, it)
                }
                countryCode?.takeIf { it.isNotBlank() }?.let {
                    putExtra(V2RayVpnService.EXTRA_COUNTRY_CODE, it)
                }
                location?.takeIf { it.isNotBlank() }?.let {
                    putExtra(V2RayVpnService.EXTRA_LOCATION, it)
                }
                subProtocol?.takeIf { it.isNotBlank() }?.let {
                    putExtra(V2RayVpnService.EXTRA_SUB_PROTOCOL, it)
                }
                // Only positive ids are sent, so the default -1 and 0 both mean no
                // extra_server_id.
                if (serverId > 0L) {
                    putExtra(V2RayVpnService.EXTRA_SERVER_ID, serverId)
                }
                // This is always sent, so the service sees false rather than a missing extra.
                putExtra("extra_is_premium", isPremium)
                flagCode?.takeIf { it.isNotBlank() }?.let {
                    putExtra(V2RayVpnService.EXTRA_FLAG_CODE, it)
                }
                flagBitmap?.let {
                    putExtra(V2RayVpnService.EXTRA_FLAG_BITMAP, it)
                }
                // An empty set sends no extra at all, rather than an empty list.
                if (allowedApps.isNotEmpty()) {
                    putStringArrayListExtra(
                        V2RayVpnService.EXTRA_ALLOWED_APPS,
                        ArrayList(allowedApps)
                    )
                }
            }
            // The started service must call startForeground within the system time limit, or
            // Android stops it.
            context.startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service", e)
        }
    }

    /**
     * Returns the [Intent] from VpnService.prepare, or `null` if Android
     * already considers the VPN prepared. A SecurityException or other
     * RuntimeException from VpnService.prepare is logged and also yields
     * `null` ("permission unavailable").
     */
    fun prepareVpn(context: Context): Intent? {
        return try {
            VpnService.prepare(context)
        } catch (e: SecurityException) {
            Log.w(TAG, "VpnService.prepare SecurityException — treating as 'permission unavailable'", e)
            null
        } catch (e: RuntimeException) {
            Log.w(TAG, "VpnService.prepare unexpected RuntimeException", e)
            null
        }
    }

    /** Whether V2RayVpnService is in the ActivityManager's running-services
     * list. Returns `false` if the lookup fails. */
    fun isVpnServiceRunning(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            val running = am.getRunningServices(Int.MAX_VALUE)
            val target = V2RayVpnService::class.java.name
            running.any { it.service.className == target }
        } catch (e: Exception) {
            Log.w(TAG, "isVpnServiceRunning lookup failed", e)
            false
        }
    }

    /** Whether the WireGuard backend's VPN service is in the running-services
     * list. Returns `false` if the lookup fails. */
    fun isWireGuardServiceRunning(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            val running = am.getRunningServices(Int.MAX_VALUE)
            running.any {
                // This is a binary class name, so the nested class is written with $.
                it.service.className == "com.wireguard.android.backend.GoBackend\$VpnService"
            }
        } catch (e: Exception) {
            Log.w(TAG, "isWireGuardServiceRunning lookup failed", e)
            false
        }
    }

    /** Stop the VPN foreground service */
    fun stopVpnService(context: Context) {
        try {
            val intent = Intent(context, V2RayVpnService::class.java).apply {
                action = V2RayVpnService.ACTION_STOP
            }
            // Stopping is sent as an action through startService, so the running service handles
            // its own teardown. A background-start IllegalStateException is caught below.
            context.startService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN service", e)
        }
    }

    /** Get the name of the currently running server */
    fun getRunningServerName(): String = currentServerName

    /** Core callback handler for receiving status updates from xray */
    class CoreCallback : CoreCallbackHandler {

        override fun startup(): Long {
            Log.i(TAG, "CoreCallback: startup")
            return 0L
        }

        override fun shutdown(): Long {
            Log.i(TAG, "CoreCallback: shutdown")
            return 0L
        }

        /**
         * Only nonzero codes are logged. Every callback returns 0 regardless of input.
         */
        override fun onEmitStatus(code: Long, msg: String?): Long {
            if (code != 0L) {
                Log.w(TAG, "CoreCallback: error status code=$code msg=$msg")
            }
            return 0L
        }
    }
}
