/*
 * Fetches configuration sections and then returns whatever the local store holds for that request,
 * even when the fetch fails; reset clears both the token and the stored section data.
 */
package unified.vpn.sdk

class CarrierConfigImpl(

    private val logger: Logger,
    private val configTokenUseCase: ConfigTokenUseCase,
    private val configFetcherUseCase: ConfigFetcherUseCase,
    private val storedSectionsReaderUseCase: StoredSectionsReaderUseCase,
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
) : Config {

    override suspend fun fetch(
        sectionDescriptors: List<SectionDescriptor>,
        parameters: Map<String, String>
    ): SectionList {

        // If two descriptors share a section name, the later descriptor's file wins.
        val sectionsMap = sectionDescriptors.associate {
            it.sectionName to it.file
        }
        val request = RequestData(parameters, sectionsMap)
        try {
            configFetcherUseCase.load(request)
            logger.info("Hermes config updated, check dump")
        } catch (e: Throwable) {
            logger.error(e)
        }
        // The stored sections are keyed by the request's parameter hash, so different parameters
        // read different data.
        return storedSectionsReaderUseCase.read(request.paramsHash(), sectionDescriptors.map { it.sectionName })
    }

    override suspend fun reset() {
        configTokenUseCase.reset()
        storedSectionsDataUseCase.clearSectionsData()
    }

    companion object {

        const val DEFAULT_UPDATE_INTERVAL_SECONDS = 900L
    }
}
