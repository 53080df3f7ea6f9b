/*
 * Supporting services for the SDK: DNS socket I/O handed to VpnRouter, network-state reporting,
 * trusted-network matching, the VPN notification, tracking, connection probes and
 * transport-selection types. Trusted-network checks go from CnlSwitchHandler to CnlConfigService,
 * which compares the current Wi-Fi status with entries from a CnlRepository; CombinedCnlRepository
 * can join local and remote sources. Probe results go from SingleConnectionProbe through
 * SdkConnectionTest, which adds to NetworkFullProbe's bundle, to ProbeResultsUploader and then
 * Tracker.INSTANCE. Tracker only passes events on once a delegate has been set, for example
 * Telemetry, which forwards them to UcrTracker and the daemon.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.xbill.DNS.Message
import org.xbill.DNS.io.TcpIoClient
import org.xbill.DNS.io.UdpIoClient

object TrackingConstants {
    @Retention(AnnotationRetention.SOURCE)
    annotation class GprReason
}

/**
 * On API 33 and later this uses the typed overload. Older releases use the untyped lookup, and
 * clazz.cast checks the result. A missing key yields null on both paths, and a value of another
 * type makes the cast throw ClassCastException.
 */
@Suppress("DEPRECATION")
fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializable(key, clazz) else clazz.cast(getSerializable(key))

/** dnsjava I/O for the SDK's resolver: UDP and TCP sockets kept outside the VPN tunnel. */
class ProtectedIoClient(private val scope: CoroutineScope, val vpnRouter: VpnRouter) : TcpIoClient, UdpIoClient {
    override fun sendAndReceiveUdp(local: InetSocketAddress?, remote: InetSocketAddress, query: Message, data: ByteArray, max: Int,
        timeout: Duration): CompletableFuture<ByteArray> = scope.future { SendAndReceiveUdpBlock(local, timeout, this@ProtectedIoClient, data, remote, max)(this) }

    // Uses the usual DNS-over-TCP framing: a two-byte length prefix, then the message, in both
    // directions.
    override fun sendAndReceiveTcp(local: InetSocketAddress?, remote: InetSocketAddress, query: Message, data: ByteArray,
        timeout: Duration): CompletableFuture<ByteArray> = scope.future {
        Socket().use { socket ->
            vpnRouter.bypassSocket(socket)
            local?.let { socket.bind(it) }
            // soTimeout limits each blocking read, and the same millisecond value limits the
            // connect on the next line. A 5-second Duration gives 5000 ms for both.
            socket.soTimeout = timeout.toMillis().toInt()
            socket.connect(remote, timeout.toMillis().toInt())
            val out = java.io.DataOutputStream(socket.getOutputStream())
            out.writeShort(data.size)
            out.write(data)
            out.flush()
            val input = java.io.DataInputStream(socket.getInputStream())
            // The reply length is read as unsigned, so it falls in the range 0 to 65535. readFully
            // blocks until that many bytes arrive, or it throws on timeout or end of stream.
            ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        }
    }
}

interface ServerIpsRotator { fun rotate(credentials: PartnerApiCredentials): List<CredentialsServer> }

interface ConnectionStatusProvider {
    suspend fun getConnectionInfo(): SdkConnectionInfo?
    suspend fun getConnectionStatus(): ConnectionStatus
}

interface ReportUrlProvider { suspend fun provide(): List<AnalyticsConfig> }

// Network state
class SdkNetworkStatus(val type: TYPE, val ssid: String, val bssid: String, val security: SECURITY) {
    enum class TYPE { NONE, WIFI, MOBILE, LAN }
    enum class SECURITY { UNKNOWN, OPEN, SECURE }
}

class NetworkStatus(val genericNetworkType: GenericNetworkType, val ssid: String, val bssid: String, val security: Security) {
    /**
     * The code is the ordinal, so NONE=0, WIFI=1, MOBILE=2 and LAN=3. Reordering the constants
     * changes every reported code.
     */
    enum class GenericNetworkType { NONE, WIFI, MOBILE, LAN; fun code() = ordinal }
    enum class NetworkType { UNKNOWN, NO_CONNECTION, WiFi, XRTT, CDMA, EDGE, EHRPD, EVDO_0, EVDO_A, EVDO_B, GPRS, HSDPA, HSPA, HSPAP, HSUPA, IDEN, LTE, UMTS, GSM, TD_SCDMA, IWLAN }
    enum class Security { UNKNOWN, OPEN, SECURE }
}

