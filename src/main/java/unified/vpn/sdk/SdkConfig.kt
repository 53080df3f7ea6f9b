/*
 * Defines the config protocol's wire types and builds one carrier's config pipeline. Sections are
 * named by SectionDescriptor and looked up by name in a SectionList. ConfigTokenUseCase caches the
 * config token. SectionsFetcherUseCase writes each named section's content, version and time into
 * ConfigStorageRepository, keyed by the hash of the request parameters. CarrierConfigFactory
 * builds a repository, a token use case and a fetcher for each carrier id and hands them to
 * CarrierConfigImpl, while UnifiedSdkConcreteConfig forwards each call to the current instance's
 * configImpl.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * A section is identified by its name, serialized as "name". The file name is derived from it, so
 * sdk_config maps to sdk_config.json unless a subclass overrides file.
 */
open class SectionDescriptor(@SerializedName("name") val sectionName: String) {
    open val file: String get() = "$sectionName.json"
}

class SectionMeta(@SerializedName("ids") val ids: List<String>)
class SectionData(@SerializedName("name") val name: String, @SerializedName("content") val content: String, @SerializedName("meta") val meta: SectionMeta)
class SectionList(@SerializedName("sections") val map: Map<String, SectionData>) {
    /**
     * Matches on sectionName only and returns null when the response lacks that section. The
     * descriptor's file plays no part here.
     */
    fun getSection(descriptor: SectionDescriptor): SectionData? = map[descriptor.sectionName]
}

class ConfigSectionMeta(@SerializedName("ids") val ids: List<String>)
class ConfigDataSection(
    @SerializedName("error") val error: String?, @SerializedName("version") val version: String?,
    @SerializedName("ids") val ids: List<String>?, @SerializedName("data") val data: ConfigSectionData?
)
class ConfigSectionData(@SerializedName("data") val data: String?)
/**
 * Response of a config check: per-section entries keyed by section name, plus a ttl and a
 * revision. The result and error fields come from BaseResponse.
 */
class ConfigDataResponse(
    @SerializedName("configs") val configs: Map<String, ConfigDataSection>?, @SerializedName("ttl") val ttl: Long,
    @SerializedName("revision") val revision: String?
) : BaseResponse()
/**
 * ConfigTokenUseCase compares expireTime against its TimeProvider's now, so the two must use the
 * same unit (milliseconds for TimeProvider.SYSTEM).
 */
class ConfigTokenResponse(
    @SerializedName("token") val token: String?, @SerializedName("creation_time") val creationTime: Long,
    @SerializedName("expire_time") val expireTime: Long
) : BaseResponse()

interface Config {
    suspend fun fetch(descriptors: List<SectionDescriptor>, parameters: Map<String, String>): SectionList
    suspend fun reset()
}

interface RemoteConfig

/** Legacy config entry point: the default instance's carrier config. */
class UnifiedSdkConcreteConfig : Config {
    /**
     * Resolved on every access, so each call reaches whatever configImpl the current instance
     * holds. The cast throws if getInstance returns some other implementation.
     */
    private val config get() = (UnifiedSdk.getInstance() as UnifiedSdkConcrete).configImpl
    override suspend fun fetch(descriptors: List<SectionDescriptor>, parameters: Map<String, String>) = config.fetch(descriptors, parameters)
    override suspend fun reset() = config.reset()
}

class UnifiedSdkConcreteRemoteConfig : RemoteConfig

class UnifiedSdkConcreteHelper(private val tokenRepository: TokenRepository) {
    fun accessToken(): String = tokenRepository.accessToken
}

interface RemoteSdkConfigSource {
    suspend fun read(carrierId: String, descriptor: SectionDescriptor): SectionData?
    suspend fun readAll(descriptor: SectionDescriptor): List<SectionData>

    companion object {
        // Descriptors for the SDK's own sections. Each maps to a file named after the section, for
        // example sdk_cnl.json.
        val sdkConfigSection = SectionDescriptor("sdk_config")
        val fireshieldConfigSection = SectionDescriptor("sdk_fireshield")
        val cnlConfigSection = SectionDescriptor("sdk_cnl")
        val bplConfigSection = SectionDescriptor("sdk_bpl")
    }
}

object TokenApiAnalytics {
    val gson = Gson()
    fun forCheck(request: Map<String, Any>) = TokenApiAnalyticsForCheck(request)
    fun forGet(meta: ConfigSectionMeta?, section: String, version: String) = TokenApiAnalyticsForGet(section, version, meta)
    fun forToken() = TokenApiAnalyticsForToken()
    /**
     * Returns a new map with token_source added. If extras already has a token_source key, it is
     * replaced by tokenSource.
     */
    fun forTokenRequest(extras: Map<String, String>, tokenSource: String) = extras + ("token_source" to tokenSource)
}

class SerializableStringData(val data: String)

class AnalyticsConfig(@SerializedName("name") val name: String, @SerializedName("urls") val urls: List<String?>)

