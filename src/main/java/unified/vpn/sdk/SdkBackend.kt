/*
 * Holds the partner-API plumbing. SdkApi sends each request through the network layer to a base
 * URL chosen by the UrlRotator, retries through RetryService and parses the response.
 * CarrierBackend wraps PartnerApi calls with the stored access token. The factories wire these
 * classes together through DepsLocator, using the ClientInfo found in args["client"]. Each attempt
 * reports its base URL's success or failure to the rotator and to the tracking data. Sockets made
 * by ProtectedSocketFactory are passed to the router's bypass.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import java.io.InputStream
import java.net.Socket
import javax.net.SocketFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Supplies base URLs and takes success and failure reports per URL. size sets how many attempts a
 * retried call gets.
 */
interface UrlRotator {
    fun provide(): String
    fun success(httpUrl: String, tag: Any?)
    fun failure(httpUrl: String, error: VpnException)
    fun size(): Int
}

/**
 * Builds one rotator from a client's ClientInfo.
 */
fun interface UrlRotatorFactory { fun create(clientInfo: ClientInfo): UrlRotator }

/**
 * Lets a caller add fields to the tracking data after a request, given the parsed result or null
 * on failure.
 */
fun interface IAnalyticsExtender<T> { fun extendAnalytics(trackingData: ExternalTrackingData, result: T?) }

/** The partner API transport: base URL from the rotator, retries, JSON parsing of each response. */
class SdkApi(private val networkLayer: SdkNetworkLayer, private val rotator: UrlRotator, private val retryService: RetryService) {
    /**
     * Turns raw callback data into the caller's type; none returns the data as it is.
     */
    fun interface ApiParser<T> {
        fun parse(data: CallbackData): T

        companion object {
            @JvmField
            val none = ApiParser { it }
        }
    }

    suspend fun <T> get(path: String, query: Map<String, String>?, headers: Map<String, String>?, tracking: ExternalTrackingData?,
        retry: RetryService.IRetry?, parser: ApiParser<T>, extender: IAnalyticsExtender<T>? = null): Result<T> =
        request(SdkNetworkLayer.RequestType.GET, path, query, null, headers, tracking, retry, parser, extender)

    suspend fun <T> post(path: String, query: Map<String, String>?, body: SdkRequestBody?, headers: Map<String, String>?,
        tracking: ExternalTrackingData?, retry: RetryService.IRetry?, parser: ApiParser<T>, extender: IAnalyticsExtender<T>? = null): Result<T> =
        request(SdkNetworkLayer.RequestType.POST, path, query, body, headers, tracking, retry, parser, extender)

    suspend fun <T> delete(path: String, query: Map<String, String>?, body: SdkRequestBody?, headers: Map<String, String>?,
        tracking: ExternalTrackingData?, retry: RetryService.IRetry?, parser: ApiParser<T>): Result<T> =
        request(SdkNetworkLayer.RequestType.DELETE, path, query, body, headers, tracking, retry, parser, null)

    /**
     * Uses the same attempt loop as the other methods but skips the parser and returns the
     * response's body stream.
     */
    suspend fun getStream(path: String, query: Map<String, String>?, headers: Map<String, String>?, tracking: ExternalTrackingData?,
        retry: RetryService.IRetry?, extender: IAnalyticsExtender<InputStream>?): Result<InputStream> =
        call(path, tracking, retry, extender) { url, cb -> networkLayer.genericRequestStream(SdkNetworkLayer.RequestType.GET, url(query), null, headers.orEmpty(), cb) }
            .map { it.body }