interface NetworkTypeSource {
    fun getNetworkStatus(): NetworkStatus
    fun isVpn(intent: Intent?): Boolean
    fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType
    fun getDetailedNetworkType(): NetworkStatus.NetworkType
    fun getNetworkSecurity(): NetworkStatus.Security
    fun getWifiSignalLevel(): Int
    fun isNetworkIpV6Only(): Boolean
    fun getNetworkTypeRaw(intent: Intent?): Int
}

class NetworkTypeSourceFactory(private val context: Context, private val managerProvider: ManagerProvider, private val observer: ConnectionObserver) {
    fun create(executor: ScheduledExecutorService): NetworkTypeSource = NetworkTypeSourceCompat(context, managerProvider, observer)
}

interface NetworkSource {
    fun start()
    fun release()
    fun getNetwork(): Network?
}

object NetworkSourceFactory {
    fun create(context: Context): NetworkSource = NetworkSourceApi23(context)
}

/** Whether the device has a usable network, checked on the given executor's thread when asked. */
class ConnectionObserver(private val context: Context, private val executor: ScheduledExecutorService) {
    /**
     * Returns false when the connectivity service or the active network is missing, as well as
     * when the network is not connected.
     */
    fun isOnline(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected == true
}

fun interface ConnectionObserverFactory {
    fun create(context: Context, executor: ScheduledExecutorService): ConnectionObserver

    companion object {
        @JvmField
        val DEFAULT = ConnectionObserverFactory { context, executor -> ConnectionObserver(context, executor) }
    }
}

class NetworkStatusProvider(
    private val context: Context, wifiManager: WifiManager?, connectivityManager: ConnectivityManager?,
    private val eventBus: EventBus, private val observer: ConnectionObserver, private val executor: ScheduledExecutorService
) : BaseNetworkStatusProvider(wifiManager, connectivityManager) {
    /**
     * currentSecurityType only exists from API 31 (S), so older devices always report UNKNOWN. On
     * newer devices, any type other than open or unknown counts as SECURE.
     */
    override fun getSecurity(wifiInfo: WifiInfo): SdkNetworkStatus.SECURITY = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> SdkNetworkStatus.SECURITY.UNKNOWN
        wifiInfo.currentSecurityType == WifiInfo.SECURITY_TYPE_OPEN -> SdkNetworkStatus.SECURITY.OPEN
        wifiInfo.currentSecurityType == WifiInfo.SECURITY_TYPE_UNKNOWN -> SdkNetworkStatus.SECURITY.UNKNOWN
        else -> SdkNetworkStatus.SECURITY.SECURE
    }
}

class CompatNetworkStatusProvider(wifiManager: WifiManager?, connectivityManager: ConnectivityManager?) :
    BaseNetworkStatusProvider(wifiManager, connectivityManager) {
    /**
     * Always reports UNKNOWN, whatever the Wi-Fi reports.
     */
    override fun getSecurity(wifiInfo: WifiInfo) = SdkNetworkStatus.SECURITY.UNKNOWN
}

// Trusted networks (CNL)
data class CnlConfig(
    @SerializedName("type") val type: String, @SerializedName("ssid") val ssid: List<String>,
    @SerializedName("bssid") val bssid: List<String>, @SerializedName("action") val action: String
)

interface Cnl {
    fun clear(completableCallback: CompletableCallback)
    fun loadList(callback: Callback<List<CnlConfig>>)
    fun updateList(configs: List<CnlConfig>, completableCallback: CompletableCallback)
}

interface CnlRepository { suspend fun loadAll(): List<CnlConfig> }

/**
 * Stores one JSON list per carrier under the key prefix followed by the carrier id.
 */
class CnlLocalRepository(private val gson: Gson, private val storage: KeyValueStorage) : CnlRepository {
    private val type = object : TypeToken<List<CnlConfig>>() {}.type

    fun clear(carrier: String) = storage.edit().remove(KEY + carrier).apply()
    /**
     * A missing key reads as an empty string, and read turns that into an empty list.
     */
    fun load(carrier: String): List<CnlConfig> = read(storage.getString(KEY + carrier, ""))
    fun store(carrier: String, configs: List<CnlConfig>) = storage.edit().putString(KEY + carrier, gson.toJson(configs)).apply()
    /**
     * Gathers the list of every carrier whose key starts with the prefix into one list, in the
     * order keysForPrefix returns the keys.
     */
    override suspend fun loadAll() = storage.keysForPrefix(KEY).flatMap { read(storage.getString(it, "")) }

