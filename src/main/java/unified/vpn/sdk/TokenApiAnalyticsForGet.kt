/*
 * Records analytics for a /config/get call by serializing the requested section, version and meta
 * ids as the request content. The response InputStream is never read, so api_response carries only
 * its source.
 */
package unified.vpn.sdk

import java.io.InputStream

class TokenApiAnalyticsForGet(
    private val section: String,
    private val version: String,
    private val meta: ConfigSectionMeta?
) :
    IAnalyticsExtender<InputStream> {

    override fun extendAnalytics(trackingData: ExternalTrackingData, result: InputStream?) {
        val extras = mutableMapOf<String, String>()

        // This replaces any events set earlier rather than merging with them. ids is null when
        // meta is null.
        trackingData.events = mapOf(
            "api_request" to mapOf(
                "source" to "/config/get",
                "api_content" to TokenApiAnalytics.gson.toJson(
                    mapOf(
                        "configs" to mapOf(
                            section to mapOf(
                                "version" to version,
                                "ids" to meta?.ids,
                            )
                        )
                    )
                )
            ),
            "api_response" to mapOf(
                "source" to "/config/get"
            )
        )
        trackingData.addExtras(extras)
    }
}
