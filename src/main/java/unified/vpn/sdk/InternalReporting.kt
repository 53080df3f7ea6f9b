/*
 * Measures latency to the connected VPN node after the connection succeeds, and reports the result
 * as a "node_ping" event. Bus events start coroutines in the given scope. A CONNECTED state, with
 * analytics enabled, pulls session info and calls test. After a pause, test collects server and
 * client IPs, countries and latency into a ConnectionTestEvent. It hands that event to the UCR
 * tracker, whose callback forwards it to a delegate built from config under a mutex. The delegate
 * is rebuilt at construction and on each ConfigUpdatedEvent.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InternalReporting(
    private val configSource: UnifiedSdkConfigSource,
    private val delegateFactory: TelemetryDelegateFactory,
    private val latencyCalculator: LatencyCalculator,
    private val ucrTracker: UcrTracker,
    private val testFrequency: InternalTestFrequency,
    private val gson: Gson,
    eventBus: EventBus,
    private val sessionProvider: SessionProvider,
    private val scope: CoroutineScope,
) : BusListener {

    /**
     * Stays null until the first configure coroutine finishes, and trackOnDelegate skips tracking
     * while it is null.
     */
    @Volatile
    private var internalDelegate: SdkTrackerDelegate? = null

    /**
     * Holds the running test, so that overlapping calls to test can be dropped.
     */
    private var testFuture: Job? = null

    private val mutex = Mutex()

    init {
        // Registration happens before configure runs, so an early report may find no delegate yet.
        eventBus.register(this)
        scope.launch {
            configure()
        }
    }

    private suspend fun configure() {
        val delegateConfig = configSource.internalTrackerDelegate()
        mutex.withLock {
            internalDelegate = delegateFactory.createDelegate(delegateConfig)
        }
    }

    private fun getClientCountry(credentials: PartnerApiCredentials?): String {
        return credentials?.userCountry ?: ""
    }

    /**
     * When credentials are null or have an empty clientIp, the address comes from a public IP
     * lookup instead.
     */
    private fun getClientIp(credentials: PartnerApiCredentials?): String {
        val ip = credentials?.clientIp ?: ""
        return if (TextUtils.isEmpty(ip)) {
            AndroidExtensions.getPublicIP()
        } else ip
    }

    /**
     * Only the first server's country is used; null credentials or an empty server list give "".
     */
    private fun getDestCountry(credentials: PartnerApiCredentials?): String {
        val credentials = credentials ?: return ""
        for (server in credentials.servers) {
            return server.country
        }
        return ""
    }

    /**
     * Prefers the first successInfo IP over credentials. For example, empty successInfo and
     * servers [a, b] give a's address, and nothing at all gives "".
     */
    private fun getFirstServerIp(
        connectionStatus: ConnectionStatus,
        credentials: PartnerApiCredentials?,
    ): String {
        for (successInfo in connectionStatus.successInfo) {
            return successInfo.ip
        }
        val credentials = credentials ?: return ""
        for (server in credentials.servers) {
            return server.address
        }
        return ""
    }

    private suspend fun reportOnVpnStateChanged(event: VpnStateEvent) {
        // Every state other than CONNECTED is ignored, so disconnects never start a test.
        if (VpnState.CONNECTED != event.vpnState) {
            return
        }
        if (configSource.isAnalyticsEnabled()) {
            val sessionInfo = sessionProvider.provide()
            test(
                transport = sessionInfo.connectionStatus.protocol,
                sessionId = sessionInfo.connectionStatus.sessionId,
                location = sessionInfo.sessionConfig.location,
                credentials = sessionInfo.credentials,
                connectionStatus = sessionInfo.connectionStatus,
                clientInfo = sessionInfo.clientInfo,
            )
        }
    }

    private fun reportTestComplete(location:String, serverIp:String, event: ConnectionTestEvent) {
        val extras = Bundle()
        extras.putString("internal_extra_action", "node_ping")
        extras.putString("internal_extra_data", gson.toJson(event))
        // The delegate receives the event only through this callback, while testCompleted below is
        // recorded right after the track call.
        ucrTracker.track(
            "perf",
            extras,
            TRACKER_KEY
        ) {
            trackOnDelegate("node_ping", event.toBundle())
        }
        testFrequency.testCompleted(location, serverIp)
    }

    override fun onReceiveEvent(event: Any) {
        when (event) {
            is VpnStateEvent -> scope.launch {
                reportOnVpnStateChanged(event)
            }

            is ConfigUpdatedEvent -> scope.launch { configure() }
        }
    }

    private fun trackOnDelegate(eventName: String, bundle: Bundle) {
        scope.launch {
            val delegate = mutex.withLock {
                internalDelegate
            }
            if (null != delegate) {
                LOGGER.verbose("Has delegate. Insert")
                delegate.track(eventName, bundle)
            } else {
                LOGGER.verbose("No tracking delegate. Skip")
            }
        }
    }

    fun test(
        transport: String,
        sessionId: String,
        location: String,
        credentials: PartnerApiCredentials?,
        connectionStatus: ConnectionStatus,
        clientInfo: ClientInfo,
    ) {
        // A test is already in progress
        if (null != testFuture && testFuture?.isActive == true) {
            // A call made while the previous job is still active is dropped, not queued.
            return
        }
        testFuture = scope.launch {
            // Waits 2000 ms after connecting before resolving the server and measuring latency.
            delay(2000)
            val serverIp = getFirstServerIp(connectionStatus, credentials)
            // A skipped test never reaches reportTestComplete, so testCompleted is not recorded
            // for it.
            if (!testFrequency.needTest(location, serverIp)) {
                return@launch
            }
            val clientIp = getClientIp(credentials)
            val clientCountry = getClientCountry(credentials)
            val destCountry = getDestCountry(credentials)
            val pathLat = latencyCalculator.calculate(serverIp)

            val connectionTestEvent = ConnectionTestEvent.Builder()
                .setTransport(transport)
                .setSessionId(sessionId)
                .setClientIp(clientIp)
                .setClientCountry(clientCountry)
                .setDestCountry(destCountry)
                .setServerIp(serverIp)
                .setLat(pathLat)
                .setOptimal(location.isEmpty())
                .setTestName("node_ping")
                .setClientInfo(clientInfo)
                .setCountryCode(location)
                .setCredentials(gson.toJson(credentials))
                .build()
            reportTestComplete(location, serverIp, connectionTestEvent)
        }
    }

    interface SessionProvider {
        suspend fun provide(): SessionInfo
    }

    companion object {
        const val TRACKER_KEY = "internal"
        private val LOGGER = Logger.create("Telemetry")
    }
}
