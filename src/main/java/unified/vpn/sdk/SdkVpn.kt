/*
 * Starting and stopping VPN sessions and supplying their credentials. Vpn calls go through VpnImpl
 * to CarrierVpn, which builds a session request using stored credentials, waits for the engine
 * through RemoteVpnSuspend's callback-to-coroutine bridge, and then stores the credentials the
 * engine last used. On the engine side, SwitchableCredentialsSource reuses the credentials carried
 * in the request or fetches new ones from the carrier's backend. CompositeVpnCallListener passes
 * engine calls to its listeners one batch at a time. UnifiedSdkConfigSource keeps SDK flags in
 * shared key-value storage.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

interface Vpn {
    fun start(session: SessionConfig, callback: CompletableCallback)
    fun stop(reason: String, callback: CompletableCallback)
}

class VpnImpl(private val carrierVpn: CarrierVpn, private val scope: CoroutineScope, private val executor: Executor) : Vpn {
    /**
     * Gives the suspending call, the executor and the callback to withCompletableCallback, which
     * runs the call in this scope.
     */
    override fun start(session: SessionConfig, callback: CompletableCallback) =
        scope.withCompletableCallback(executor, callback) { carrierVpn.start(session) }

    override fun stop(reason: String, callback: CompletableCallback) =
        scope.withCompletableCallback(executor, callback) { carrierVpn.stop(reason) }

    /**
     * Cancels every coroutine in the scope, including start or stop calls still running.
     */
    fun clear() = scope.cancel()
}

/** Starts the carrier's sessions in the VPN engine, with the last credentials it got for this carrier and the session's location. */
class CarrierVpn(
    private val remoteVpn: RemoteVpnSuspend,
    private val credentialsRepository: CredentialsRepository,
    private val clientInfo: ClientInfo,
    private val configSource: UnifiedSdkConfigSource,
    private val reader: SwitcherParametersReader,
    private val serializer: VpnCredentialsSerializer
) {
    suspend fun start(session: SessionConfig) {
        // Stored credentials are null when none were saved for the location or they have expired.
        // In that case the request carries none.
        val request = reader.createVpnSessionRequest(session, credentialsRepository.load(session.location), clientInfo, SDK_VERSION, null, null, false, false)
        remoteVpn.start(request)
        // Runs only after the engine start succeeds, so a failed start stores nothing. A null
        // response or null parsed credentials also leaves the stored value unchanged.
        remoteVpn.getLastCredentials()?.let { reader.credentialsFromResponse(it) }?.let { credentialsRepository.store(session.location, it) }
    }

    suspend fun stop(reason: String) = remoteVpn.stop(reason)

    companion object {
        const val SDK_VERSION = "5.8.0"
    }
}

/** Last credentials issued to one carrier for each location, kept while they are valid. */
class CredentialsRepository(private val storage: KeyValueStorage, private val carrierId: String) {
    private val mapper = ApiResponseMapper()
    /**
     * Keys combine the carrier id and the location, so each carrier and location pair keeps one
     * entry.
     */
    private fun key(location: String) = "com.anchorfree.hydrasdk.credentials.$carrierId.$location"

    /**
     * An empty stored value is treated as absent. An expireTime of 0 counts as never expiring;
     * otherwise it must be later than now, so credentials that expired a second ago give null.
     */
    fun load(location: String): PartnerApiCredentials? =
        mapper.deserialize(storage.getString(key(location), "").ifEmpty { null })?.takeIf { it.expireTime == 0L || it.expireTime > System.currentTimeMillis() }

    /**
     * If serialization yields null, an empty string is stored, which load then reads as absent.
     */
    fun store(location: String, credentials: PartnerApiCredentials) = storage.edit().putString(key(location), mapper.serialize(credentials) ?: "").apply()
}

/** Gives the VPN engine the credentials of a session request: the ones it carries (CarrierVpn's for the session's location) while valid, else fresh ones from the carrier's backend. */
class SwitchableCredentialsSource(
    private val gson: Gson,
    private val storage: KeyValueStorage,
    private val configSource: UnifiedSdkConfigSource,
    private val reader: SwitcherParametersReader,
    private val sourceFactory: SwitchableSourceFactory,
    private val picker: CredsSourcePicker,
    private val serializer: VpnCredentialsSerializer
) {
    suspend fun load(request: VpnSessionRequest): CredentialsResponse {
        val start = reader.readSessionRequest(request)
        val session = start.sessionConfig
        // Here the carried credentials are kept only when expireTime is later than now, so an
        // expireTime of 0 leads to a backend fetch.
        val credentials = start.credentials?.takeIf { it.expireTime > System.currentTimeMillis() } ?: try {
            val backend = DepsLocator.instance().provide(CarrierDepsHolder::class.java).backends[start.clientInfo.carrierId]
                ?: throw NotAuthorizedException("No backend for carrier ${start.clientInfo.carrierId}")
            backend.credentials(
                CredentialsRequest(session.location, ConnectionType.HYDRA_TCP, false, "", null, null, null, null, session.extras)
            )
        } catch (e: Exception) {
            // A missing backend and any backend failure both reach the caller as
            // CredentialsLoadException.
            throw CredentialsLoadException(e)
        }
        val started = SwitcherStartConfig(session, start.clientInfo, credentials, start.geoIpJson, start.multiConfigHolder,
            start.requestSdkVersion, start.updateRules, start.appPatchApplied, start.fallbackApplied)
        // Adds the JSON form of the start config under the transport-factories key. If getResponse
        // already has that key, this value replaces it.
        val data = reader.getResponse(credentials, session, start.clientInfo, start.multiConfigHolder) +
            (SwitcherParametersReader.EXTRA_TRANSPORT_FACTORIES to gson.toJson(started))
        // The config string is empty when the credentials carry no config.
        return CredentialsResponse(data, credentials.config?.data ?: "", session.transport, session.reason)
    }
}

