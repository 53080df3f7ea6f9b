/*
 * Reads and writes per-section metadata through ConfigStorageRepository for one params hash.
 */
package unified.vpn.sdk

class StoredSectionsMetaUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun load(paramsHash: String, sectionKeys: List<String>): Map<String, ConfigSectionMeta?> {
        // The result is keyed by section key, so a duplicate key yields one entry holding the last
        // lookup.
        return sectionKeys.associateBy({ it }, {
            configStorageRepository.getSectionMeta(paramsHash, it)
        })
    }

    suspend fun save(paramsHash: String, sectionMetas: Map<String, ConfigSectionMeta>) {
        sectionMetas.forEach { (key, value) ->
            configStorageRepository.updateSectionMeta(paramsHash, key, value)
        }
    }
}
