/*
 * Merges stored section data and metadata for one params hash into a SectionList, with one
 * SectionData for each requested key.
 */
package unified.vpn.sdk

class StoredSectionsReaderUseCase(
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase
) {
    suspend fun read(
        paramsHash: String,
        sectionKeys: List<String>
    ): SectionList {
        val dataMap = storedSectionsDataUseCase.load(paramsHash, sectionKeys)
        val metaMap = storedSectionsMetaUseCase.load(paramsHash, sectionKeys)
        // A key with no stored meta gets a SectionMeta with an empty id list, so every entry
        // carries metadata.
        return SectionList(dataMap.mapValues { (key, value) ->
            SectionData(key, value, metaMap[key]?.let { meta ->
                SectionMeta(meta.ids)
            } ?: SectionMeta(listOf()))
        })
    }
}
