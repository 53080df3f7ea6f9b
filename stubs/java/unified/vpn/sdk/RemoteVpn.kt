// Stand-in for the VPN process and its Hydra engine: runs each session in-process over TCP to the server named in the session's credentials.
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteVpn(
    private val bundles: LargeBundleHandler,
    private val service: RemoteServiceImpl,
    private val serializer: VpnCredentialsSerializer,
    callDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) {
    private val scope = CoroutineScope(SupervisorJob() + callDispatcher)
    private val stateListeners = CopyOnWriteArrayList<RemoteVpnStateListener>()
    private val callbacks = CopyOnWriteArrayList<VpnCallback<Parcelable>>()
    private val trafficListeners = CopyOnWriteArrayList<TrafficListener>()
    @Volatile private var state = VpnState.IDLE
    @Volatile private var lastCredentials: CredentialsResponse? = null
    @Volatile private var status = ConnectionStatus.empty()
    @Volatile private var bytesTx = 0L
    @Volatile private var bytesRx = 0L
    private var session: Job? = null

    fun addVpnListener(listener: RemoteVpnStateListener) { stateListeners.add(listener) }
    fun addVpnCallback(callback: VpnCallback<Parcelable>) { callbacks.add(callback) }
    fun addTrafficListener(listener: TrafficListener) { trafficListeners.add(listener) }

    fun getState() = state
    fun getTrafficStats() = TrafficStats(bytesTx, bytesRx)
    fun getConnectionStatus() = status
    fun getLastCredentials() = lastCredentials
    fun transportBundleOperation(operation: Int, bundle: Bundle): Bundle? =
        if (operation == 1) Bundle().apply { putString("extra:last:config", lastCredentials?.config) } else null

    fun start(request: VpnSessionRequest, callback: CompletableCallback) {
        scope.launch {
            session?.cancelAndJoin()
            session = launch { connect(request, callback) }
        }
    }

    /** One session: credentials, the first exchange with the server, then keep-alive until stopped. */
    private suspend fun connect(request: VpnSessionRequest, callback: CompletableCallback) {
        val server: CredentialsServer
        val credentials: PartnerApiCredentials
        try {
            val reader = SwitcherParametersReader(DepsLocator.instance().provide(Gson::class.java))
            setState(VpnState.CONNECTING_CREDENTIALS)
            val session = reader.readSessionRequest(request).sessionConfig
            if (!TransportRegistry.isRegistered(session.transport)) throw InvalidTransportException()
            val response = DepsLocator.instance().provide(SwitchableCredentialsSource::class.java).load(request)
            lastCredentials = response
            setState(VpnState.CONNECTING_VPN)
            credentials = reader.credentialsFromResponse(response) ?: throw VpnTransportException(1, "No credentials")
            server = credentials.servers.firstOrNull() ?: throw VpnTransportException(2, "No server in credentials")
            bytesTx = 0
            bytesRx = 0
            exchange(server, credentials)
            status = ConnectionStatus(session.transport, session.getSessionId(), listOf(IpName(server.address, server.name)))
        } catch (e: CancellationException) {
            callback.error(VpnException("Connection cancelled"))
            throw e
        } catch (e: Exception) {
            setState(VpnState.IDLE, e)
            callback.error(VpnException.cast(e))
            return
        }
        setState(VpnState.CONNECTED)
        callback.complete()
        keepAlive(server, credentials)
    }

    fun stop(reason: String, callback: CompletableCallback) {
        scope.launch {
            session?.cancelAndJoin()
            session = null
            if (state != VpnState.IDLE) {
                setState(VpnState.DISCONNECTING)
                status = ConnectionStatus.empty()
                setState(VpnState.IDLE)
            }
            callback.complete()
        }
    }

    /** Checks the session with its server every second while connected; the bytes it moves are the session's traffic. */
    private suspend fun keepAlive(server: CredentialsServer, credentials: PartnerApiCredentials) {
        try {
            while (true) {
                delay(1000)
                exchange(server, credentials)
                trafficListeners.forEach { it.onTrafficUpdate(bytesTx, bytesRx) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status = ConnectionStatus.empty()
            setState(VpnState.IDLE, e)
        }
    }

    /**
     * The real SDK routes the device's traffic through a VPN tunnel. This stub opens no tunnel:
     * each check is one short HTTP request and reply to the credentials' server, and nothing else
     * the device sends passes through the session.
     */
    private suspend fun exchange(server: CredentialsServer, credentials: PartnerApiCredentials) = withContext(ioDispatcher) {
        val query = "username=" + URLEncoder.encode(credentials.username, "UTF-8") + "&password=" + URLEncoder.encode(credentials.password, "UTF-8")
        val request = "GET /user/verify?$query HTTP/1.1\r\nHost: ${server.address}\r\nConnection: close\r\n\r\n".toByteArray()
        val reply = Socket().use { socket ->
            socket.connect(InetSocketAddress(server.address, server.port), 10_000)
            socket.soTimeout = 10_000
            socket.getOutputStream().apply { write(request); flush() }
            socket.getInputStream().readBytes()
        }
        bytesTx += request.size
        bytesRx += reply.size
        val code = String(reply, Charsets.ISO_8859_1).substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
        if (code != 200) throw VpnTransportException(code, "Session refused by server ${server.address}: HTTP $code")
    }

    private fun setState(newState: VpnState, e: Throwable? = null) {
        state = newState
        stateListeners.forEach { it.vpnStateChanged(newState, e) }
    }
}
