/*
 * Fetches remote config sections that are due for refresh and records the result. load() first
 * registers the request and stamps the attempt with a random id, then reads the stored section
 * versions. It keeps only the sections that are stale or have no version, and asks the loader for
 * them. processConfig then saves the returned TTL and each section's ids. It clears stored data
 * for every section reported NOT_FOUND and hands the versioned sections and their payloads to the
 * sections fetcher.
 */
package unified.vpn.sdk

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigFetcherUseCase(
    private val logger: Logger,
    private val configSettingsUseCase: ConfigSettingsUseCase,
    private val configDataLoaderUseCase: ConfigDataLoaderUseCase,
    private val sectionsFetcherUseCase: SectionsFetcherUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsVersionUseCase: StoredSectionsVersionUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase,
    private val timeProvider: TimeProvider
) {

    private suspend fun processConfig(
        timeNow: Long,
        data: RequestData,
        configs: Map<String, ConfigDataSection>?,
        attemptParams: Map<String, String>,
        ttlSeconds: Long
    ) {
        // The returned TTL is saved before any section handling, so the next load() reads its
        // request interval from this stored config, clamped by ConfigSettingsUseCase.
        configSettingsUseCase.store(CdmsConfig(ttlSeconds))
        val sectionsByName = mutableMapOf<String, ConfigSectionMeta>()
        val sectionVersions = mutableMapOf<String, CharSequence?>()
        val notFound = mutableListOf<String>()
        val payloadMapToStore = mutableMapOf<String, String>()

        // Only sections without an error supply versions, ids and payloads, while a NOT_FOUND
        // section is queued for clearing instead. A null configs map leaves every collection
        // empty, so only the TTL is stored.
        configs?.forEach { (name, response) ->
            //check if error empty
            if (null == response.error) {
                // A section with a null or empty version is left out of sectionVersions and so is
                // not passed to loadSections.
                if (!response.version.isNullOrEmpty()) {
                    sectionVersions[name] = response.version!!
                }
                response.ids?.let { ids ->
                    sectionsByName[name] = ConfigSectionMeta(ids)
                }
                response.data?.data?.let { payload ->
                    payloadMapToStore[name] = payload
                }
            }
            if (response.error == ERROR_NOT_FOUND) {
                notFound += name
            }
        }

        if (sectionsByName.isNotEmpty()) {
            storedSectionsMetaUseCase.save(data.paramsHash(), sectionsByName)
        }

        // Stored data for each NOT_FOUND section is cleared under the same params hash that the
        // section meta uses.
        notFound.forEach { section ->
            storedSectionsDataUseCase.clearSectionData(
                paramsHash = data.paramsHash(),
                sectionKey = section
            )
        }

        // Runs only when at least one section reported a version, passing the payloads gathered
        // above alongside those versions.
        if (sectionVersions.isNotEmpty()) {
            sectionsFetcherUseCase.loadSections(
                timeNow = timeNow,
                data = data,
                attemptParams = attemptParams,
                sections = sectionVersions,
                payloads = payloadMapToStore
            )
        }
    }

    suspend fun load(data: RequestData): Unit = withContext(Dispatchers.IO) {
        storedSectionsDataUseCase.updateRequests(listOf(data))
        // A new attempt id is made for each load call and goes to both the fetch and loadSections,
        // which ties them to one attempt.
        val attemptParams = mapOf(
            "attempt_id" to UUID.randomUUID().toString()
        )
        val requestIntervalSeconds = configSettingsUseCase.requestInterval()
        // timeNow is read before the fetch and handed to processConfig, while
        // filterSectionsToFetch reads the clock again itself.
        val timeNow = timeProvider.provide()
        logger.debug("working with load sections")
        val sections = storedSectionsVersionUseCase.load(data)
        val filteredSections = filterSectionsToFetch(sections, requestIntervalSeconds)
        // Nothing is fetched when every stored section is still fresh, and a null loader result
        // also skips processing.
        if (filteredSections.isEmpty()) {
            return@withContext
        }

        configDataLoaderUseCase.load(data.params, attemptParams, filteredSections)
            ?.let { loaded ->
                processConfig(
                    timeNow = timeNow,
                    data = data,
                    configs = loaded.configs,
                    attemptParams = attemptParams,
                    ttlSeconds = loaded.ttl
                )
            }
    }

    /**
     * Keeps a section, mapped to its stored version, when its stored time is at least the interval
     * old in milliseconds or its version is empty. Example: an interval of 900 s gives 900000 ms.
     * A section stored 600000 ms ago with version "v1" is dropped, but the same section with an
     * empty version is kept.
     */
    private fun filterSectionsToFetch(
        sections: Map<String, StoredSectionInfo>,
        requestIntervalSeconds: Long
    ) = buildMap<String, String> {
        val now = timeProvider.provide()
        sections.forEach { (section, data) ->
            if ((now - data.time) >= TimeUnit.SECONDS.toMillis(requestIntervalSeconds) ||
                data.version.isEmpty()
            ) {
                put(section, data.version)
            }
        }
    }

    companion object {
        const val ERROR_NOT_FOUND = "NOT_FOUND"
    }
}
