/*
 * Fans each traffic update out by posting an event on the bus synchronously, then notifying every
 * wrapped listener in a launched coroutine.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CompositeTrafficListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val trafficListeners: List<TrafficListener>,
    private val eventBus: EventBus,
    private val logger: Logger
) : TrafficListener {
    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        logger.debug("onTrafficUpdate tx: %d rx: %d", bytesTx, bytesRx)
        eventBus.post(VpnTrafficEvent(bytesRx, bytesTx))
        scope.launch {
            // Holding the shared mutex keeps the deliveries of two updates from overlapping.
            mutex.withLock {
                trafficListeners.forEach {
                    try {
                        it.onTrafficUpdate(bytesTx, bytesRx)
                    } catch (e: Throwable) {
                        logger.error(e)
                    }
                }
            }
        }
    }

}