    private fun read(json: String): List<CnlConfig> = if (json.isEmpty()) emptyList() else gson.fromJson(json, type)

    private companion object { const val KEY = "pref:cnl:" }
}

class CnlRemoteRepository(private val gson: Gson, private val resourceReader: ResourceReader, private val remote: RemoteSdkConfigSource) : CnlRepository {
    private val type = object : TypeToken<List<CnlConfig>>() {}.type
    /**
     * Each remote section entry is parsed on its own. An entry that fails to parse adds nothing,
     * while the other entries are still used.
     */
    override suspend fun loadAll(): List<CnlConfig> =
        remote.readAll(RemoteSdkConfigSource.cnlConfigSection).flatMap { runCatching { gson.fromJson<List<CnlConfig>>(it.content, type) }.getOrDefault(emptyList()) }
}

class CombinedCnlRepository(private val repositories: List<CnlRepository>) : CnlRepository {
    /**
     * Queries the repositories one after another in list order, so earlier repositories' entries
     * come first. An exception from any repository stops the whole load.
     */
    override suspend fun loadAll() = repositories.flatMap { it.loadAll() }
}

class CnlConfigService(private val networkStatusProvider: BaseNetworkStatusProvider, private val repository: CnlRepository) {
    /** The trusted-network entry matching the current Wi-Fi, if any. */
    suspend fun currentMatch(): CnlConfig? {
        val status = networkStatusProvider.getNetworkStatus()
        // An entry matches on either its SSID list or its BSSID list. When several entries match,
        // the first in load order wins, which with CombinedCnlRepository is the earliest
        // repository's.
        return repository.loadAll().firstOrNull { status.ssid in it.ssid || status.bssid in it.bssid }
    }
}

class CnlSwitchHandler(
    private val cnlConfigService: CnlConfigService, private val observer: ConnectionObserver, private val eventBus: EventBus,
    private val configSource: UnifiedSdkConfigSource, private val scope: CoroutineScope
) {
    /**
     * True when any loaded entry matches the current Wi-Fi.
     */
    suspend fun isTrustedNetwork() = cnlConfigService.currentMatch() != null
}

// Notifications
interface NotificationDelegate {
    fun create(context: Context, config: SdkNotificationConfig, state: VpnState, rx: Long, tx: Long, rxSpeed: Long, txSpeed: Long,
        fallback: NotificationDelegate): Notification
}

/** The SDK's own VPN notification: configured title, state and traffic. */
class DefaultNotificationDelegate(private val cnlSwitchHandler: CnlSwitchHandler) : NotificationDelegate {
    /**
     * Falls back to channel "vpn" and to the app's label when the config gives no channel or
     * title. When connected, the text shows the speeds, for example state text followed by "↓1200
     * B/s ↑300 B/s".
     */
    override fun create(context: Context, config: SdkNotificationConfig, state: VpnState, rx: Long, tx: Long, rxSpeed: Long, txSpeed: Long,
        fallback: NotificationDelegate): Notification =
        Notification.Builder(context, config.channelId ?: "vpn")
            .setContentTitle(config.title ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(if (state == VpnState.CONNECTED) "$state ↓$rxSpeed B/s ↑$txSpeed B/s" else state.toString())
            .setSmallIcon(context.applicationInfo.icon)
            .build()
}

interface Daemon {
    fun interface DaemonCallback { fun onComplete(result: Bundle?) }

    fun start(context: Context)
    fun stop()
    fun getId(): Int
    fun handleMessage(service: Service, args: Bundle, callback: DaemonCallback)
}

typealias DaemonCallback = Daemon.DaemonCallback

class ManageNotificationCallback : DaemonCallback {
    /**
     * Only logs the daemon's result bundle at verbose level.
     */
    override fun onComplete(result: Bundle?) = Logger.create("NotificationManager").verbose("Notification handled: %s", result)
}

/** Sets up the SDK's dependencies in a process that did not run UnifiedSdk.init. */
object DependenciesInitializer {
    /**
     * A registered Gson instance is taken as the sign that the dependencies are already set up.
     * Returns false only when configure throws; it returns true both after configuring and when
     * nothing was needed.
     */
    fun initialize(context: Context): Boolean = runCatching {
        if (DepsLocator.instance().optional(Gson::class.java) == null) UnifiedSdkDeps.configure(context.applicationContext)
    }.isSuccess
}

// Telemetry
fun interface SdkTrackerDelegate { fun track(event: String, params: Bundle) }

enum class Tracker {
    INSTANCE;

