/*
 * Loads a single AnalyticsConfig from the bundled raw resource vpn_report_config.
 */
package unified.vpn.sdk.analytics

import com.google.gson.Gson
import unified.vpn.sdk.AnalyticsConfig
import unified.vpn.sdk.ResourceReader

class ResourceUrlProvider(
    private val gson: Gson,
    private val resourceReader: ResourceReader
) : BaseReportingUrlProvider {


    /**
     * A blank resource gives an empty list, and any read or parse failure is caught and also gives
     * an empty list.
     */
    override suspend fun provide(): List<AnalyticsConfig> = runCatching {
        resourceReader.readRaw(R.raw.vpn_report_config)
            .takeIf { !it.isBlank() }
            ?.let {
                listOf(gson.fromJson(it, AnalyticsConfig::class.java))
            } ?: emptyList()
    }.getOrDefault(emptyList())
}
