/*
 * Wraps ConfigStorageRepository to load, delete and track stored section data, keyed by params
 * hash and section key. clearSectionsData walks the saved request list, deletes every section each
 * request names, then saves an empty request list.
 */
package unified.vpn.sdk

class StoredSectionsDataUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun clearSectionData(paramsHash: String, sectionKey: String) {
        configStorageRepository.deleteSectionData(paramsHash, sectionKey)
    }

    suspend fun clearSectionsData() {
        loadRequests().forEach { data ->
            data.sectionKeys().forEach { sectionKey ->
                clearSectionData(data.paramsHash(), sectionKey)
            }
        }
        // The list is emptied only after all the deletes above have run, so a failure partway
        // through leaves the request list in place.
        updateRequests(emptyList())
    }

    suspend fun load(paramsHash: String, sectionKeys: List<String>): Map<String, String> {
        return sectionKeys.associateBy({ it }, {
            configStorageRepository.getSectionData(paramsHash, it)
        })
    }

    suspend fun loadRequests(): List<RequestData> {
        return configStorageRepository.loadRequests()
    }

    suspend fun updateRequests(requests: List<RequestData>) {
        configStorageRepository.saveRequests(requests)
    }
}
