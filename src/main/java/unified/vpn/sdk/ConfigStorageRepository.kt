/*
 * Persists one carrier's remote configuration state in a key-value store, turning objects into
 * JSON with Gson. Every key ends with the carrier id, and per-section keys also append a params
 * hash and a section name, so entries for different carriers or parameter sets are stored apart.
 * The suspend methods switch to Dispatchers.IO and fall back to null, an empty list, an empty
 * string or 0 when nothing usable is stored. The request list is changed by loading it, editing it
 * in memory and writing the whole list back. Section data, version and time are written one by one
 * but removed together by deleteSectionData, which also prunes matching single-section requests.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All keys this instance reads or writes are scoped by carrierId, so instances for different
 * carriers sharing one storeHelper do not overwrite each other.
 */
class ConfigStorageRepository(
    private val storeHelper: KeyValueStorage,
    private val carrierId: String,
    private val gson: Gson,
) {

    companion object {
        const val KEY_CONFIG = "unified.vpn.sdk.config.api.raw"
        const val KEY_REQUESTS = "unified.vpn.sdk.config.api.requests:v2"
        const val KEY_ACCESS_TOKEN = "unified.vpn.sdk.config.api.token"
        const val KEY_SECTION_META = "unified.vpn.sdk.config.api.meta"
        const val KEY_SECTION_DATA = "unified.vpn.sdk.config.api.data"
        const val KEY_SECTION_VERSION = "unified.vpn.sdk.config.api.version"
        const val KEY_SECTION_TIME = "unified.vpn.sdk.config.api.time"
    }

    private fun configKey(): String {
        return "$KEY_CONFIG.$carrierId"
    }

    private fun requestsKey(): String {
        return "$KEY_REQUESTS.$carrierId"
    }

    private fun tokenKey(): String {
        return "$KEY_ACCESS_TOKEN.$carrierId"
    }

    /**
     * For carrierId "c1", paramsHash "abc" and section "vpn", this gives
     * "unified.vpn.sdk.config.api.meta.c1.abc.vpn"; the data, version and time keys below follow
     * the same pattern.
     */
    private fun sectionMetaKey(paramsHash: String, section: String): String {
        return "$KEY_SECTION_META.$carrierId.$paramsHash.$section"
    }

    private fun sectionDataKey(paramsHash: String, section: String): String {
        return "$KEY_SECTION_DATA.$carrierId.$paramsHash.$section"
    }

    private fun sectionVersionKey(paramsHash: String, section: String): String {
        return "$KEY_SECTION_VERSION.$carrierId.$paramsHash.$section"
    }

    private fun sectionTimeKey(paramsHash: String, section: String): String {
        return "$KEY_SECTION_TIME.$carrierId.$paramsHash.$section"
    }

    suspend fun loadConfig(): CdmsConfig? {
        return withContext(Dispatchers.IO) {
            val data = storeHelper.getString(configKey(), "")
            // Malformed stored JSON throws inside runCatching and is turned into null, so a null
            // result means there is no usable config.
            return@withContext runCatching { gson.fromJson(data, CdmsConfig::class.java) }.getOrNull()
        }
    }

    suspend fun saveConfig(config: CdmsConfig) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(configKey(), gson.toJson(config))
                .apply()
        }
    }

    suspend fun loadRequests(): List<RequestData> {
        return withContext(Dispatchers.IO) {
            val data = storeHelper.getString(requestsKey(), "")
            // A parse failure or a null parse result both end up as an empty list, so callers
            // never receive null.
            return@withContext runCatching {
                // The TypeToken keeps the generic element type; a plain List class would make Gson
                // build maps instead of RequestData objects.
                val typeToken = object : TypeToken<List<RequestData>>() {}.type
                gson.fromJson<List<RequestData>>(data, typeToken)
            }.getOrNull()
                ?: emptyList()
        }
    }

    suspend fun saveRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            // Each incoming request is checked against the saved list as it grows, so duplicates
            // inside the argument are dropped too: passing A and A2 with equal paramsHash and
            // sectionKeys stores only A.
            val savedRequests = loadRequests().toMutableList()
            requests.forEach { newRequest ->
                var add = true
                savedRequests.forEach { savedRequest ->
                    if (savedRequest.paramsHash() == newRequest.paramsHash() &&
                        savedRequest.sectionKeys() == newRequest.sectionKeys()
                    ) {
                        add = false
                    }
                }
                if (add) {
                    savedRequests.add(newRequest)
                }
            }
            // The full merged list replaces the stored one; nothing is appended in place.
            storeHelper.edit()
                .putString(requestsKey(), gson.toJson(savedRequests))
                .apply()
        }
    }

    suspend fun deleteRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            val savedRequests = loadRequests().toMutableList()
            // A saved entry is dropped when any given request has the same paramsHash and equal
            // sectionKeys; given requests with no saved match have no effect.
            val newRequests = savedRequests.filterNot { savedRequest ->
                var remove = false
                requests.forEach { newRequest ->
                    if (newRequest.paramsHash() == savedRequest.paramsHash() &&
                        newRequest.sectionKeys() == savedRequest.sectionKeys()
                    ) {
                        remove = true
                    }
                }
                remove
            }
            storeHelper.edit()
                .putString(requestsKey(), gson.toJson(newRequests))
                .apply()
        }
    }

    suspend fun getSectionMeta(
        paramsHash: String,
        section: String,
    ): ConfigSectionMeta? {
        return withContext(Dispatchers.IO) {
            val metaData = storeHelper.getString(sectionMetaKey(paramsHash, section), "")
            return@withContext runCatching { gson.fromJson(metaData, ConfigSectionMeta::class.java) }.getOrNull()
        }
    }

    suspend fun updateSectionMeta(
        paramsHash: String,
        section: String,
        meta: ConfigSectionMeta?,
    ) {
        withContext(Dispatchers.IO) {
            // A null meta is written as the JSON text "null", which getSectionMeta parses back to
            // null.
            storeHelper.edit()
                .putString(sectionMetaKey(paramsHash, section), gson.toJson(meta))
                .apply()
        }
    }

    suspend fun getSectionData(
        paramsHash: String,
        section: String,
    ): String {
        // The empty-string default here and in getSectionVersion means the value was never stored
        // or was removed by deleteSectionData.
        return withContext(Dispatchers.IO) {
            storeHelper.getString(sectionDataKey(paramsHash, section), "")
        }
    }

    suspend fun updateSectionData(
        paramsHash: String,
        section: String,
        data: String,
    ) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(sectionDataKey(paramsHash, section), data)
                .apply()
        }
    }

    suspend fun getSectionVersion(
        paramsHash: String,
        section: String,
    ): String {
        return withContext(Dispatchers.IO) {
            storeHelper.getString(sectionVersionKey(paramsHash, section), "")
        }
    }

    suspend fun updateSectionVersion(
        paramsHash: String,
        section: String,
        version: String,
    ) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(sectionVersionKey(paramsHash, section), version)
                .apply()
        }
    }

    suspend fun getSectionTime(
        paramsHash: String,
        section: String,
    ): Long {
        return withContext(Dispatchers.IO) {
            // 0L is returned for a section whose time was never stored or was removed.
            storeHelper.getLong(sectionTimeKey(paramsHash, section), 0L)
        }
    }

    suspend fun updateSectionTime(
        paramsHash: String,
        section: String,
        time: Long,
    ) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putLong(sectionTimeKey(paramsHash, section), time)
                .apply()
        }
    }

    suspend fun deleteSectionData(
        paramsHash: String,
        section: String,
    ) {
        withContext(Dispatchers.IO) {
            // Only the data, version and time keys are removed here; the meta entry for the
            // section stays in storage.
            storeHelper.edit()
                .remove(sectionDataKey(paramsHash, section))
                .remove(sectionVersionKey(paramsHash, section))
                .remove(sectionTimeKey(paramsHash, section))
                .apply()
            // This runs after the key removals, still on the IO context, and leaves requests that
            // cover more than one section untouched.
            deleteRequest(paramsHash, section)
        }
    }

    // Drops only the stored requests that cover exactly this single section for the given params.
    private suspend fun deleteRequest(
        paramsHash: String,
        section: String
    ) {
        withContext(Dispatchers.IO) {
            val newRequests = loadRequests().filterNot { savedRequest ->
                val sectionKeys = savedRequest.sectionKeys()
                // For section "vpn" under the same hash, a request with section keys [vpn] is
                // removed, while one with [vpn, dns] is kept.
                savedRequest.paramsHash() == paramsHash &&
                        sectionKeys.size == 1 &&
                        sectionKeys.first() == section
            }
            storeHelper.edit()
                .putString(requestsKey(), gson.toJson(newRequests))
                .apply()
        }
    }

    /**
     * Unlike the other loaders, this is not a suspend function and reads on the caller's thread; a
     * parse failure yields null.
     */
    fun loadTokenData(): ConfigTokenResponse? {
        val data = storeHelper.getString(tokenKey(), "")
        return runCatching { gson.fromJson(data, ConfigTokenResponse::class.java) }.getOrNull()
    }

    fun saveTokenData(response: ConfigTokenResponse) {
        storeHelper.edit()
            .putString(tokenKey(), gson.toJson(response))
            .apply()
    }
}