    /**
     * Runs call with a send that forwards the network layer's callback, then parses the data.
     * mapCatching turns a parser exception into a failed Result. The extender runs only when
     * tracking is non-null, and gets the parsed value or null on failure.
     */
    private suspend fun <T> request(type: SdkNetworkLayer.RequestType, path: String, query: Map<String, String>?, body: SdkRequestBody?,
        headers: Map<String, String>?, tracking: ExternalTrackingData?, retry: RetryService.IRetry?, parser: ApiParser<T>,
        extender: IAnalyticsExtender<T>?): Result<T> =
        call(path, tracking, retry, extender) { url, cb ->
            networkLayer.genericRequest(type, url(query), body, headers.orEmpty(), object : ApiCallback<CallbackData> {
                override fun success(response: CallbackData) = cb.success(response)
                override fun failure(error: VpnException) = cb.failure(error)
            })
        }.mapCatching { parser.parse(it) }.also { result -> extender?.extendAnalytics(tracking ?: return@also, result.getOrNull()) }

    /**
     * Attempt loop. Without a retry policy there is one attempt. With one, there is one attempt
     * per rotator URL and at least one, so a rotator of size 3 allows up to 3 attempts and size 0
     * allows 1.
     */
    private suspend fun <D : Any> call(path: String, tracking: ExternalTrackingData?, retry: RetryService.IRetry?, extender: Any?,
        send: ((Map<String, String>?) -> String, ApiCallback<D>) -> Unit): Result<D> =
        retryService.retry(path, if (retry == null) 1 else rotator.size().coerceAtLeast(1), { _ ->
            val base = rotator.provide()
            // Suspends until the network layer answers. The network layer must call success or
            // failure exactly once, because resuming the continuation twice throws
            // IllegalStateException.
            val outcome = suspendCancellableCoroutine<Result<D>> { cont ->
                send({ query -> buildUrl(base, path, query) }, object : ApiCallback<D> {
                    override fun success(response: D) = cont.resume(Result.success(response))
                    override fun failure(error: VpnException) = cont.resume(Result.failure(error))
                })
            }
            // Reports the outcome to the tracking data and the rotator. getOrThrow then rethrows a
            // failure so the retry loop counts it.
            outcome.onSuccess {
                tracking?.setSuccessDomain(base)
                // The tag is the response when it is a GenericHttpResponse, and null otherwise.
                rotator.success(base, it as? GenericHttpResponse)
            }.onFailure {
                tracking?.addFailedDomain(base)
                tracking?.setError(it)
                // cast keeps a VpnException as it is and maps I/O errors to
                // NetworkRelatedException.
                rotator.failure(base, VpnException.cast(it))
            }.getOrThrow()
        }, retry)

    /**
     * Joins base and path as plain text, so a base without a trailing slash and a path without a
     * leading one run together. It then adds each query pair encoded. toHttpUrl throws
     * IllegalArgumentException when the joined text is not a valid URL.
     */
    private fun buildUrl(base: String, path: String, query: Map<String, String>?): String =
        (base + path).toHttpUrl().newBuilder().apply { query?.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString()
}

/** Talks to the partner API on behalf of one carrier: stores the token issued at login and uses it for later calls. */
class CarrierBackend(
    private val partnerApi: PartnerApi,
    private val tokenRepository: TokenRepository,
    private val clientInfo: ClientInfo,
    private val eventBus: EventBus
) {
    /**
     * Every call here passes this same policy except logout, which passes none.
     */
    private val retry = RetryService.ALL

    /**
     * authorized treats an empty token as not logged in.
     */
    fun accessToken(): String = tokenRepository.accessToken

    suspend fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Bundle): User {
        // The token is stored and the login event posted only after getOrThrow succeeds, so a
        // failed login throws and leaves the old token in place.
        val user = partnerApi.login(auth, extras, analyticsExtras.toMap(), retry).getOrThrow()
        tokenRepository.store(user.accessToken)
        eventBus.post(CarrierLoginEvent(clientInfo.carrierId))
        return user
    }

    suspend fun logout(analyticsExtras: Bundle) {
        // The call's return value is not read. The reset follows unless logout throws.
        partnerApi.logout(accessToken(), analyticsExtras.toMap())
        tokenRepository.reset()
    }

