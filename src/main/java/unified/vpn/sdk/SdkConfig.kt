package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File

open class SectionDescriptor(@SerializedName("name") val sectionName: String) {
    open val file: String get() = "$sectionName.json"
}

class SectionMeta(@SerializedName("ids") val ids: List<String>)
class SectionData(@SerializedName("name") val name: String, @SerializedName("content") val content: String, @SerializedName("meta") val meta: SectionMeta)
class SectionList(@SerializedName("sections") val map: Map<String, SectionData>) {
    fun getSection(descriptor: SectionDescriptor): SectionData? = map[descriptor.sectionName]
}

class ConfigSectionMeta(@SerializedName("ids") val ids: List<String>)
class ConfigDataSection(
    @SerializedName("error") val error: String?, @SerializedName("version") val version: String?,
    @SerializedName("ids") val ids: List<String>?, @SerializedName("data") val data: ConfigSectionData?
)
class ConfigSectionData(@SerializedName("data") val data: String?)
class ConfigDataResponse(
    @SerializedName("configs") val configs: Map<String, ConfigDataSection>?, @SerializedName("ttl") val ttl: Long,
    @SerializedName("revision") val revision: String?
) : BaseResponse()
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
    fun forTokenRequest(extras: Map<String, String>, tokenSource: String) = extras + ("token_source" to tokenSource)
}

class SerializableStringData(val data: String)

class AnalyticsConfig(@SerializedName("name") val name: String, @SerializedName("urls") val urls: List<String?>)
