/*
 * Builds a StoredSectionInfo for each section key of a request from the version and time stored
 * under that request's params hash.
 */
package unified.vpn.sdk

class StoredSectionsVersionUseCase(
    private val configStorageRepository: ConfigStorageRepository
) {
    suspend fun load(requestData: RequestData): Map<String, StoredSectionInfo> {
        return requestData.sectionKeys().associateBy({ it }, {
            StoredSectionInfo(
                configStorageRepository.getSectionVersion(requestData.paramsHash(), it),
                configStorageRepository.getSectionTime(requestData.paramsHash(), it)
            )
        })
    }
}