    /**
     * Volatile, so a delegate set on one thread is seen by tracking calls on others.
     */
    @Volatile private var delegate: SdkTrackerDelegate? = null

    fun setTrackerDelegate(delegate: SdkTrackerDelegate) { this.delegate = delegate }
    /**
     * Before any delegate is set, events are dropped and the call returns null.
     */
    fun track(event: String, params: Bundle) = delegate?.track(event, params)
}

/** Events for one tracking key, passed to the daemon process that uploads them. */
class UcrTracker(private val daemonService: RemoteDaemonService, private val key: String) {
    fun track(event: String, params: Bundle, key: String, onDone: () -> Unit) {
        // Copies params into a new Bundle, so the caller's bundle is not changed. An empty key
        // falls back to this tracker's key, for example "ucr" from the factory default. onDone
        // runs when the daemon replies, whatever the result.
        daemonService.sendMessageToDaemon(UCR_DAEMON_ID, Bundle(params).apply { putString("event", event); putString("key", key.ifEmpty { this@UcrTracker.key }) }) { onDone() }
    }

    companion object { const val UCR_DAEMON_ID = 1024 }
}

class UcrTrackerFactory(private val daemonService: RemoteDaemonService) {
    fun create(key: String = "ucr") = UcrTracker(daemonService, key)
}

class Telemetry(
    private val configSource: UnifiedSdkConfigSource, private val eventBus: EventBus, private val ucrTracker: UcrTracker,
    private val delegateFactory: TelemetryDelegateFactory, private val scope: CoroutineScope
) : SdkTrackerDelegate {
    override fun track(event: String, params: Bundle) {
        // Passes an empty key, so the tracker's own key is used. The analytics flag is read from
        // storage on every event and defaults to enabled.
        if (configSource.isAnalyticsEnabled()) ucrTracker.track(event, params, "") { }
    }
}

class LatencyCalculator {
    /** Milliseconds a reachability check of the server takes, -1 when it is not reachable. */
    fun calculate(serverIp: String): Long = runCatching {
        val start = System.currentTimeMillis()
        // The elapsed time covers both resolving the name and the check, which waits at most 3000
        // ms. Any exception, such as an unknown host, also gives -1.
        if (InetAddress.getByName(serverIp).isReachable(3000)) System.currentTimeMillis() - start else -1
    }.getOrDefault(-1)
}

class InternalTestFrequency(private val storage: KeyValueStorage) {
    /**
     * A location and server that were never tested read 0, so the gap exceeds DAY (86,400,000 ms)
     * and a test is needed. After testCompleted, needTest stays false for the next 24 hours.
     */
    fun needTest(location: String, serverIp: String) = System.currentTimeMillis() - storage.getLong(key(location, serverIp), 0) > DAY
    fun testCompleted(location: String, serverIp: String) = storage.edit().putLong(key(location, serverIp), System.currentTimeMillis()).apply()

    private fun key(location: String, serverIp: String) = "pref:internal:test:$location:$serverIp"
    private companion object { const val DAY = 24 * 60 * 60 * 1000L }
}

class ConnectionTestEvent private constructor(private val values: Map<String, String>) {
    fun toBundle() = Bundle().apply { values.forEach { (k, v) -> putString(k, v) } }

    class Builder {
        private val values = mutableMapOf<String, String>()
        fun setTransport(v: String) = put("transport", v)
        fun setSessionId(v: String) = put("session_id", v)
        fun setClientIp(v: String) = put("client_ip", v)
        fun setClientCountry(v: String) = put("client_country", v)
        fun setDestCountry(v: String) = put("dest_country", v)
        fun setServerIp(v: String) = put("server_ip", v)
        fun setLat(v: Long) = put("lat", v.toString())
        fun setOptimal(v: Boolean) = put("optimal", v.toString())
        fun setTestName(v: String) = put("test_name", v)
        /**
         * Only the client's carrier id is recorded, under "carrier_id".
         */
        fun setClientInfo(v: ClientInfo) = put("carrier_id", v.carrierId)
        fun setCountryCode(v: String) = put("country_code", v)
        fun setCredentials(v: String) = put("credentials", v)
        /**
         * The map is copied, so later builder calls do not change events already built. Setting
         * the same field twice keeps the last value.
         */
        fun build() = ConnectionTestEvent(values.toMap())
        private fun put(k: String, v: String) = apply { values[k] = v }
    }
}

// Connection probes (main process)
class IpInfoFetcher(private val networkLayer: SdkNetworkLayer) {
    /**
     * Stays 0 until prefetch first runs. It is read from other threads by ProbeResultsUploader.
     */
    @Volatile var lastNetworkChange = 0L
        private set