    /**
     * authorized runs first, so without a token this throws NotAuthorizedException before any
     * request is made.
     */
    suspend fun currentUser(analyticsExtras: Bundle): User = partnerApi.current(authorized(), analyticsExtras.toMap(), retry).getOrThrow()

    suspend fun remainingTraffic(analyticsExtras: Bundle): RemainingTraffic =
        partnerApi.remainingTraffic(authorized(), analyticsExtras.toMap(), retry).getOrThrow()

    suspend fun purchase(rawJson: String, type: String, analyticsExtras: Bundle) =
        partnerApi.purchase(authorized(), rawJson, type, analyticsExtras.toMap(), retry).getOrThrow()

    suspend fun deletePurchase(purchaseId: Int, analyticsExtras: Bundle) =
        partnerApi.deletePurchase(authorized(), purchaseId.toString(), analyticsExtras.toMap(), retry).getOrThrow()

    suspend fun locations(connectionType: ConnectionType, analyticsExtras: Bundle): AvailableLocations =
        partnerApi.locations(authorized(), connectionType, analyticsExtras.toMap(), retry).getOrThrow()

    /**
     * Credentials requests go out with empty analytics extras.
     */
    suspend fun credentials(request: CredentialsRequest): PartnerApiCredentials =
        partnerApi.provide(authorized(), request, emptyMap(), retry).getOrThrow()

    /**
     * Throws rather than sending an empty token.
     */
    private fun authorized(): String = accessToken().ifEmpty { throw NotAuthorizedException("Not logged in") }
}

interface Backend {
    fun login(auth: AuthMethod, callback: Callback<User>)
    fun login(auth: AuthMethod, extras: Bundle, callback: Callback<User>)
    fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Bundle, callback: Callback<User>)
    fun logout(callback: CompletableCallback)
    fun logout(analyticsExtras: Bundle, callback: CompletableCallback)
    fun currentUser(callback: Callback<User>)
    fun currentUser(analyticsExtras: Bundle, callback: Callback<User>)
    fun remainingTraffic(callback: Callback<RemainingTraffic>)
    fun remainingTraffic(analyticsExtras: Bundle, callback: Callback<RemainingTraffic>)
    fun purchase(rawJson: String, type: String, callback: CompletableCallback)
    fun purchase(rawJson: String, type: String, analyticsExtras: Bundle, callback: CompletableCallback)
    fun purchase(rawJson: String, callback: CompletableCallback)
    fun purchase(rawJson: String, analyticsExtras: Bundle, callback: CompletableCallback)
    fun deletePurchase(purchaseId: Int, callback: CompletableCallback)
    fun deletePurchase(purchaseId: Int, analyticsExtras: Bundle, callback: CompletableCallback)
    fun locations(connectionType: ConnectionType, callback: Callback<AvailableLocations>)
    fun locations(connectionType: ConnectionType, analyticsExtras: Bundle, callback: Callback<AvailableLocations>)
    fun getAccessToken(): String
    fun getAccessToken(callback: Callback<String>)
    fun isLoggedIn(): Boolean
    fun isLoggedIn(callback: Callback<Boolean>)
    fun listenIsLoggedIn(callback: Callback<Boolean>): ObservableSubscription
}

/**
 * Stores, per kind and per URL, the time of the last success, failure or return. Keys have the
 * form "pref:url:success:" followed by the URL, and the getters return 0 for a URL never marked.
 */
class ReportUrlPrefs(private val storage: KeyValueStorage) {
    fun markDomainSuccess(url: String) = mark("success", url)
    fun markDomainError(url: String, error: VpnException) = mark("fail", url)
    fun markDomainReturn(url: String) = mark("return", url)
    fun getLastSuccess(url: String) = last("success", url)
    fun getLastFail(url: String) = last("fail", url)
    fun getLastReturn(url: String) = last("return", url)

    /**
     * Overwrites the previous time, so only the latest mark of each kind is kept.
     */
    private fun mark(kind: String, url: String) = storage.edit().putLong("$PREFIX$kind:$url", System.currentTimeMillis()).apply()
    private fun last(kind: String, url: String): Long = storage.getLong("$PREFIX$kind:$url", 0L)

