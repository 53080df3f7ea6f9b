/*
 * Builds the SDK's object graph and registers it in the DepsLocator singleton, either as single
 * instances or as factories. Context is registered first. DepsData, read from resources with Gson,
 * carries optional class specs. When safeInflate can build one of those classes, it is passed to
 * registerSingletonOr together with a built-in default. Objects are created in dependency order,
 * since later constructors take earlier instances. Many of them share the one KeyValueStorage,
 * EventBus, ConnectionObserver and config sources. The executor method maps a callback mode to the
 * Executor used to deliver callbacks.
 */
package unified.vpn.sdk

import android.content.Context
import bolts.Task
import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.Gson
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import unified.vpn.sdk.analytics.ConfigApiUrlProvider
import unified.vpn.sdk.analytics.PrefsConfigUrlProvider
import unified.vpn.sdk.analytics.ResourceUrlProvider
import unified.vpn.sdk.analytics.TelemetryUrlProvider
import unified.vpn.sdk.api.DefaultUrlRotatorFactory
import unified.vpn.sdk.config.RemoteSdkConfigSourceImpl

internal object UnifiedSdkDeps {

    /**
     * Has to run before any DepsLocator.provide lookup made elsewhere, such as those in
     * UnifiedSdkDebug. Each call creates new instances, executors and coroutine scopes.
     */
    fun configure(context: Context) {
        val depsLocator = DepsLocator.instance()
        // very first
        depsLocator.registerSingleton(Context::class.java, context)
        val resourceReader = ResourceReader(context)
        val gson: Gson = GsonFactory.gson
        // Supplies the optional class specs read below: OkHttp configurer, key-value storage,
        // rotator factory and notification delegate.
        val externalDeps: DepsData = ExternalDepsProvider(resourceReader, gson).read()
        // Resolved early because report prefs, remote config, the CNL local repository, device ID
        // storage and the token and credential factories all take this same storage.
        val keyValueStorage: KeyValueStorage = getKeyValueStorage(context, externalDeps)
        val networkSource = NetworkSourceFactory.create(context)
        depsLocator.registerSingleton(NetworkSource::class.java, networkSource)
        // Dynamic configuration in runtime
        val carrierDepsHolder = CarrierDepsHolder()
        depsLocator.registerSingleton(CarrierDepsHolder::class.java, carrierDepsHolder)
        depsLocator.registerSingleton(DepsData::class.java, externalDeps)
        val rotator = RoundRobinIpsRotator()
        depsLocator.registerSingleton(ServerIpsRotator::class.java, rotator)
        // Falls back to EMPTY when the spec is missing or inflation throws. EMPTY is also given as
        // the alternative to registerSingletonOr.
        val httpClientConfigurer: HttpClientConfigurer = safeInflate<HttpClientConfigurer>(externalDeps.okHttpConfigurer)
            ?: HttpClientConfigurer.EMPTY
        depsLocator.registerSingletonOr(HttpClientConfigurer::class.java, httpClientConfigurer, HttpClientConfigurer.EMPTY)
        depsLocator.registerSingleton(Gson::class.java, gson)
        val eventBus = unified.vpn.sdk.EventBus(context)
        depsLocator.registerSingleton(unified.vpn.sdk.EventBus::class.java, eventBus)

        // Created here but registered further down. It is passed straight to constructors in
        // between, without a DepsLocator lookup.
        val unifiedSdkConfigSource = UnifiedSdkConfigSource()
        val reportingPrefs = ReportUrlPrefs(keyValueStorage)
        depsLocator.registerSingleton(ReportUrlPrefs::class.java, reportingPrefs)
        // Shares carrierDepsHolder, eventBus and keyValueStorage with the rest of the graph.
        val remoteSdkConfigSource = RemoteSdkConfigSourceImpl(gson, carrierDepsHolder, eventBus, keyValueStorage)
        depsLocator.registerSingleton(RemoteSdkConfigSource::class.java, remoteSdkConfigSource)
        // Built on every call, even when an inflated rotator factory is passed to
        // registerSingletonOr first.
        val remoteRotatorFactory = DefaultUrlRotatorFactory(
            reportingPrefs,
            gson,
            resourceReader,
            unifiedSdkConfigSource,
            remoteSdkConfigSource
        )
        depsLocator.registerSingletonOr(
            UrlRotatorFactory::class.java,
            safeInflate<UrlRotatorFactory>(externalDeps.rotatorFactoryClassSpec),
            remoteRotatorFactory
        )
        depsLocator.registerSingleton(RetryService::class.java, RetryService())

        val largeBundleHandler = LargeBundleHandler()
        depsLocator.registerSingleton(LargeBundleHandler::class.java, largeBundleHandler)

        // RemoteVpn gets two single-thread dispatchers of its own. Only its RemoteVpnSuspend
        // wrapper is registered.
        val remoteVpn = buildRemoteVpn(context, gson, largeBundleHandler)
        val remoteVpnSuspend = RemoteVpnSuspend(remoteVpn)
        depsLocator.registerSingleton(RemoteVpnSuspend::class.java, remoteVpnSuspend)

        depsLocator.registerSingleton(UnifiedSdkConfigSource::class.java, unifiedSdkConfigSource)

        depsLocator.registerSingleton(ResourceReader::class.java, resourceReader)
        // The observer gets its own single-thread scheduled executor. It is then shared by the
        // report URL provider, the network status provider, the network type source and the CNL
        // switch handler.
        val connectionObserver = ConnectionObserverFactory.DEFAULT.create(
            context,
            Executors.newSingleThreadScheduledExecutor()
        )
        depsLocator.registerSingleton(ConnectionObserver::class.java, connectionObserver)
        // Gets three URL sources, in this list order: the prefs-backed config source, the remote
        // config API and the bundled resources.
        val reportUrlProvider: ReportUrlProvider = TelemetryUrlProvider(
            reportingPrefs,
            connectionObserver,
            listOf(
                PrefsConfigUrlProvider(unifiedSdkConfigSource),
                ConfigApiUrlProvider(gson, remoteSdkConfigSource),
                ResourceUrlProvider(gson, resourceReader),
            ),
            eventBus
        )
        depsLocator.registerSingleton(ReportUrlProvider::class.java, reportUrlProvider)

        val localCNLRepository = CnlLocalRepository(gson, keyValueStorage)
        val remoteRepository = CnlRemoteRepository(gson, resourceReader, remoteSdkConfigSource)
        // Combines the locally stored CNL repository with the remote-config one, in that list
        // order.
        val repository = CombinedCnlRepository(
            listOf(
                localCNLRepository,
                remoteRepository,
            )
        )
        // Registered after CnlConfigService, which receives the instance directly rather than
        // looking it up.
        val networkStatusProvider = BaseNetworkStatusProvider.create(context, eventBus, connectionObserver)
        val cnlConfigService = CnlConfigService(networkStatusProvider, repository)
        depsLocator.registerSingleton(CnlConfigService::class.java, cnlConfigService)
        depsLocator.registerSingleton(BaseNetworkStatusProvider::class.java, networkStatusProvider)

        val reader = SwitcherParametersReader(gson)
        depsLocator.registerSingleton(SwitcherParametersReader::class.java, reader)
        val transportFallbackHandler = TransportFallbackHandler(reader)
        depsLocator.registerSingleton(
            TransportFallbackHandler::class.java,
            transportFallbackHandler
        )

        depsLocator.registerSingleton(CaptivePortalReconnectionHandler::class.java, CaptivePortalReconnectionHandler(3))

        depsLocator.registerSingleton(SdkConfigRotatorExceptionHandler::class.java, SdkConfigRotatorExceptionHandler(3))

        val factory = NetworkTypeSourceFactory(context, ManagerProvider(context), connectionObserver)
        // Another dedicated scheduled executor. The resulting source is also handed to
        // SwitchableSourceFactory.
        val networkTypeSource = factory.create(Executors.newSingleThreadScheduledExecutor())
        depsLocator.registerSingleton(NetworkTypeSource::class.java, networkTypeSource)

        val deviceIdProvider = DeviceIDProvider(context, DeviceIdStorage(keyValueStorage))
        val switchableSourceFactory = SwitchableSourceFactory(context, networkTypeSource)
        depsLocator.registerSingleton(SwitchableSourceFactory::class.java, switchableSourceFactory)
        depsLocator.registerSingleton(DeviceIDProvider::class.java, deviceIdProvider)
        depsLocator.registerSingleton(CredsSourcePicker::class.java, CredsSourcePicker(gson, resourceReader))

        // The daemon service runs on its own Default-dispatcher scope and is shared with
        // UcrTrackerFactory.
        val remoteDaemonService = RemoteDaemonService(context, CoroutineScope(Dispatchers.Default))
        val ucrTrackerFactory = UcrTrackerFactory(remoteDaemonService)
        depsLocator.registerSingleton(RemoteDaemonService::class.java, remoteDaemonService)
        depsLocator.registerSingleton(UcrTrackerFactory::class.java, ucrTrackerFactory)

        // Registered as a factory built on the context, unlike the single instances above.
        depsLocator.registerFactory(SdkNetworkLayer::class.java, SdkNetworkLayerFactory(context))

        val cnlSwitchHandler = CnlSwitchHandler(
            cnlConfigService,
            connectionObserver,
            eventBus,
            unifiedSdkConfigSource,
            CoroutineScope(Dispatchers.Default)
        )
        depsLocator.registerSingleton(CnlSwitchHandler::class.java, cnlSwitchHandler)

        // if delegate is set, it is preferred over the default implementation
        val notificationDelegate: NotificationDelegate? = safeInflate<NotificationDelegate>(externalDeps.notificationDelegate)
        // Also registered under its own class, so the default stays reachable even when an
        // inflated delegate is passed for NotificationDelegate.
        val defaultNotificationDelegate = DefaultNotificationDelegate(cnlSwitchHandler)
        depsLocator.registerSingleton(DefaultNotificationDelegate::class.java, defaultNotificationDelegate)
        depsLocator.registerSingletonOr(NotificationDelegate::class.java, notificationDelegate, defaultNotificationDelegate)

        depsLocator.registerSingleton(Tracker::class.java, Tracker.INSTANCE)
        depsLocator.registerSingleton(PartnerCelpher::class.java, PartnerCelpher(context))

        // The token and credential repositories are registered as factories over the shared
        // storage, rather than as single instances.
        depsLocator.registerFactory(
            AccessTokenRepository::class.java,
            AccessTokenRepositoryFactory(keyValueStorage)
        )

        depsLocator.registerFactory(
            CredentialsRepository::class.java,
            CredentialsRepositoryFactory(keyValueStorage)
        )

        depsLocator.registerFactory(
            SdkApi::class.java,
            SdkApiFactory(context)
        )

        depsLocator.registerFactory(
            CarrierBackend::class.java,
            CarrierBackendFactory()
        )

        val appVersion = AndroidExtensions.getAppVersion(context)
        // Passes the first element of the app version pair and the SDK version constant to the
        // PartnerApi factory.
        depsLocator.registerFactory(PartnerApi::class.java, PartnerApiFactory(context, appVersion.first, CarrierVpn.SDK_VERSION))
    }

