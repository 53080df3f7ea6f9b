/*
 * Exposes the SDK contract and a static facade through which callers get named instances and
 * change process-wide settings. Instance lookups, resets and most settings go straight to
 * UnifiedSdkGlobal. Listener registration and the state and traffic queries are launched on a
 * private single-thread coroutine scope. init configures UnifiedSdkDeps with the context before it
 * publishes a new UnifiedSdkGlobal through SdkInitProvider.global. Every getInstance overload
 * without a name passes DEFAULT, so all of those calls resolve the same name.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Per-instance contract: it hands out the VPN, backend and Cnl objects and answers info and
 * application-config requests through callbacks.
 */
interface UnifiedSdk {
    fun getVpn(): Vpn

    @Deprecated("Deprecated")
    fun getConfig(): Config

    @Deprecated("Deprecated")
    fun getRemoteConfig(): RemoteConfig

    fun getBackend(): Backend

    fun getCnl(): Cnl

    fun getApplicationConfig(callback: SingleCallback<String>)

    fun clear()

    fun getInfo(callback: Callback<SdkInfo>)

    companion object {
        // This is the name every getInstance overload without a name passes to UnifiedSdkGlobal.
        const val DEFAULT = "[vpnAccess]"
        const val COUNTRY_OPTIMAL = ""

        // The dispatcher has one dedicated thread, so coroutines launched below start in the order
        // the calls were made. The public methods return before that work runs.
        private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        // This executor is handed to withCallback by getVpnState and getTrafficStats.
        private val callbackExecutor = UnifiedSdkGlobal.CALLBACK_EXECUTOR

        @JvmStatic
        fun init(context: Context) {
            // The context goes to UnifiedSdkDeps first, and only then is the global object built
            // from the same context and stored.
            UnifiedSdkDeps.configure(context)
            SdkInitProvider.global = UnifiedSdkGlobal(context)
        }

        @JvmStatic
        fun setLoggingLevel(loggingLevel: Int) {
            UnifiedSdkGlobal.setLoggingLevel(loggingLevel)
        }

        // Registers the transports the VPN engine may start, then completes the callback.
        @JvmStatic
        fun update(transportConfigs: List<TransportConfig>, callback: CompletableCallback) {
            // TransportRegistry.update runs synchronously on the caller's thread, so the callback
            // completes only after it returns.
            TransportRegistry.update(transportConfigs)
            callback.complete()
        }

        @JvmStatic
        fun addVpnStateListener(listener: VpnStateListener) {
            // The listener is wrapped before it is registered; removal below wraps it the same way.
            scope.launch {
                suspendAddVpnStateListener(StateVpnListener(listener))
            }
        }

        @SuppressLint("ImplicitSamInstance")
        @JvmStatic
        fun removeVpnStateListener(listener: VpnStateListener) {
            scope.launch {
                suspendRemoveVpnStateListener(StateVpnListener(listener))
            }
        }

        @JvmStatic
        fun addTrafficListener(listener: TrafficListener) {
            // Traffic listeners are passed through as they are, unlike VPN state listeners, which
            // are wrapped in StateVpnListener.
            scope.launch {
                addTrafficListenerSuspend(listener)
            }
        }

        @JvmStatic
        fun removeTrafficListener(listener: TrafficListener) {
            scope.launch {
                removeTrafficListenerSuspend(listener)
            }
        }

        @JvmStatic
        fun addVpnCallListener(listener: VpnCallback<Parcelable>) {
            // Registration takes only VpnCallback of Parcelable.
            scope.launch {
                addVpnCallListenerSuspend(listener)
            }
        }

        @JvmStatic
        fun removeVpnCallListener(listener: VpnCallback<*>) {
            // Removal accepts a VpnCallback of any type argument.
            scope.launch {
                removeVpnCallListenerSuspend(listener)
            }
        }

        @JvmStatic
        fun clearInstances() {
            UnifiedSdkGlobal.clearInstances()
        }

        @JvmStatic
        fun clearInstance(name: String) {
            UnifiedSdkGlobal.clearInstance(name)
        }

        @JvmStatic
        fun update(notificationConfig: SdkNotificationConfig) {
            UnifiedSdkGlobal.update(notificationConfig)
        }

        @JvmStatic
        fun update(callbackMode: UnifiedSdkConfig.CallbackMode) {
            UnifiedSdkGlobal.update(callbackMode)
        }

        @JvmStatic
        fun update(urls: List<String>) {
            UnifiedSdkGlobal.update(urls)
        }

        @JvmStatic
        fun reset(force: Boolean, callback: CompletableCallback) {
            // force and the callback are forwarded unchanged, so UnifiedSdkGlobal decides when the
            // callback completes.
            UnifiedSdkGlobal.reset(force, callback)
        }

        @JvmStatic
        fun setAnalyticsEnabled(enabled: Boolean) {
            UnifiedSdkGlobal.setAnalyticsEnabled(enabled)
        }

        @JvmStatic
        fun setReconnectionEnabled(enabled: Boolean) {
            UnifiedSdkGlobal.setReconnectionEnabled(enabled)
        }

        @JvmStatic
        fun setUseFallbackUrls(useFallbackUrls: Boolean) {
            // This setter acts on the object returned by UnifiedSdkGlobal.getInstance() instead of
            // a static setter, as getStatus does.
            UnifiedSdkGlobal.getInstance().setUseFallbackUrls(useFallbackUrls)
        }

        @JvmStatic
        fun getStatus(callback: Callback<SessionInfo>) {
            UnifiedSdkGlobal.getInstance().getStatus(callback)
        }

        @JvmStatic
        fun getVpnState(callback: Callback<VpnState>) {
            // The suspend query runs on the single-thread scope. withCallback receives
            // callbackExecutor and the callback to deliver its result.
            scope.withCallback(callbackExecutor, callback) {
                suspendGetVpnState()
            }
        }

        @JvmStatic
        fun getTrafficStats(callback: Callback<TrafficStats>) {
            scope.withCallback(callbackExecutor, callback) {
                suspendGetTrafficStats()
            }
        }

        @JvmStatic
        fun getInstance(): UnifiedSdk {
            return getInstance(DEFAULT)
        }

        @JvmStatic
        fun getInstance(clientInfo: ClientInfo, config: UnifiedSdkConfig): UnifiedSdk {
            return getInstance(DEFAULT, clientInfo, config)
        }

        @JvmStatic
        fun getInstance(clientInfo: ClientInfo): UnifiedSdk {
            // The config comes from an untouched builder, so this instance gets the builder's
            // defaults.
            return getInstance(DEFAULT, clientInfo, UnifiedSdkConfig.newBuilder().build())
        }

        @JvmStatic
        fun getInstance(name: String): UnifiedSdk {
            return UnifiedSdkGlobal.getInstance(name)
        }

        @JvmStatic
        fun getInstance(name: String, clientInfo: ClientInfo, config: UnifiedSdkConfig): UnifiedSdk {
            return UnifiedSdkGlobal.getInstance(name, clientInfo, config)
        }
    }
}
