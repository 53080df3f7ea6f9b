/*
 * Holds the process-wide SDK state: on construction it pulls its collaborators from DepsLocator
 * and hooks composite listeners into the remote VPN delegate, so that registered state, call and
 * traffic listeners are fanned out on the callback executor. It also sets up telemetry,
 * notifications, connection probing and logging, depending on which process it runs in. Named
 * UnifiedSdkConcrete instances live in a map keyed by name. One companion Mutex guards their
 * creation and removal as well as the three listener lists. Setters launch fire-and-forget work on
 * an IO scope, while status and reset report back through callbacks on CALLBACK_EXECUTOR.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Parcelable
import bolts.Task
import com.anchorfree.toolkit.utils.ObjectHelper
import com.google.gson.Gson
import java.net.DatagramSocket
import java.net.Socket
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UnifiedSdkGlobal internal constructor(private val context: Context) {

    /**
     * Concurrent map, because getInstance(name) reads it without taking the mutex while creation
     * and removal write to it under the mutex.
     */
    private val sdkMap: MutableMap<String, UnifiedSdkConcrete> = ConcurrentHashMap()
    /**
     * Plain ArrayList, so every add and remove goes through the companion under mutex; the same
     * mutex is handed to the composite listener built in init.
     */
    private val vpnStateListeners: MutableList<VpnStateListener> = ArrayList()
    private val vpnCallbacks: MutableList<VpnCallback<Parcelable>> = ArrayList()
    private val trafficCallbacks: MutableList<TrafficListener> = ArrayList()
    private val eventBus: EventBus
    private val remoteVpn: RemoteVpnSuspend
    internal val configSource: UnifiedSdkConfigSource
    internal val storeHelper: KeyValueStorage
    private val gson: Gson
    private val backgroundScope: CoroutineScope
    val credentialsSource: SwitchableCredentialsSource
    private val sessionInfoUseCase: SessionInfoUseCase
    private val logDelegate: UnifiedLogDelegate

    init {
        eventBus = DepsLocator.instance().provide(EventBus::class.java)
        remoteVpn = DepsLocator.instance().provide(RemoteVpnSuspend::class.java)
        configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
        storeHelper = DepsLocator.instance().provide(KeyValueStorage::class.java)
        gson = DepsLocator.instance().provide(Gson::class.java)
        // Shared scope for every launched action, status query, telemetry and notification service
        // in this class.
        backgroundScope = CoroutineScope(Dispatchers.IO)
        val switcherParametersReader =
            DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        val switchableSourceFactory =
            DepsLocator.instance().provide(SwitchableSourceFactory::class.java)
        val credsSourcePicker = DepsLocator.instance().provide(CredsSourcePicker::class.java)

        credentialsSource = SwitchableCredentialsSource(
            gson,
            storeHelper,
            configSource,
            switcherParametersReader,
            switchableSourceFactory,
            credsSourcePicker,
            VpnCredentialsSerializer(gson)
        )
        // Registered so that later DepsLocator lookups of SwitchableCredentialsSource get this
        // same instance rather than a new one.
        DepsLocator.instance().registerSingleton(SwitchableCredentialsSource::class.java, credentialsSource)
        // Dispatches on CALLBACK_EXECUTOR, so listener delivery follows whatever executor
        // update(callbackMode) installs.
        val vpnCallbackScope =
            CoroutineScope(UnifiedSdkGlobal.CALLBACK_EXECUTOR.asCoroutineDispatcher())
        remoteVpn.delegate.addVpnListener(
            CompositeVpnListener(
                vpnCallbackScope,
                mutex,
                vpnStateListeners,
                eventBus,
                LOGGER
            )
        )
        remoteVpn.delegate.addVpnCallback(
            CompositeVpnCallListener(
                vpnCallbackScope,
                mutex,
                vpnCallbacks,
                LOGGER
            )
        )
        remoteVpn.delegate.addTrafficListener(
            CompositeTrafficListener(
                vpnCallbackScope,
                mutex,
                trafficCallbacks,
                eventBus,
                LOGGER
            )
        )

        //notification
        val daemonService = DepsLocator.instance().provide(RemoteDaemonService::class.java)

        //tracker
        val trackerFactory = DepsLocator.instance().provide(UcrTrackerFactory::class.java)
        val telemetryDelegateFactory: TelemetryDelegateFactory = TelemetryDelegateFactory(context)
        Tracker.INSTANCE.setTrackerDelegate(
            Telemetry(
                configSource,
                eventBus,
                trackerFactory.create(),
                telemetryDelegateFactory,
                backgroundScope
            )
        )

        sessionInfoUseCase = SessionInfoUseCase(remoteVpn, switcherParametersReader, backgroundScope)

        // Notification service and internal reporting are only built when running in the VPN
        // process; the session provider below answers through sessionInfoUseCase.
        if (ProcessUtils.isVpnProcess(context)) {
            createCnlAndNotifications(context, daemonService)
            InternalReporting(
                configSource,
                telemetryDelegateFactory,
                LatencyCalculator(),
                trackerFactory.create("internal"),
                InternalTestFrequency(storeHelper),
                gson, eventBus,
                object : InternalReporting.SessionProvider {
                    override suspend fun provide(): SessionInfo {
                        return sessionInfoUseCase.getStatus()
                    }
                },
                backgroundScope
            )
        }

        // Connection probing is only set up in the main process.
        if (ProcessUtils.isMainProcess(context)) {
            val configurer = HttpClientConfigurer.EMPTY
            val networkLayer = SdkNetworkLayer(
                this.context, configurer, VpnRouter.EMPTY
            )
            val fetcher = IpInfoFetcher(networkLayer)
            val probeResultsUploader = ProbeResultsUploader(fetcher)
            val networkTypeSource = DepsLocator.instance().provide(
                NetworkTypeSource::class.java
            )

            // connection test sdk
            val gson = DepsLocator.instance().provide(Gson::class.java)
            val sdkConnectionStatusProvider = DefaultConnectionStatusProvider(remoteVpn, gson)
            val networkProbeFactory = DefaultNetworkProbeFactory()
            // The main process runs outside the tunnel, so probe sockets need no bypass
            val vpnRouter = object : VpnRouter {
                override fun bypassSocket(socket: DatagramSocket): Boolean {
                    return true
                }

                override fun bypassSocket(socket: Socket): Boolean {
                    return true
                }
            }
            // Combines a probe over a plain network layer, a full network probe that uses the
            // always-bypassing router, and the connection status provider.
            val connectionTest = SdkConnectionTest(
                SdkConnectionProbe(
                    SdkNetworkLayer(
                        this.context, configurer, VpnRouter.EMPTY
                    )
                ), networkProbeFactory.createNetworkFullProbe(
                    this.context, vpnRouter, networkTypeSource
                ), sdkConnectionStatusProvider
            )
            // The second ProbeConfig value works out to 120 (two minutes in seconds).
            val factory = ConnectionProbeFactory(
                ProbeConfig(
                    30L,
                    TimeUnit.MINUTES.toSeconds(2)
                ),
                remoteVpn.delegate,
                configSource,
                connectionTest,
                sdkConnectionStatusProvider,
                probeResultsUploader,
                CoroutineScope(Dispatchers.IO)
            )
            ConnectionProbeService(
                factory,
                eventBus,
                sdkConnectionStatusProvider,
                fetcher,
                CoroutineScope(Dispatchers.IO)
            )
        }

        // Runs after both process branches, so Logger gets this delegate only at the end of
        // construction.
        logDelegate = createLogDelegate(DepsLocator.instance().provide(DepsData::class.java), gson, storeHelper)
        Logger.setLogDelegate(logDelegate)
        DepsLocator.instance().registerSingleton(UnifiedLogDelegate::class.java, logDelegate)

    }

    private fun createCnlAndNotifications(
        context: Context,
        daemonService: RemoteDaemonService
    ) {
        val customNotification = DepsLocator.instance().provide(NotificationDelegate::class.java)
        val defaultNotificationDelegate = DepsLocator.instance()
            .provide(DefaultNotificationDelegate::class.java)
        UnifiedSDKNotificationService(
            context, eventBus, configSource,
            customNotification, defaultNotificationDelegate, daemonService,
            backgroundScope
        )
    }


    /**
     * Uses the logger class named in depsData.loggerClassSpec if safeInflate returns one,
     * otherwise HydraLogDelegate; either choice is wrapped in SafeExternalLogDelegate.
     */
    private fun createLogDelegate(
        depsData: DepsData,
        gson: Gson,
        storeHelper: KeyValueStorage
    ): UnifiedLogDelegate {
        val customLogger =
            UnifiedSdkDeps.safeInflate<UnifiedLogDelegate>(depsData.loggerClassSpec)
        return if (customLogger != null) {
            SafeExternalLogDelegate(customLogger)
        } else SafeExternalLogDelegate(HydraLogDelegate(gson, storeHelper))
    }

    /**
     * Computes the session status on backgroundScope and hands the result or failure to callback
     * through CALLBACK_EXECUTOR.
     */
    fun getStatus(callback: Callback<SessionInfo>) {
        withCallback(
            backgroundScope, CALLBACK_EXECUTOR, callback
        ) { sessionInfoUseCase.getStatus() }
    }

    /**
     * Returns at once; the registration action runs later on backgroundScope.
     */
    fun registered(name: String, carrier: String) {
        backgroundScope.launch(block = registeredAction(name, carrier))
    }

    fun unregister(name: String) {
        backgroundScope.launch(block = unregisterAction(name))
    }

    fun setUseFallbackUrls(useFallbackUrls: Boolean) {
        backgroundScope.launch(block = setUseFallbackUrlsAction(useFallbackUrls))
    }

    companion object {

        private val LOGGER = Logger.create("UnifiedSDK")
        val CALLBACK_EXECUTOR = ProxyExecutor(Task.UI_THREAD_EXECUTOR)
        private val mutex = Mutex()

        /**
         * Locks the companion object; the result is whatever SdkInitProvider.global holds, passed
         * through ObjectHelper.requireNonNull.
         */
        @Synchronized
        fun getInstance(): UnifiedSdkGlobal {
            return ObjectHelper.requireNonNull(SdkInitProvider.global)
        }

        @JvmStatic
        val context: Context
            get() = ObjectHelper.requireNonNull(getInstance().context)

        /**
         * The !! throws NullPointerException when no instance was created under name or it has
         * already been cleared.
         */
        fun getInstance(name: String): UnifiedSdk {
            return getInstance().sdkMap.get(name)!!
        }

        /**
         * Blocks the calling thread until the mutex is free. The check and the insert share one
         * locked section, so two callers using "a" get the same object. A second call with "a"
         * returns the stored instance and ignores its clientInfo and config. registered is
         * launched before the map entry is written.
         */
        fun getInstance(
            name: String,
            clientInfo: ClientInfo,
            config: UnifiedSdkConfig
        ): UnifiedSdk {
            return runBlocking {
                mutex.withLock {
                    var sdk = getInstance().sdkMap.get(name)
                    if (sdk == null) {
                        sdk = UnifiedSdkConcrete(clientInfo, config, getInstance().configSource)
                        getInstance().registered(name, clientInfo.carrierId)
                        getInstance().sdkMap[name] = sdk
                    }
                    sdk
                }
            }
        }

        /**
         * Fully asynchronous: the entry is removed and cleared under the mutex, and after that
         * unregister is called outside the lock, which launches yet another coroutine.
         */
        fun clearInstance(name: String) {
            getInstance().backgroundScope
                .launch {
                    mutex.withLock {
                        getInstance().sdkMap.remove(name)?.clear()
                    }
                    getInstance().unregister(name)
                }
        }

        /**
         * Each clearInstance call only launches work, so the map is still populated when this
         * returns; iterating the concurrent key set while entries are removed does not throw.
         */
        fun clearInstances() {
            synchronized(getInstance()) {
                for (key in getInstance().sdkMap.keys) {
                    clearInstance(key)
                }
            }
        }

        fun setAnalyticsEnabled(enable: Boolean) {
            getInstance().backgroundScope.launch(block = setAnalyticsEnabledAction(enable))
        }

        fun setReconnectionEnabled(enabled: Boolean) {
            getInstance().backgroundScope.launch(block = setReconnectionEnabledAction(enabled))
        }

        suspend fun getVpnState(): VpnState {
            return getInstance().remoteVpn.getState()
        }

        suspend fun getTrafficStats(): TrafficStats {
            return getInstance().remoteVpn.getTrafficStats()
        }

        /**
         * Sets the [Executor] that allows callbacks from UnifiedSDK to be executed on a different thread
         * instead of UI thread (default is UI thread)
         */
        fun update(callbackMode: UnifiedSdkConfig.CallbackMode) {
            // Swaps the executor inside the shared ProxyExecutor, so getStatus, reset and the
            // composite listeners all pick up the new thread choice.
            CALLBACK_EXECUTOR.setExecutor(UnifiedSdkDeps.executor(callbackMode))
        }

        fun setLoggingLevel(level: Int) {
            getInstance().logDelegate.setLogLevel(level)
        }

        /**
         * Suspends until the mutex is free; a listener added twice is held twice in the list.
         */
        suspend fun addVpnStateListener(vpnStateListener: VpnStateListener) {
            mutex.withLock {
                getInstance().vpnStateListeners.add(vpnStateListener)
            }
        }

        suspend fun removeVpnStateListener(vpnStateListener: VpnStateListener) {
            mutex.withLock {
                getInstance().vpnStateListeners.remove(vpnStateListener)
            }
        }

        suspend fun addVpnCallListener(vpnCallback: VpnCallback<Parcelable>) {
            mutex.withLock {
                getInstance().vpnCallbacks.add(vpnCallback)
            }
        }

        /**
         * Takes any VpnCallback type, so removal matches by equals against the stored entries.
         */
        suspend fun removeVpnCallListener(vpnCallback: VpnCallback<*>) {
            mutex.withLock {
                getInstance().vpnCallbacks.remove(vpnCallback)
            }
        }

        suspend fun addTrafficListener(trafficListener: TrafficListener) {
            mutex.withLock {
                getInstance().trafficCallbacks.add(trafficListener)
            }
        }

        suspend fun removeTrafficListener(trafficListener: TrafficListener) {
            mutex.withLock {
                getInstance().trafficCallbacks.remove(trafficListener)
            }
        }

        fun update(urls: List<String>) {
            getInstance().backgroundScope.launch(block = updateUrlsAction(urls))
        }

        fun update(notificationConfig: SdkNotificationConfig) {
            getInstance().backgroundScope.launch(block = updateNotificationAction(notificationConfig))
        }

        /**
         * resetAction(allData) runs on backgroundScope, and callback is completed through
         * CALLBACK_EXECUTOR.
         */
        fun reset(allData: Boolean, callback: CompletableCallback) {
            withCompletableCallback(
                getInstance().backgroundScope, CALLBACK_EXECUTOR, callback, resetAction(allData)
            )
        }
    }
}
