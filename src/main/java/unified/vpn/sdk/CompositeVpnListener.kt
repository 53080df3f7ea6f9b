/*
 * Relays VPN state changes by posting a bus event at once, then notifying every registered
 * listener in a launched coroutine.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CompositeVpnListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val vpnStateListeners: List<VpnStateListener>,
    private val eventBus: EventBus,
    private val logger: Logger
) : RemoteVpnStateListener {
    override fun vpnStateChanged(state: VpnState, e: Throwable?) {
        logger.debug("Vpn state changed to %s with exception %s", state, e)
        eventBus.post(VpnStateEvent(state))
        // Delivery happens asynchronously, so listeners may run after this method has returned.
        scope.launch {
            // Holding the mutex stops deliveries from overlapping with others that use the same
            // mutex.
            mutex.withLock {
                try {
                    for (vpnListener in vpnStateListeners) {
                        if (e != null) {
                            vpnListener.vpnError(VpnException.cast(e))
                        }
                        vpnListener.vpnStateChanged(state)
                    }
                } catch (error: Throwable) {
                    logger.error(error)
                }
            }
        }
    }
}