    /**
     * Registers and returns the storage in one call. KeyValueStorageImpl is constructed even when
     * an inflated class is supplied.
     */
    private fun getKeyValueStorage(context: Context, externalDeps: DepsData): KeyValueStorage {
        return DepsLocator.instance().registerSingletonOr(
            KeyValueStorage::class.java,
            safeInflate(
                externalDeps.keyValueStorageClassSpec
            ),
            KeyValueStorageImpl(context)
        )
    }

    private fun buildRemoteVpn(
        context: Context,
        gson: Gson,
        largeBundleHandler: LargeBundleHandler
    ): RemoteVpn {
        return RemoteVpn(
            largeBundleHandler,
            RemoteServiceImpl(context),
            VpnCredentialsSerializer(gson),
            Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        )
    }

    /**
     * Returns null both for a null spec and when inflation throws any Throwable, so callers treat
     * a spec that fails to inflate the same as no spec.
     */
    fun <T> safeInflate(clazz: ClassSpec<T>?): T? {
        return try {
            if (clazz != null) {
                ClassInflator.getInstance().inflateClass(clazz)
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    fun executor(callbackMode: UnifiedSdkConfig.CallbackMode): Executor {
        // The when is an expression over the enum, so it has to cover every CallbackMode.
        // BACKGROUND and UI use Bolts' background and UI-thread executors, and BINDER uses
        // DirectExecutor.
        return when (callbackMode) {
            UnifiedSdkConfig.CallbackMode.BACKGROUND -> Task.BACKGROUND_EXECUTOR
            UnifiedSdkConfig.CallbackMode.BINDER -> DirectExecutor()
            UnifiedSdkConfig.CallbackMode.UI -> Task.UI_THREAD_EXECUTOR
        }
    }
}
