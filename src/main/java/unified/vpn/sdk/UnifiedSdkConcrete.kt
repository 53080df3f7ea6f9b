/*
 * Builds one SDK instance for a carrier. The init block resolves shared services from DepsLocator,
 * assembles the config, VPN, backend and Cnl objects, and records them in CarrierDepsHolder under
 * clientInfo.carrierId. It then subscribes to the event bus, so carrier logins, and state switches
 * for this carrier, start follow-up work on the instance's scope. Most callback results go out
 * through the executor chosen by sdkConfig.mode; getInfo is the exception and answers from a bolts
 * background thread. clear cancels the bus subscription and then clears the VPN object.
 */
package unified.vpn.sdk

import android.content.Context
import bolts.Task
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnifiedSdkConcrete internal constructor(
    val clientInfo: ClientInfo,
    private val sdkConfig: UnifiedSdkConfig,
    internal val sdkConfigSource: UnifiedSdkConfigSource
) : UnifiedSdk {

    private val vpnImpl: VpnImpl
    private val backendImpl: BackendImpl
    private val busSubscription: EventBus.BusSubscription

    private val cnlImpl: CarrierCnl
    /**
     * This is declared above the init block so it is already set when init passes it to CarrierCnl
     * and uses it in the bus handler. Property initializers and init run in the order they appear
     * in the source.
     */
    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    internal val configImpl: Config

    private val deviceIDProvider: DeviceIDProvider

    /**
     * The subscription is cancelled before the VPN is cleared. scope itself is not cancelled, so
     * coroutines that are already running keep going.
     */
    override fun clear() {
        busSubscription.cancel()
        vpnImpl.clear()
    }

    override fun getVpn(): VpnImpl = vpnImpl

    @Deprecated("Deprecated")
    override fun getConfig(): Config = UnifiedSdkConcreteConfig()

    @Deprecated("Deprecated")
    override fun getRemoteConfig(): RemoteConfig = UnifiedSdkConcreteRemoteConfig()

    override fun getBackend(): Backend = backendImpl

    override fun getCnl(): CarrierCnl = cnlImpl

    override fun getApplicationConfig(callback: SingleCallback<String>) {
        scope.launch {
            val sectionList =
                configImpl.fetch(listOf(ApplicationConfigSection), emptyMap())
            // Delivery moves to the mode executor, so the callback does not run on
            // Dispatchers.Default. A missing section falls back to an empty string. If fetch
            // throws, the coroutine ends before this step and the callback gets no call from here.
            UnifiedSdkDeps.executor(sdkConfig.mode).execute {
                callback.success(
                    sectionList.getSection(ApplicationConfigSection)?.content ?: ""
                )
            }
        }
    }

    override fun getInfo(callback: Callback<SdkInfo>) {
        // The block runs on a bolts background thread, and the callback is called there directly
        // rather than through the mode executor. The block returns null because the task is typed
        // Void.
        Task.callInBackground<Void> {
            // asMap receives null, then the carrier id and the isClearDeviceId flag of this
            // instance's clientInfo.
            val deviceInfo =
                DeviceInfo.from(UnifiedSdkGlobal.context, deviceIDProvider).asMap(
                    null,
                    clientInfo.carrierId,
                    clientInfo.isClearDeviceId
                )
            // If DEVICE_ID is absent from the map, the SdkInfo gets an empty string in its place.
            val deviceId = deviceInfo[DeviceInfo.DEVICE_ID]
            callback.success(SdkInfo(
                deviceId ?: "",
                clientInfo.carrierId,
                getBackend().getAccessToken()
            ))
            null
        }
    }

    companion object {
        /**
         * This is the one section that getApplicationConfig requests and reads back.
         */
        private val ApplicationConfigSection =
            SectionDescriptor("sdk_application")
    }

    init {
        // This map is passed to the client-scoped provides so the partner API and the credential
        // and token repositories are built for this clientInfo.
        val clientInfoDeps = hashMapOf<String, Any>(
            "client" to clientInfo
        )
        val carrierDeps = DepsLocator.instance().provide(CarrierDepsHolder::class.java)
        val storage = DepsLocator.instance().provide(KeyValueStorage::class.java)
        val switcherParamsReader = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        deviceIDProvider = DepsLocator.instance().provide(DeviceIDProvider::class.java)
        val bus = DepsLocator.instance().provide(EventBus::class.java)
        val context = DepsLocator.instance().provide(Context::class.java)
        val vpnSuspend = DepsLocator.instance().provide(RemoteVpnSuspend::class.java)
        val partnerApi = DepsLocator.instance().provide(PartnerApi::class.java, clientInfoDeps)
        val credentialsRepository =
            DepsLocator.instance().provide(CredentialsRepository::class.java, clientInfoDeps)
        val accessTokenRepository =
            DepsLocator.instance().provide(AccessTokenRepository::class.java, clientInfoDeps)
        val gson = DepsLocator.instance().provide(Gson::class.java)

        // The config caches under the app cache directory and is built for this carrier id.
        configImpl = CarrierConfigFactory.create(
            context.cacheDir,
            gson,
            UnifiedSdkConcreteHelper(accessTokenRepository),
            storage,
            partnerApi,
            clientInfo.carrierId
        )

        val carrierVpn = CarrierVpn(
            vpnSuspend,
            credentialsRepository,
            clientInfo,
            sdkConfigSource,
            switcherParamsReader,
            VpnCredentialsSerializer(gson)
        )
        // Entries are keyed by carrierId, so a later instance for the same carrier replaces this
        // one.
        carrierDeps.vpns[clientInfo.carrierId] = carrierVpn
        // VpnImpl and BackendImpl each get their own Default-dispatcher scope, separate from
        // scope.
        vpnImpl = VpnImpl(
            carrierVpn,
            CoroutineScope(Dispatchers.Default),
            UnifiedSdkGlobal.CALLBACK_EXECUTOR
        )
        val backendRepository =
            DepsLocator.instance().provide(AccessTokenRepository::class.java, clientInfoDeps)
        val carrierBackend =
            DepsLocator.instance().provide(CarrierBackend::class.java, clientInfoDeps)
        backendImpl = BackendImpl(
            carrierBackend,
            backendRepository,
            UnifiedSdkDeps.executor(sdkConfig.mode),
            CoroutineScope(Dispatchers.Default)
        )
        carrierDeps.backends[clientInfo.carrierId] = carrierBackend
        cnlImpl = CarrierCnl(
            gson,
            storage,
            clientInfo.carrierId,
            bus,
            UnifiedSdkDeps.executor(sdkConfig.mode),
            scope
        )
        carrierDeps.configs[clientInfo.carrierId] = configImpl
        // The handler sees every bus event. Event types other than the two below fall through the
        // when and do nothing.
        busSubscription = bus.register { event ->
            when (event) {
                is CarrierLoginEvent -> {
                    scope.launch {
                        onCarrierLogin(this@UnifiedSdkConcrete)
                    }
                }
                is StateSwitchEvent -> {
                    // state.second is compared with this instance's carrierId, so switches for
                    // other carriers are ignored.
                    if (event.state.second == clientInfo.carrierId) {
                        // The state is read through the static facade. onVpnStateSuccess then runs
                        // on this instance's scope with both the event and the fetched state.
                        UnifiedSdk.getVpnState(object : Callback<VpnState> {
                            override fun success(vpnState: VpnState) {
                                scope.launch {
                                    onVpnStateSuccess(
                                        event,
                                        vpnState,
                                        this@UnifiedSdkConcrete
                                    )
                                }
                            }

                            // If the state query fails, the event is dropped without further
                            // action.
                            override fun failure(exception: VpnException) = Unit
                        })
                    }
                }
            }
        }
    }
}
