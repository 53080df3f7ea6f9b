/*
 * Watches VPN state events from the event bus and keeps at most one connection probe running while
 * the tunnel is connected. Each state event launches a coroutine on the given scope. A CONNECTED
 * event builds and starts a probe from the current connection info, while PAUSED or IDLE stops and
 * clears it. A mutex guards the current probe, and the volatile last state lets a delayed start
 * see that the VPN has left CONNECTED.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionProbeService(
    private val probeFactory: ConnectionProbeFactory,
    eventBus: EventBus,
    private val connectionStatusProvider: ConnectionStatusProvider,
    private val ipInfoFetcher: IpInfoFetcher,
    private val scope: CoroutineScope
) : BusListener {

    private var currentConnectionTest: SingleConnectionProbe? = null

    @Volatile
    private var lastVpnState: VpnState? = null

    private val mutex: Mutex = Mutex()

    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(event: Any) {
        if (event !is VpnStateEvent) {
            return
        }
        // Recorded before launching, so a coroutine that runs late compares against the newest
        // state rather than the one it was launched for.
        lastVpnState = event.vpnState
        scope.launch {
            when {
                event.vpnState == VpnState.CONNECTED -> {
                    LOGGER.debug("Got connected state")
                    mutex.withLock {
                        // An interrupted lookup yields null, so this event starts no probe.
                        val connectionInfo = try {
                            connectionStatusProvider.getConnectionInfo()
                        } catch (ex: InterruptedException) {
                            LOGGER.error(ex)
                            null
                        }
                        // A probe is created only when none exists and the state is still
                        // CONNECTED. For example, an IDLE event arriving during the lookup cancels
                        // the start.
                        connectionInfo?.let { info ->
                            if (currentConnectionTest == null && lastVpnState == VpnState.CONNECTED) {
                                currentConnectionTest = probeFactory
                                    .createSingleConnectionProbe(info)
                                currentConnectionTest?.start()
                                LOGGER.debug("started")
                            }
                        }
                    }
                }
                event.vpnState == VpnState.PAUSED || event.vpnState == VpnState.IDLE -> {
                    val nextState = event.vpnState
                    LOGGER.debug("Got idle/paused state. cancel test")

                    // Only IDLE triggers a prefetch of IP info; PAUSED just stops the probe.
                    if (nextState == VpnState.IDLE) {
                        ipInfoFetcher.prefetch()
                    }

                    mutex.withLock {
                        currentConnectionTest?.stop(nextState)
                        // Clearing the field lets the next CONNECTED event start a fresh probe.
                        currentConnectionTest = null
                    }
                }
            }
        }
    }

    companion object {
        val LOGGER = Logger.create("ConnectionTestService")
    }
}
