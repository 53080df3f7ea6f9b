/*
 * Same forwarding as EventsBroadcast: each received intent goes to the optional EventBus on an IO
 * coroutine, or is ignored when no EventBus is registered.
 */
package unified.vpn.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EventsBroadcastVpn : BroadcastReceiver() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        val eventBus = DepsLocator.instance().optional(EventBus::class.java) ?: return
        scope.launch {
            eventBus.handleEvent(intent)
        }
    }
}
