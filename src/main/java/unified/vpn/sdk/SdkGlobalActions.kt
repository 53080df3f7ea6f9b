/*
 * Provides suspend wrappers over UnifiedSdkGlobal's listener and state calls, a registry of
 * transport configs, and action blocks that change settings on the global config source. Each
 * *Action function returns a suspend block to be run later in a CoroutineScope. The block looks up
 * the config source when it runs, not when it is built. withCallback and withCompletableCallback
 * bridge such blocks to callbacks delivered through an Executor.
 */
package unified.vpn.sdk

import android.os.Parcelable
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

internal suspend fun suspendAddVpnStateListener(listener: VpnStateListener) = UnifiedSdkGlobal.addVpnStateListener(listener)
internal suspend fun suspendRemoveVpnStateListener(listener: VpnStateListener) = UnifiedSdkGlobal.removeVpnStateListener(listener)
internal suspend fun addTrafficListenerSuspend(listener: TrafficListener) = UnifiedSdkGlobal.addTrafficListener(listener)
internal suspend fun removeTrafficListenerSuspend(listener: TrafficListener) = UnifiedSdkGlobal.removeTrafficListener(listener)
internal suspend fun addVpnCallListenerSuspend(listener: VpnCallback<Parcelable>) = UnifiedSdkGlobal.addVpnCallListener(listener)
internal suspend fun removeVpnCallListenerSuspend(listener: VpnCallback<*>) = UnifiedSdkGlobal.removeVpnCallListener(listener)
internal suspend fun suspendGetVpnState() = UnifiedSdkGlobal.getVpnState()
internal suspend fun suspendGetTrafficStats() = UnifiedSdkGlobal.getTrafficStats()

/** Transports registered by UnifiedSdk.update; the engine starts only sessions whose transport is registered. */
object TransportRegistry {
    // A copy-on-write list, so iteration always sees a stable snapshot. Both methods below are
    // additionally synchronized on the object.
    private val transports = java.util.concurrent.CopyOnWriteArrayList<TransportConfig>()

    @Synchronized
    fun update(configs: List<TransportConfig>) {
        // Replaces entries by name: existing entries that share a name with any new config are
        // removed first, then all new configs are appended. Example: [a, b] updated with [b']
        // gives [a, b']. Duplicate names within configs are all kept.
        transports.removeAll { c -> configs.any { it.name == c.name } }
        transports.addAll(configs)
    }

    @Synchronized
    fun isRegistered(name: String) = transports.any { it.name == name }
}

/**
 * Looked up on each access, so an action uses the instance that is current when it runs.
 */
private val configSource get() = UnifiedSdkGlobal.getInstance().configSource

internal fun registeredAction(name: String, carrier: String): suspend CoroutineScope.() -> Unit = {
    Logger.create("UnifiedSDK").debug("Registered %s for carrier %s", name, carrier)
}
internal fun unregisterAction(name: String): suspend CoroutineScope.() -> Unit = {
    Logger.create("UnifiedSDK").debug("Unregistered %s", name)
}
internal fun setUseFallbackUrlsAction(use: Boolean): suspend CoroutineScope.() -> Unit = { configSource.setUseFallbackUrls(use) }
internal fun setAnalyticsEnabledAction(enabled: Boolean): suspend CoroutineScope.() -> Unit = { configSource.setAnalyticsEnabled(enabled) }
internal fun setReconnectionEnabledAction(enabled: Boolean): suspend CoroutineScope.() -> Unit = { configSource.setReconnectionEnabled(enabled) }
internal fun updateUrlsAction(urls: List<String>): suspend CoroutineScope.() -> Unit = { configSource.setBackendUrls(urls) }
/**
 * The config is always set. NotificationUpdateEvent is posted only if an EventBus is registered.
 */
internal fun updateNotificationAction(config: SdkNotificationConfig): suspend CoroutineScope.() -> Unit = {
    configSource.notificationConfig = config
    DepsLocator.instance().optional(EventBus::class.java)?.post(NotificationUpdateEvent())
}
/**
 * Stops every registered VPN and, with allData, also logs every backend out. Each call is wrapped
 * in runCatching, so one failure does not stop the rest.
 */
internal fun resetAction(allData: Boolean): suspend CoroutineScope.() -> Unit = {
    val holder = DepsLocator.instance().provide(CarrierDepsHolder::class.java)
    holder.vpns.values.forEach { runCatching { it.stop("a_reset") } }
    if (allData) holder.backends.values.forEach { runCatching { it.logout(android.os.Bundle()) } }
}

internal fun <T> withCallback(scope: CoroutineScope, executor: Executor, callback: Callback<T>, block: suspend () -> T) =
    scope.withCallback(executor, callback, block)

/**
 * The block receives the same scope the call was started in.
 */
internal fun withCompletableCallback(scope: CoroutineScope, executor: Executor, callback: CompletableCallback, block: suspend CoroutineScope.() -> Unit) =
    scope.withCompletableCallback(executor, callback) { block(scope) }

internal suspend fun onCarrierLogin(sdk: UnifiedSdkConcrete) {
    Logger.create("UnifiedSDK").debug("Carrier %s logged in", sdk.clientInfo.carrierId)
}

internal suspend fun onVpnStateSuccess(event: StateSwitchEvent, state: VpnState, sdk: UnifiedSdkConcrete) {
    // Stops the VPN only when the new state is CONNECTED and the event's first state is IDLE.
    if (state == VpnState.CONNECTED && event.state.first == VpnState.IDLE.name) sdk.getVpn().stop("a_switch", CompletableCallback.EMPTY)
}