class SwitchableSourceFactory(private val context: Context, private val networkTypeSource: NetworkTypeSource)

/** Suspending face of the VPN engine connection. */
class RemoteVpnSuspend(val delegate: RemoteVpn) {
    suspend fun start(request: VpnSessionRequest) = await<Unit> { delegate.start(request, completable(it)) }
    suspend fun stop(reason: String) = await<Unit> { delegate.stop(reason, completable(it)) }
    suspend fun getState(): VpnState = delegate.getState()
    suspend fun getTrafficStats(): TrafficStats = delegate.getTrafficStats()
    suspend fun getConnectionStatus(): ConnectionStatus = delegate.getConnectionStatus()
    suspend fun getLastCredentials(): CredentialsResponse? = delegate.getLastCredentials()
    suspend fun transportBundleOperation(operation: Int, bundle: Bundle): Bundle? = delegate.transportBundleOperation(operation, bundle)

    private fun completable(cb: Callback<Unit>) = object : CompletableCallback {
        override fun complete() = cb.success(Unit)
        override fun error(e: VpnException) = cb.failure(e)
    }

    /**
     * Suspends until the callback fires; success resumes with the result, and failure throws the
     * VpnException in the caller.
     */
    private suspend fun <T> await(block: (Callback<T>) -> Unit): T = suspendCancellableCoroutine { cont ->
        block(object : Callback<T> {
            override fun success(result: T) = cont.resume(result)
            override fun failure(e: VpnException) = cont.resumeWithException(e)
        })
    }
}

/** Hands VPN-call parcels to the registered listeners. */
class CompositeVpnCallListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val callbacks: List<VpnCallback<Parcelable>>,
    private val logger: Logger
) : VpnCallback<Parcelable> {
    override fun onVpnCall(parcelable: Parcelable) {
        // Every call launches a coroutine that takes the shared mutex, so the listeners' batches
        // never overlap. A listener that throws is logged, and the remaining listeners still run.
        scope.launchLocked(mutex) { callbacks.forEach { runCatching { it.onVpnCall(parcelable) }.onFailure(logger::error) } }
    }
}

private fun CoroutineScope.launchLocked(mutex: Mutex, block: () -> Unit): Job = launch { mutex.withLock { block() } }

/** SDK settings kept in the SDK storage. */
class UnifiedSdkConfigSource {
    /**
     * Resolved on first use, so this object can be built before the dependencies are configured,
     * as long as it is read afterwards.
     */
    private val storage by lazy { DepsLocator.instance().provide(KeyValueStorage::class.java) }
    private val gson = Gson()
    /**
     * Kept only in memory and not written to storage.
     */
    @Volatile var notificationConfig: SdkNotificationConfig = SdkNotificationConfig.newBuilder().build()

    fun loadNotification(): SdkNotificationConfig = notificationConfig
    fun internalTrackerDelegate(): com.anchorfree.toolkit.clz.ClassSpec<SdkTrackerDelegate>? =
        storage.getString(KEY_TRACKER, "").ifEmpty { null }?.let { com.anchorfree.toolkit.clz.ClassSpec(it) }
    /**
     * Flags are stored as strings. toBoolean treats "true" in any letter case as true and anything
     * else as false; the defaults are analytics on, fallback off and reconnection on.
     */
    fun isAnalyticsEnabled() = storage.getString(KEY_ANALYTICS, "true").toBoolean()
    fun setAnalyticsEnabled(enabled: Boolean) = storage.edit().putString(KEY_ANALYTICS, enabled.toString()).apply()
    fun isUseFallbackUrls() = storage.getString(KEY_FALLBACK, "false").toBoolean()
    fun setUseFallbackUrls(use: Boolean) = storage.edit().putString(KEY_FALLBACK, use.toString()).apply()
    fun isReconnectionEnabled() = storage.getString(KEY_RECONNECT, "true").toBoolean()
    fun setReconnectionEnabled(enabled: Boolean) = storage.edit().putString(KEY_RECONNECT, enabled.toString()).apply()
    /**
     * A missing entry reads as "[]", which gives an empty list.
     */
    fun loadBackendUrls(): List<String> = gson.fromJson(storage.getString(KEY_URLS, "[]"), Array<String>::class.java).toList()
    fun setBackendUrls(urls: List<String>) = storage.edit().putString(KEY_URLS, gson.toJson(urls)).apply()
    fun debugTrackingUrl(): String = ""

    private companion object {
        const val KEY_ANALYTICS = "sdk:config:analytics"
        const val KEY_FALLBACK = "sdk:config:fallback"
        const val KEY_RECONNECT = "sdk:config:reconnect"
        const val KEY_URLS = "sdk:config:urls"
        const val KEY_TRACKER = "sdk:config:internal:tracker"
    }
}