    /** Marks the cached IP info stale after the network changed. */
    fun prefetch() { lastNetworkChange = System.currentTimeMillis() }
}

class ProbeResultsUploader(private val fetcher: IpInfoFetcher) {
    /**
     * Adds the last network-change time to the caller's bundle itself and sends it through the
     * Tracker singleton, which drops it when no delegate is set.
     */
    fun upload(result: Bundle) = Tracker.INSTANCE.track("connection_probe", result.apply { putLong("network_change", fetcher.lastNetworkChange) })
}

class ProbeConfig(val delaySeconds: Long, val timeoutSeconds: Long)

/** Checks that the network answers while the VPN is up. */
class NetworkFullProbe(private val context: Context, private val vpnRouter: VpnRouter, private val networkTypeSource: NetworkTypeSource) {
    /**
     * The bundle holds only the detailed network type name and the IPv6-only flag.
     * SdkConnectionTest adds the session fields on top of it.
     */
    fun probe(): Bundle = Bundle().apply {
        putString("network", networkTypeSource.getDetailedNetworkType().name)
        putBoolean("ipv6_only", networkTypeSource.isNetworkIpV6Only())
    }
}

class DefaultNetworkProbeFactory {
    fun createNetworkFullProbe(context: Context, vpnRouter: VpnRouter, networkTypeSource: NetworkTypeSource) =
        NetworkFullProbe(context, vpnRouter, networkTypeSource)
}

class SdkConnectionProbe(private val networkLayer: SdkNetworkLayer)

class SdkConnectionTest(private val probe: SdkConnectionProbe, private val networkProbe: NetworkFullProbe, private val statusProvider: ConnectionStatusProvider) {
    suspend fun run(info: SdkConnectionInfo): Bundle = networkProbe.probe().apply {
        putString("location", info.location)
        putString("transport", info.transport)
        putString("country", info.country)
        putString("carrier", info.carrier)
        // Left empty when the status has no successful IP.
        putString("server_ip", statusProvider.getConnectionStatus().getSuccessIpName()?.ip ?: "")
    }
}

class SingleConnectionProbe(private val info: SdkConnectionInfo, private val config: ProbeConfig, private val test: SdkConnectionTest,
    private val uploader: ProbeResultsUploader, private val scope: CoroutineScope) {
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            // The delay is in seconds, so delaySeconds 5 waits 5000 ms before the test runs.
            delay(config.delaySeconds * 1000)
            uploader.upload(test.run(info))
        }
    }

    /**
     * Cancelling during the delay means no test runs and nothing is uploaded; the state argument
     * does not change this.
     */
    fun stop(state: VpnState) { job?.cancel() }
}

class ConnectionProbeFactory(
    private val config: ProbeConfig, private val remoteVpn: RemoteVpn, private val configSource: UnifiedSdkConfigSource,
    private val test: SdkConnectionTest, private val statusProvider: ConnectionStatusProvider, private val uploader: ProbeResultsUploader,
    private val scope: CoroutineScope
) {
    fun createSingleConnectionProbe(info: SdkConnectionInfo) = SingleConnectionProbe(info, config, test, uploader, scope)
}

// Transport selection (VPN process)
interface TransportFactory
interface SwitcherTransportCredentialsSource
interface ConfigPatcherFactory
open class ReconnectExceptionHandler
class TransportFallbackHandler(private val reader: SwitcherParametersReader) : ReconnectExceptionHandler()
class CaptivePortalReconnectionHandler(private val attempts: Int) : ReconnectExceptionHandler()
class SdkConfigRotatorExceptionHandler(private val attempts: Int) : ReconnectExceptionHandler()
/**
 * Pairs transport names with the reconnect handlers that apply to them.
 */
class TransportConfigWithExceptionHandlers(val name: List<String>, val handlers: List<ReconnectExceptionHandler>)


object ConfigReader {
    /** The raw resource named by the application meta-data key, or the default. */
    fun getVpnConfigRawResId(context: Context, key: String, defaultResId: Int): Int =
        context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
            .metaData?.getInt(key, defaultResId) ?: defaultResId
}