/** A config request: its parameters and the sections (name to file) it asks for. */
class RequestData(@SerializedName("params") val params: Map<String, String>, @SerializedName("sections") val sections: Map<String, String>) {
    /**
     * The keys are sorted first so the hash does not depend on map order: {b=2, a=1} and {a=1,
     * b=2} both hash the string "{a=1, b=2}". SectionsFetcherUseCase stores every section under
     * this hash.
     */
    fun paramsHash(): String = com.anchorfree.toolkit.encryption.Hash.sha512(params.toSortedMap().toString())
    /**
     * Sorted so the section order is the same on every call.
     */
    fun sectionKeys(): List<String> = sections.keys.sorted()
}

class CdmsConfig(@SerializedName("request_interval") val requestInterval: Long)
class StoredSectionInfo(val version: String, val time: Long)

fun interface TimeProvider {
    fun provide(): Long

    companion object {
        @JvmField
        val SYSTEM = TimeProvider { System.currentTimeMillis() }
    }
}

/** Config API token issued for the carrier's access token, kept until it expires. */
class ConfigTokenUseCase(private val partnerApi: PartnerApi, private val helper: UnifiedSdkConcreteHelper, private val timeProvider: TimeProvider) {
    /**
     * Volatile so a token cached by one thread is visible to coroutines resuming on others.
     */
    @Volatile private var token: ConfigTokenResponse? = null

    suspend fun token(params: Map<String, String>): Result<String> {
        // Serves the cached token only while its expireTime is later than now and its text is
        // non-empty. Example: expireTime 1000 and now 999 returns the cache; now 1000 refetches.
        token?.takeIf { it.expireTime > timeProvider.provide() && !it.token.isNullOrEmpty() }?.let { return Result.success(it.token!!) }
        // Asks the partner API using the access token and the "carrier" type. A successful
        // response is cached even when its token is null, and then yields ""; that cache is never
        // served, because of the check above. A failed Result passes through unchanged and leaves
        // the old cache in place.
        return partnerApi.configToken(helper.accessToken(), "carrier", params, emptyMap()).map {
            token = it
            it.token ?: ""
        }
    }

    /**
     * Clears the cache so the next token call goes to the API.
     */
    fun reset() { token = null }
}

class ValidTokenUseCase(private val configTokenUseCase: ConfigTokenUseCase) {
    suspend fun refreshToken(params: Map<String, String>): Result<String> = configTokenUseCase.token(params)
    fun reset() = configTokenUseCase.reset()
}

/** Stores the sections a config check named: inline payloads, else the section file fetched by version. */
class SectionsFetcherUseCase(
    private val partnerApi: PartnerApi, private val repository: ConfigStorageRepository, private val sectionStore: SectionStoreUseCase
) {
    /**
     * For each section, takes the inline payload if there is one. Otherwise it fetches the section
     * file for that version, passing the stored meta (empty ids when none) and the stored version.
     * It saves the file through sectionStore and reads the saved file back. Sections whose fetch
     * fails are skipped and keep their stored data.
     */
    suspend fun loadSections(timeNow: Long, data: RequestData, attemptParams: Map<String, String>, sections: Map<String, CharSequence?>,
        payloads: Map<String, String>) {
        val hash = data.paramsHash()
        for ((section, versionText) in sections) {
            // Sections whose version is null are skipped entirely.
            val version = versionText?.toString() ?: continue
            val content = payloads[section] ?: partnerApi.configGet(
                repository.getSectionMeta(hash, section) ?: ConfigSectionMeta(emptyList()), repository.getSectionVersion(hash, section), version, attemptParams
            ).getOrNull()?.let { File(sectionStore.store(section, version, true, it)).readText() } ?: continue
            // Written only once content is obtained, in the order data, version, time, all under
            // the same params hash and section name.
            repository.updateSectionData(hash, section, content)
            repository.updateSectionVersion(hash, section, version)
            repository.updateSectionTime(hash, section, timeNow)
        }
    }
}

object CarrierConfigFactory {
    /**
     * Builds one carrier's pipeline. The repository, token cache and logger built here are shared
     * by all its parts. The cache directory config_<carrierId> under cacheDir is created if
     * absent. dataUseCase and metaUseCase go to both the fetcher and the reader, so reads see what
     * fetches store.
     */
    fun create(cacheDir: File, gson: Gson, helper: UnifiedSdkConcreteHelper, storage: KeyValueStorage, partnerApi: PartnerApi, carrierId: String): Config {
        val logger = Logger.create("CarrierConfig")
        val repository = ConfigStorageRepository(storage, carrierId, gson)
        val dataUseCase = StoredSectionsDataUseCase(repository)
        val metaUseCase = StoredSectionsMetaUseCase(repository)
        val tokenUseCase = ConfigTokenUseCase(partnerApi, helper, TimeProvider.SYSTEM)
        val fetcher = ConfigFetcherUseCase(
            logger, ConfigSettingsUseCase(repository), ConfigDataLoaderUseCase(logger, ValidTokenUseCase(tokenUseCase), partnerApi),
            SectionsFetcherUseCase(partnerApi, repository, SectionStoreUseCase(File(cacheDir, "config_$carrierId").apply { mkdirs() })),
            dataUseCase, StoredSectionsVersionUseCase(repository), metaUseCase, TimeProvider.SYSTEM
        )
        return CarrierConfigImpl(logger, tokenUseCase, fetcher, StoredSectionsReaderUseCase(dataUseCase, metaUseCase), dataUseCase)
    }
}
