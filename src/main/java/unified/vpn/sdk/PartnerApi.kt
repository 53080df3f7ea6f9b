/*
 * Wraps the partner backend's REST endpoints for user login, session lookup, locations, VPN
 * credentials, config sync, traffic, performance reports and purchases. Each public method first
 * builds an ExternalTrackingData tagged with the client's carrier id, then assembles query
 * parameters, a request body and usually a Bearer Authorization header. It hands these to SdkApi
 * together with a parser and maps the returned entity into an SDK model through Result.map, so
 * failures pass through unchanged. ApiJsonParser rejects any response whose result field is not a
 * success code before parsing the typed body. The package name and device info are captured once
 * in the init block and reused by login and perf.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.utils.ObjectHelper
import java.io.InputStream
import java.util.UUID

/**
 * The context and deviceIdProvider are not stored; they are read only in the init block to fill
 * packageName and deviceInfo.
 */
class PartnerApi(
    context: Context,
    private val api: SdkApi,
    private val jsonParser: JsonParser,
    private val clientInfo: ClientInfo,
    private val appVersion: String,
    private val sdkVersion: String,
    deviceIdProvider: DeviceIDProvider,
    private val partnerCelpher: PartnerCelpher
) {
    /**
     * Assigned in the init block and read only by login to build the device part of the request.
     */
    private val deviceInfo: DeviceInfo
    /**
     * Sent as the "app" field by appMap and perf.
     */
    private val packageName: String
    private val apiResponseMapper = ApiResponseMapper()

    /**
     * Parses each response twice: first as a BaseResponse to check its result code, then as the
     * requested class, so a body that is valid JSON but reports an error never becomes a T.
     */
    class ApiJsonParser<T>(
        private val jsonParser: JsonParser,
        private val clazz: Class<T>
    ) : SdkApi.ApiParser<T> {
        @Throws(Exception::class)
        override fun parse(data: CallbackData): T {
            return try {
                val baseResponse = jsonParser.deserialize(data.body, BaseResponse::class.java)
                // A result outside SUCCESS_RESPONSES becomes a PartnerApiException that keeps the
                // HTTP code, with null result or error text replaced by an empty string.
                if (!PartnerApiContract.SUCCESS_RESPONSES.contains(baseResponse.result)) {
                    throw PartnerApiException(data.httpCode, baseResponse.result ?: "", baseResponse.error ?: "")
                }
                jsonParser.deserialize(data.body, clazz)
            } catch (e: PartnerApiException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, such as malformed JSON, becomes PARSE_EXCEPTION with the HTTP
                // code kept; the original exception is not attached.
                throw PartnerApiException(data.httpCode, "PARSE_EXCEPTION", "")
            }
        }

    }

    /**
     * Fetches the user behind an existing token with a GET that carries it as a Bearer header.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun current(
        token: String,
        extras: Map<String, String>,
        retryStrategy: RetryService.IRetry
    ): Result<User> {
        ExternalTrackingData("/user/current", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            val result = api.get<CurrentUserResponse>(
                "/user/current",
                null,
                mapOf("Authorization" to authHeader(token)),
                it,
                retryStrategy,
                ApiJsonParser(jsonParser, CurrentUserResponse::class.java)
            )
            // The response carries no token, so the returned User reuses the token the caller
            // passed in.
            return result.map { response ->
                User(
                    token,
                    mapSubscriber(response.subscriber)
                )
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun login(
        authMethod: AuthMethod,
        credentials: android.os.Bundle,
        extras: Map<String, String>,
        retryStrategy: RetryService.IRetry
    ): Result<User> {
        // Each login gets a fresh random trace id, while most other calls use the two-argument
        // tracking constructor.
        val traceId = UUID.randomUUID().toString()
        val data = ExternalTrackingData(
            "auth", "/user/login", traceId, extras
        )
        data.setPartnerCarrier(clientInfo.carrierId)
        val deviceMap: Map<String, String> = deviceInfo.asMap(
            authMethod.deviceId,
            clientInfo.carrierId,
            clientInfo.isClearDeviceId
        )
        // Builds the login form body. Later puts overwrite earlier keys in this order: auth
        // fields, client info, device info, appMap, then credentials. A credentials bundle key
        // such as "app_version" therefore replaces the value from appMap.
        mutableMapOf<String, String?>().let {
            val accessToken: String? = authMethod.accessToken
            // access_token is sent only when present and non-empty; otherwise only auth_method
            // identifies the login type.
            if (!accessToken.isNullOrEmpty()) {
                it["access_token"] = authMethod.accessToken
            }
            it["auth_method"] = authMethod.type
            it.putAll(clientInfo.asMap())
            it.putAll(deviceMap)
            // The app signature fields are added only when the device map contains a device_id,
            // which appMap then receives as its digest.
            deviceMap["device_id"]?.let { deviceId ->
                it.putAll(appMap(deviceId))
            }
            for (key in credentials.keySet()) {
                // Bundle.getString yields null for keys whose value is not a String, so such keys
                // end up mapped to null.
                it[key] = credentials.getString(key)
            }
            // Login sends no Authorization header; the token comes back in the response.
            val result = api.post(
                "/user/login",
                null,
                SdkRequestBody.create(it.toMap()),
                null,
                data,
                retryStrategy,
                ApiJsonParser(jsonParser, LoginResponse::class.java)
            )
            // Unlike current, the User is built with the access token returned by the server.
            return result.map { response ->
                User(
                    response.accessToken,
                    mapSubscriber(response.subscriber)
                )
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun locations(
        token: String,
        connectionType: ConnectionType,
        extras: Map<String, String>,
        retryStrategy: RetryService.IRetry
    ): Result<AvailableLocations> {
        ExternalTrackingData("/user/locations", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            // The query always carries the connection type code and the app and SDK versions.
            val result = api.get<AvailableLocationsEntity>(
                "/user/locations",
                mapOf(
                    "type" to connectionType.code,
                    "app_version" to appVersion,
                    "sdk_version" to sdkVersion
                ),
                mapOf("Authorization" to authHeader(token)),
                it,
                retryStrategy,
                ApiJsonParser(jsonParser, AvailableLocationsEntity::class.java)
            )
            // Each list that is missing in the response becomes an empty list instead of failing
            // the whole call.
            return result.map { entity ->
                AvailableLocations(
                    entity.locations?.map { data -> mapLocation(data) }
                        ?: listOf(),
                    entity.dnsServers?.map { data -> mapDnsServer(data) }
                        ?: listOf(),
                    entity.profiles?.map { data -> mapLocationProfile(data) }
                        ?: listOf()
                )
            }
        }
    }

    /**
     * The response is parsed, but its Result is discarded and no retry strategy is used, so
     * callers learn nothing about success or failure.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun logout(token: String, extras: Map<String, String>) {
        ExternalTrackingData("/user/logout", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            api.get<BaseResponse>(
                "/user/logout",
                null,
                mapOf("Authorization" to authHeader(token)),
                it,
                null,
                ApiJsonParser(jsonParser, BaseResponse::class.java)
            )
            return
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun provide(
        token: String,
        credentialsRequest: CredentialsRequest,
        extras: Map<String, String>,
        retryStrategy: RetryService.IRetry
    ): Result<PartnerApiCredentials> {
        ExternalTrackingData("/user/provide", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            mutableMapOf<String, String>().let { param ->
                param["ipaddr"] = "true"
                // An empty location leaves the key out rather than sending an empty value.
                if (credentialsRequest.location.isNotEmpty()) {
                    param["location"] = credentialsRequest.location
                }
                param["type"] = credentialsRequest.connectionType.code
                param["app_version"] = appVersion
                param["sdk_version"] = sdkVersion
                if (credentialsRequest.isHydraRoutes) {
                    param["hydra_routes"] = "true"
                }
                param["config_version"] = credentialsRequest.configVersion

                val profile: String = credentialsRequest.locationProfile ?: ""
                if (profile.isNotEmpty()) {
                    param["profile"] = profile
                }

                // An empty proxy location asks the server for the optimal proxy
                val proxyLocation = credentialsRequest.locationProxy
                // A null proxy location sends neither proxy key; only a non-null value picks
                // between proxy_optimal and proxy_location.
                if (proxyLocation != null) {
                    if (proxyLocation.isEmpty()) {
                        param["proxy_optimal"] = "true"
                    } else {
                        param["proxy_location"] = credentialsRequest.locationProxy
                    }
                }

                val userDns: String = credentialsRequest.userDns ?: ""
                val customDns: String = credentialsRequest.customDns ?: ""
                // At most one DNS key is sent and userDns wins. For example userDns="" and
                // customDns="x" gives custom_dns=x, while userDns="y" and customDns="x" gives only
                // user_dns=y.
                if (userDns.isNotEmpty() || customDns.isNotEmpty()) {
                    if (userDns.isNotEmpty()) {
                        param["user_dns"] = userDns
                    } else {
                        param["custom_dns"] = customDns
                    }
                }

                // Request extras are applied last, so a non-empty extra overwrites any key set
                // above, for example "type". Empty values are skipped and leave the earlier value
                // in place.
                credentialsRequest.extras.keys.forEach { key ->
                    credentialsRequest.extras[key]?.let { value ->
                        if (value.isNotEmpty()) {
                            param[key] = value
                        }
                    }
                }
                val paramMap = param.toMap()
                val result = api.get<PartnerApiCredentialsEntity>(
                    "/user/provide",
                    paramMap,
                    mapOf("Authorization" to authHeader(token)),
                    it,
                    retryStrategy,
                    ApiJsonParser(jsonParser, PartnerApiCredentialsEntity::class.java)
                )
                // The entity is turned into PartnerApiCredentials by the shared apiResponseMapper.
                return result.map { entity -> apiResponseMapper.toApi(entity) }
            }
        }
    }

    suspend fun configCheck(token: String, configs: Map<String, String>, params: Map<String, String>, extras: Map<String, String>): Result<ConfigDataResponse> {
        // The caller's params are copied first, so the SDK's app_version and sdk_version always
        // overwrite any values with the same keys.
        mutableMapOf<String, String>().apply {
            putAll(params)
            this["app_version"] = appVersion
            this["sdk_version"] = sdkVersion
        }.let {
            // The body is serialized to JSON as a nested object holding the configs map and the
            // params map.
            val request = mapOf(
                "configs" to configs,
                "params" to it.toMap()
            )
            val traceId = UUID.randomUUID().toString()
            val data = ExternalTrackingData(
                "api", "/config/check", traceId, extras
            )
            data.setPartnerCarrier(clientInfo.carrierId)
            val headers = mapOf("Authorization" to authHeader(token))
            // No retry strategy is passed, and an extra analytics argument built from the same
            // request map goes along with the call.
            return api.post(
                    "/config/check",
                    null,
                    SdkRequestBody.create(jsonParser.serialize(request)),
                    headers,
                    data,
                    null,
                    ApiJsonParser(jsonParser, ConfigDataResponse::class.java),
                    TokenApiAnalytics.forCheck(request)
            )
        }
    }

    suspend fun configGet(meta: ConfigSectionMeta, oldVersion: String, newVersion: String, extras: Map<String, String>) : Result<InputStream> {
        UUID.randomUUID().toString().let {
            val data = ExternalTrackingData(
                "api", "/config/get", it, extras
            )
            data.setPartnerCarrier(clientInfo.carrierId)
            // The version being fetched is part of the path, and oldVersion is used only for
            // analytics. No headers are sent, and the raw stream is returned without JSON parsing.
            return api.getStream(
                    "/config/get/$newVersion",
                    null,
                    null,
                    data,
                    null,
                    TokenApiAnalytics.forGet(meta, oldVersion, newVersion)
            )
        }
    }

    suspend fun configToken(authToken: String, tokenSource: String, params: Map<String, String>, extras: Map<String, String>): Result<ConfigTokenResponse> {
        // The auth token travels inside the JSON body with a fixed auth_method of "user", not in
        // an Authorization header.
        val request = mapOf(
            "auth_method" to "user",
            "auth_token" to authToken,
            "params" to params
        )
        val traceId = UUID.randomUUID().toString()
        // Tracking extras are passed through TokenApiAnalytics together with tokenSource instead
        // of being used as is.
        val data = ExternalTrackingData(
            "auth", "/config/token", traceId,
            TokenApiAnalytics.forTokenRequest(extras, tokenSource)
        )
        data.setPartnerCarrier(clientInfo.carrierId)
        return api.post(
                "/config/token",
                null,
                SdkRequestBody.create(jsonParser.serialize(request)),
                null,
                data,
                null,
                ApiJsonParser(jsonParser, ConfigTokenResponse::class.java),
                TokenApiAnalytics.forToken()
        )
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun perf(token: String, event: ConnectionTestEvent): Result<Unit> {
        // Every key of the event bundle becomes a form field.
        val data = event.toBundle()
        mutableMapOf<String, String?>().let {
            // These two fields are set first, so a bundle key with the same name overwrites them.
            it["app"] = packageName
            it["app_version"] = appVersion

            for (key: String? in data.keySet()) {
                it[key!!] = data.getString(key)
            }

            // The call has no tracking data, no retry strategy and no parser; only success or
            // failure is kept by mapping to Unit.
            val result = api.post<CallbackData>(
                "/user/perf",
                null,
                SdkRequestBody.create(it.toMap()),
                mapOf("Authorization" to authHeader(token)),
                null,
                null,
                SdkApi.ApiParser.none
            )
            return result.map { }
        }
    }

    /**
     * Always returns a Bearer value; an empty token is sent as "Bearer empty" rather than a bare
     * "Bearer ".
     */
    private fun authHeader(token: String): String {
        return "Bearer " + token.safeToken()
    }


    private fun String.safeToken(): String {
        return takeUnless { it.isEmpty() } ?: "empty"
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun remainingTraffic(token: String, extras: Map<String, String>, retryStrategy: RetryService.IRetry): Result<RemainingTraffic> {
        ExternalTrackingData("/user/remainingTraffic", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            val result = api.get<RemainingTrafficEntity>(
                    "/user/remainingTraffic",
                    null,
                    mapOf("Authorization" to authHeader(token)),
                    it,
                    retryStrategy,
                    ApiJsonParser(jsonParser, RemainingTrafficEntity::class.java)
            )
            // The entity's fields are copied one to one, with no defaults applied.
            return result.map { entity ->
                RemainingTraffic(
                    entity.result,
                    entity.trafficStart,
                    entity.trafficLimit,
                    entity.trafficUsed,
                    entity.trafficRemaining
                )
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun verify(credentials: PartnerApiCredentials, extras: Map<String, String>): Result<Unit> {
        ExternalTrackingData("/user/verify", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            // The credentials go in the query string as username and password, and no
            // Authorization header is sent.
            return api.get<BaseResponse>(
                    "/user/verify",
                    mapOf(
                            "username" to credentials.username,
                            "password" to credentials.password
                    ),
                null,
                it,
                null,
                ApiJsonParser(jsonParser, BaseResponse::class.java)
            ).map { }
        }
    }


    /**
     * Used only by login. The arrays from partnerCelpher are joined with commas, so ["a","b"] is
     * sent as "a,b", next to the version and package fields.
     */
    private fun appMap(digest: String): Map<String, String> {
        return mapOf(
            "app_signatures" to partnerCelpher.nativeDuss(ObjectHelper.requireNonNull(digest)).joinToString(separator = ","),
            "signatures" to partnerCelpher.nativeDusc().joinToString(separator = ","),
            "app_version" to appVersion,
            "sdk_version" to sdkVersion,
            "app" to packageName
        )
    }


    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun purchase(token: String, purchaseToken: String, purchaseType: String, extras: Map<String, String>, retryStrategy: RetryService.IRetry): Result<Unit> {
        ExternalTrackingData("/user/purchase", extras).let {
            it.setPartnerCarrier(clientInfo.carrierId)
            // The purchase type and store token are sent as the body, and only the call's success
            // is returned.
            val result = api.post<CallbackData>(
                "/user/purchase",
                null,
                SdkRequestBody.create(
                    mapOf(
                        "type" to purchaseType,
                        "token" to purchaseToken
                    )
                ),
                mapOf("Authorization" to authHeader(token)),
                it,
                retryStrategy,
                SdkApi.ApiParser.none
            )
            return result.map { }
        }
    }


    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun deletePurchase(token: String, purchaseId: String, extras: Map<String, String>, retryStrategy: RetryService.IRetry?): Result<Unit> {
        ExternalTrackingData("/user/purchase", extras).let{
            it.setPartnerCarrier(clientInfo.carrierId)
            // Uses the same path as purchase but with DELETE, passing purchase_id as a query
            // parameter. retryStrategy may be null here, unlike in purchase.
            val result =  api.delete<CallbackData>(
                "/user/purchase",
                mapOf("purchase_id" to purchaseId),
                null,
                mapOf("Authorization" to authHeader(token)),
                it,
                retryStrategy,
                SdkApi.ApiParser.none
            )
            return result.map { }
        }
    }

    companion object {
        /**
         * A missing bundle maps to zero ids and limits and an empty name, so a Subscriber always
         * has a Bundle.
         */
        private fun mapBundle(bundleEntity: BundleEntity?): Bundle {
            return Bundle(
                    id = bundleEntity?.id ?: 0,
                    sessionsLimit = bundleEntity?.sessionsLimit ?: 0,
                    name = bundleEntity?.name ?: "",
                    devicesLimit = bundleEntity?.devicesLimit ?: 0
            )
        }

        private fun mapDnsServer(entity: DnsServerEntity): DnsServer {
            return DnsServer(entity.name ?: "",entity.label ?: "")
        }

        /**
         * Missing text fields become empty strings and missing labels become a default
         * LocationLabel.
         */
        private fun mapLocation(entity: LocationEntity): Location {
            return Location(
                    entity.name ?: "",
                    entity.description ?: "",
                    entity.status ?: "",
                    entity.labels ?: LocationLabel()
            )
        }

        /**
         * Only the description is taken from the labels; a null labels object gives an empty
         * description.
         */
        private fun mapLocationProfile(entity: LocationProfileEntity): LocationProfile {
            return LocationProfile(
                entity.name ?: "",
                ProfileLabel(description = entity.labels?.description ?: "")
            )
        }

        /**
         * Only the type gets a default; id and checkTime are passed through as they are.
         */
        private fun mapPurchase(entity: PurchaseEntity): Purchase{
            return Purchase(
                entity.id,
                entity.type ?: "",
                entity.checkTime
            )
        }

        /**
         * A null social entity gives a Social with empty email and vpnHub.
         */
        private fun mapSocial(entity: SocialEntity?): Social {
            return Social(
                entity?.email ?: "",
                entity?.vpnHub ?: ""
            )
        }



        /**
         * Text fields default to empty strings and purchases to an empty list. Numeric and time
         * fields such as condition or activeSessions are copied unchanged.
         */
        private fun mapSubscriber(entity: SubscriberEntity): Subscriber {
            return Subscriber(
                    id = entity.id,
                    extref = entity.extref ?: "",
                    name = entity.name ?: "",
                    carrierId = entity.carrierId ?: "",
                    condition = entity.condition,
                    givenName = entity.givenName ?: "",
                    purchases = entity.purchases?.map {
                        mapPurchase(it)
                    } ?: listOf(),
                    authMethod = entity.authMethod ?: "",
                    activatedDevices = entity.activatedDevices,
                    registrationTime = entity.registrationTime,
                    activeSessions = entity.activeSessions,
                    connectionTime = entity.connectionTime,
                    bundle = mapBundle(entity.bundle),
                    locale = entity.locale ?: "",
                    social = mapSocial(entity.social)
            )
        }
    }

    /**
     * Both fields are vals without initializers, so they must be assigned here. Kotlin runs this
     * block after the property initializers declared above it.
     */
    init {
        packageName = context.packageName
        deviceInfo = DeviceInfo.from(context, deviceIdProvider)
    }
}
