/*
 * Turns VPN session parameters into string-keyed extras maps and reads them back, using Gson for
 * most values and ApiResponseMapper for credentials. The create, copy and getResponse methods
 * serialize session config, client info, config holders and credentials under the companion's
 * keys. The read methods (readSessionRequest, getConfigHolders, credentialsFromResponse and
 * others) look up those same keys and parse them. Writers and readers only agree while both use
 * the same key constants. The one piece of mutable state is sessionsHandleMap, which
 * prepareSessionId updates on every call.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.Gson

class SwitcherParametersReader(
    private val gson: Gson
) {

    /**
     * Maps a session id to the attempt id passed in the most recent prepareSessionId call for it;
     * entries are only added or replaced, never removed.
     */
    private val sessionsHandleMap: MutableMap<String, ConnectionAttemptId> = mutableMapOf()
    private val apiResponseMapper = ApiResponseMapper()

    /**
     * Any failure is logged and turned into null, including a non-String value under EXTRA_GEO_IP,
     * whose cast throws inside the try.
     */
    private fun getGeoDebug(config: SessionConfig): CredentialsGeoDebug? {
        return try {
            gson.fromJson(
                config.extras[EXTRA_GEO_IP] as String?,
                CredentialsGeoDebug::class.java
            )
        } catch (e: Throwable) {
            LOGGER.warning(e)
            null
        }
    }

    /**
     * A null input returns null before Gson is called, and any exception from parsing is swallowed
     * into null, so callers cannot tell "missing" from "malformed".
     */
    private fun <T> safeGsonRead(value: String?, classOfT: Class<T>): T? {
        if (value == null) {
            return null
        }
        return runCatching {
            gson.fromJson<T>(value, classOfT)
        }.getOrNull()
    }

    /**
     * Unlike safeGsonRead, this has no catch, so a non-String value or malformed JSON throws to
     * the caller.
     */
    fun clientInfo(response: CredentialsResponse): ClientInfo =
        gson.fromJson<ClientInfo>(
            response.clientData[KEY_CLIENT_INFO] as String?,
            ClientInfo::class.java
        )

    fun copyVpnSessionRequest(
        vpnSessionRequest: VpnSessionRequest,
        multiConfigHolder: MultiConfigHolder? = null,
        sessionConfig: SessionConfig? = null
    ): VpnSessionRequest {
        // Copies into a new mutable map so the incoming request's extras are left as they were;
        // only keys whose argument is non-null are overwritten, and every other extra carries
        // over.
        val extras = vpnSessionRequest.extras
            .toMutableMap()

        multiConfigHolder?.let {
            extras[KEY_CONFIGS] = gson.toJson(it)
        }

        sessionConfig?.let {
            extras[KEY_SESSION] = gson.toJson(it)
        }

        return vpnSessionRequest.copy(extras = extras)
    }

    @Suppress("LongParameterList")
    fun createVpnSessionRequest(
        sessionConfig: SessionConfig,
        credentials: PartnerApiCredentials?,
        clientInfo: ClientInfo,
        sdkVersion: String,
        callbackData: CallbackData?,
        configHolder: MultiConfigHolder?,
        appPatchApplied: Boolean,
        updateRules: Boolean
    ): VpnSessionRequest {
        // Nullable inputs still produce their keys, with null values, so readers must treat a
        // present key with a null value the same as a missing key.
        return VpnSessionRequest(
            sessionConfig.location,
            sessionConfig.reason,
            sessionConfig.appPolicy,
            sessionConfig.isKeepVpnOnReconnect,
            sessionConfig.isCaptivePortalBlockBypass,
            mapOf(
                // Remote callback data
                EXTRA_REMOTE_CONFIG to callbackData?.let { gson.toJson(it) },
                // MultiTransport config
                KEY_CONFIGS to configHolder?.let { gson.toJson(it) },
                KEY_SESSION to gson.toJson(sessionConfig),
                // Connected credentials
                KEY_CREDENTIALS to credentials?.let {
                    // Credentials go through ApiResponseMapper rather than Gson, so
                    // credentialsFromResponse and readSessionRequest must decode them with the
                    // same mapper.
                    apiResponseMapper.serialize(it)
                },
                // Client Info
                KEY_CLIENT_INFO to gson.toJson(clientInfo),
                // SDK Version
                KEY_SDK_VERSION to sdkVersion,
                // AppPatch
                ServiceCredentialsContract.IS_RECONNECTING_PARAM to appPatchApplied.toString(),
                ServiceCredentialsContract.EXTRA_UPDATE_RULES to updateRules.toString(),
                "extra:fallback_start" to appPatchApplied.toString(),
                KEY_VERSION to V_3.toString()
            ),
            emptyMap()
        )
    }

    /**
     * Returns null when the key is absent, is an empty string, or the mapper yields null.
     */
    fun credentialsFromResponse(response: CredentialsResponse): PartnerApiCredentials? {
        val credentialsString =
            response.clientData[KEY_CREDENTIALS] as String?
        return credentialsString
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                apiResponseMapper.deserialize(it)
            }
    }

    fun getConfigHolders(response: CredentialsResponse): MultiConfigHolder? {
        return safeGsonRead(
            response.clientData[KEY_CONFIGS] as String?,
            MultiConfigHolder::class.java
        )
    }

    @Suppress("TooGenericExceptionCaught", "RedundantNullableReturnType")
    fun getConfigPatcher(config: SessionConfig): ClassSpec<out ConfigPatcherFactory>? {
        // The cast to ClassSpec<out ConfigPatcherFactory> is unchecked because of erasure: only
        // ClassSpec itself is verified here, so a wrong factory type surfaces later, where it is
        // used.
        return try {
            val extra = config.extras[EXTRA_CONFIG_PATCHER] as String?
            if (TextUtils.isEmpty(extra)) {
                return null
            }
            gson.fromJson(
                extra,
                ClassSpec::class.java
            ) as ClassSpec<out ConfigPatcherFactory>
        } catch (t: Throwable) {
            null
        }
    }

    fun getResponse(
        credentials: PartnerApiCredentials,
        sessionConfig: SessionConfig,
        clientInfo: ClientInfo,
        configHolder: MultiConfigHolder?
    ): Map<String, String?> {
        // Builds the response-side map. The credentials' client IP is stored as a plain string,
        // and KEY_CONFIGS holds null when no config holder was given.
        return mapOf(
            // Session config
            KEY_SESSION to gson.toJson(sessionConfig),
            // Client Info
            KEY_CLIENT_INFO to gson.toJson(clientInfo),
            // Client Ip
            EXTRA_CLIENT_IP to credentials.clientIp,
            // Connected credentials
            KEY_CREDENTIALS to apiResponseMapper.serialize(credentials),
            // MultiTransport config
            KEY_CONFIGS to configHolder?.let { gson.toJson(it) }
        )
    }

    fun prepareSessionId(
        config: SwitcherStartConfig,
        attemptId: ConnectionAttemptId,
        queue: Boolean
    ): String {
        // The returned id is the attempt previously stored for this session id, or "" if there was
        // none, and the new attempt is stored either way. For example, calling with session "s"
        // and attempt A returns "", then calling with "s" and B returns A.id. An empty session id
        // with queue false always returns "" but still overwrites the "" entry.
        val sessionId: String = config.sessionConfig.getSessionId()
        var out = ""
        if (sessionId.isNotEmpty() && queue.not()) {
            sessionsHandleMap[sessionId]?.let {
                out = it.id
            }
        } else if (queue) {
            sessionsHandleMap[sessionId]?.let {
                out = it.id
            }
        }
        sessionsHandleMap[sessionId] = attemptId
        return out
    }

    fun readSessionRequest(sessionRequest: VpnSessionRequest): SwitcherStartConfig {
        val extras = sessionRequest
            .extras

        val parsedClientInfo = gson.fromJson<ClientInfo>(
            extras[KEY_CLIENT_INFO] as String?,
            ClientInfo::class.java
        )
        val parsedConfig = gson.fromJson<SessionConfig>(
            extras[KEY_SESSION] as String?,
            SessionConfig::class.java
        )
        // Kotlin's String?.toBoolean() is true only for "true" in any letter case; null or any
        // other text gives false, so absent flags read as false.
        val appPatchApplied = (extras[ServiceCredentialsContract.IS_RECONNECTING_PARAM] as String?).toBoolean()
        val configHolder =
            safeGsonRead(
                extras[KEY_CONFIGS] as String?,
                MultiConfigHolder::class.java
            )
        // The credentials string is passed to the mapper even when it is null; here, unlike
        // credentialsFromResponse, it is not first checked for emptiness.
        val credentials = apiResponseMapper.deserialize(extras[KEY_CREDENTIALS] as String?)
        val updateRules = (extras[ServiceCredentialsContract.EXTRA_UPDATE_RULES] as String?).toBoolean()
        val fallbackApplied = (extras[ServiceCredentialsContract.EXTRA_FALLBACK_START] as String?).toBoolean()
        val requestSdkVersion = extras[KEY_SDK_VERSION] as String?

        val geoIpJson = getGeoDebug(parsedConfig)

        return SwitcherStartConfig(
            sessionConfig = parsedConfig,
            clientInfo = parsedClientInfo,
            credentials = credentials,
            geoIpJson = geoIpJson,
            multiConfigHolder = configHolder,
            requestSdkVersion = requestSdkVersion,
            updateRules = updateRules,
            appPatchApplied = appPatchApplied,
            fallbackApplied = fallbackApplied
        )
    }

    @Suppress(
        "TooGenericExceptionCaught",
        "SwallowedException",
        "ReturnCount",
        "NestedBlockDepth",
        "RedundantNullableReturnType"
    )
    fun sessionFromBundleString(bundleString: String): VpnSessionRequest? {
        // Parcel reads are sequential, so every read, discarded ones included, must stay in this
        // order to reach the bundle and the fields after it. The second and third strings and the
        // bundle must be non-null, or the whole result is null.
        return DataParcel.readData(bundleString) {
            it.readString()
            it.readString() ?: return@readData null
            it.readString() ?: return@readData null
            it.readString()
            it.readInt()
            it.readStringList(ArrayList())
            val bundle =
                it.readBundle(Bundle::class.java.classLoader) ?: return@readData null

            it.readInt()
            it.readInt()

            // Only session config, client info and SDK version are recovered from the bundle.
            // Credentials, callback data and configs come back null and both flags false, so the
            // rebuilt request holds fewer extras than it may have had.
            val sessionConfig =
                safeGsonRead(bundle.getString(KEY_SESSION), SessionConfig::class.java)
                    ?: return@readData null
            val clientInfo = safeGsonRead(bundle.getString(KEY_CLIENT_INFO), ClientInfo::class.java)
                ?: return@readData null
            val sdkVersion = bundle.getString(KEY_SDK_VERSION) ?: return@readData null

            createVpnSessionRequest(
                sessionConfig = sessionConfig,
                credentials = null,
                clientInfo = clientInfo,
                sdkVersion = sdkVersion,
                callbackData = null,
                configHolder = null,
                appPatchApplied = false,
                updateRules = false
            )
        }
    }

    fun startConfigFromResponse(response: CredentialsResponse): SwitcherStartConfig {
        // The whole start config is parsed from one JSON string under EXTRA_TRANSPORT_FACTORIES,
        // with no catch, so bad JSON throws.
        val value = response
            .clientData[EXTRA_TRANSPORT_FACTORIES] as String?

        return gson.fromJson(value, SwitcherStartConfig::class.java)
    }

    companion object {
        /**
         * Written under KEY_VERSION as the string "3" by createVpnSessionRequest.
         */
        const val V_3 = 3

        private val LOGGER = Logger.create(SwitcherParametersReader::class.simpleName)
        const val KEY_SESSION = "params:session"
        const val KEY_CREDENTIALS = "params:credentials"
        const val KEY_CLIENT_INFO = "extra:client:info"
        const val KEY_SDK_VERSION = "params:sdk:version"
        const val KEY_CONFIGS = "params:configs:list"
        const val KEY_VERSION = "params:config:version"

        const val EXTRA_REMOTE_CONFIG = "extra:remote:config"
        const val EXTRA_CLIENT_IP = "extra:client:ip"
        const val EXTRA_TRANSPORT_FACTORIES = "key:transport:factories"
        const val EXTRA_CONFIG_PATCHER = "hydrasdk:extra:patcher"

        const val EXTRA_GEO_IP = "extra:geoip"
    }
}
