/*
 * Looks up the template source for the client's carrier and returns the content of the Hydra
 * template section, or null. The suspending fetch runs under runBlocking, so read blocks the
 * calling thread. It also records the section's config ids in extras as a side effect.
 */
package unified.vpn.sdk

import kotlinx.coroutines.runBlocking

class ConfigApiHydraTemplate(
    private val configs: Map<String, Config>
) : HydraTemplateSource {
    override fun read(
        clientInfo: ClientInfo,
        sessionConfig: SessionConfig,
        credentials: PartnerApiCredentials,
        extras: MutableMap<String, String?>
    ): String? {
        return runBlocking {
            runCatching {
                val carrierData =
                    configs[clientInfo.carrierId] ?: return@runCatching null
                val section = carrierData.fetch(
                    listOf(
                        HydraTemplateSection
                    ),
                    emptyMap()
                ).getSection(HydraTemplateSection)
                // The key is written even when the section or its ids are missing, in which case
                // it is stored as null. A comma-joined value looks like "a,b".
                extras[EXTRA_CONFIG_ID] = section?.meta?.ids?.joinToString(",")
                // A failure from fetch or getSection is caught by runCatching and becomes null,
                // not an exception.
                section?.content
            }.getOrNull()
        }
    }

    object HydraTemplateSection : SectionDescriptor(
        SECTION_SDK_HYDRA_TEMPLATE
    )

    companion object {
        const val EXTRA_CONFIG_ID = "hydra_template_config_id"
        const val SECTION_SDK_HYDRA_TEMPLATE = "sdk_hydra_template"
    }
}
