/*
 * Keeps a CnlConfig list per carrier in a local repository built from the given Gson and key-value
 * storage, running every operation as a coroutine in the supplied scope. Each method returns at
 * once and delivers its result or completion on callbackExecutor. Clearing and updating post a
 * NotificationUpdateEvent before the callback is scheduled, so bus listeners can see the change
 * first.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CarrierCnl(
    gson: Gson,
    storeHelper: KeyValueStorage,
    val carrier: String,
    private val eventBus: EventBus,
    private val callbackExecutor: Executor,
    private val scope: CoroutineScope
) : Cnl {
    private val localRepository = CnlLocalRepository(
        gson,
        storeHelper
    )

    /**
     * Always returns true, and the callers in this class ignore that value.
     */
    private fun notifyUpdate(): Boolean {
        eventBus.post(
            NotificationUpdateEvent()
        )
        return true
    }

    override fun clear(completableCallback: CompletableCallback) {
        scope.launch {
            localRepository.clear(carrier)
            notifyUpdate()
            callbackExecutor.execute {
                completableCallback.complete()
            }
        }
    }

    override fun loadList(callback: Callback<List<CnlConfig>>) {
        scope.launch {
            // The load runs in the coroutine, and only the callback is moved onto
            // callbackExecutor.
            val result = localRepository.load(carrier)
            callbackExecutor.execute {
                callback.success(result)
            }
        }
    }

    override fun updateList(
        configs: List<CnlConfig>,
        completableCallback: CompletableCallback
    ) {
        scope.launch {
            localRepository.store(carrier, configs)
            notifyUpdate()
            callbackExecutor.execute {
                completableCallback.complete()
            }
        }
    }
}