    private companion object { const val PREFIX = "pref:url:" }
}

/** Sockets for API calls, kept outside the VPN tunnel through the router. */
class ProtectedSocketFactory(private val vpnRouter: VpnRouter) : SocketFactory() {
    /**
     * Every factory method passes its socket through here. The overloads that take a host or
     * address connect inside the Socket constructor, before bypassSocket runs.
     */
    private fun protect(socket: Socket) = socket.also { vpnRouter.bypassSocket(it) }
    /**
     * Unconnected socket, handed to bypassSocket before any connect.
     */
    override fun createSocket() = protect(Socket())
    override fun createSocket(host: String, port: Int) = protect(Socket(host, port))
    override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int) = protect(Socket(host, port, localHost, localPort))
    override fun createSocket(host: java.net.InetAddress, port: Int) = protect(Socket(host, port))
    override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int) =
        protect(Socket(address, port, localAddress, localPort))
}

/** Event listener of the API client; the protected socket factory keeps no per-call state to clean. */
class HolderCleaner(private val factory: ProtectedSocketFactory) : EventListener()

class AccessTokenRepositoryFactory(private val storage: KeyValueStorage) : DepsLocator.Factory<AccessTokenRepository> {
    /**
     * Token storage scoped to the carrier of the ClientInfo in args. A missing "client" entry
     * throws on the cast.
     */
    override fun create(args: Map<String, Any>) = AccessTokenRepository(storage, (args["client"] as ClientInfo).carrierId)
}

class CredentialsRepositoryFactory(private val storage: KeyValueStorage) : DepsLocator.Factory<CredentialsRepository> {
    override fun create(args: Map<String, Any>) = CredentialsRepository(storage, (args["client"] as ClientInfo).carrierId)
}

class SdkNetworkLayerFactory(private val context: Context) : DepsLocator.Factory<SdkNetworkLayer> {
    /**
     * args are not read, and the layer is given VpnRouter.EMPTY as its router.
     */
    override fun create(args: Map<String, Any>) =
        SdkNetworkLayer(context, DepsLocator.instance().provide(HttpClientConfigurer::class.java), VpnRouter.EMPTY)
}

class SdkApiFactory(private val context: Context) : DepsLocator.Factory<SdkApi> {
    /**
     * The rotator is built for the client in args, and the network layer is resolved with the same
     * args.
     */
    override fun create(args: Map<String, Any>): SdkApi {
        val locator = DepsLocator.instance()
        return SdkApi(
            locator.provide(SdkNetworkLayer::class.java, args),
            locator.provide(UrlRotatorFactory::class.java).create(args["client"] as ClientInfo),
            locator.provide(RetryService::class.java)
        )
    }
}

class PartnerApiFactory(private val context: Context, private val appVersion: String, private val sdkVersion: String) :
    DepsLocator.Factory<PartnerApi> {
    override fun create(args: Map<String, Any>): PartnerApi {
        val locator = DepsLocator.instance()
        // A new GsonParser is created on each call, and SdkApi is resolved with the same args.
        return PartnerApi(
            context, locator.provide(SdkApi::class.java, args), GsonParser(), args["client"] as ClientInfo,
            appVersion, sdkVersion, locator.provide(DeviceIDProvider::class.java), locator.provide(PartnerCelpher::class.java)
        )
    }
}

class CarrierBackendFactory : DepsLocator.Factory<CarrierBackend> {
    override fun create(args: Map<String, Any>): CarrierBackend {
        val locator = DepsLocator.instance()
        // The PartnerApi and token repository are resolved with args so that they match this
        // carrier. The EventBus is resolved without args.
        return CarrierBackend(
            locator.provide(PartnerApi::class.java, args), locator.provide(AccessTokenRepository::class.java, args),
            args["client"] as ClientInfo, locator.provide(EventBus::class.java)
        )
    }
}
