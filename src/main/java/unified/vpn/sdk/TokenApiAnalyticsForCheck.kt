/*
 * Builds the analytics events for a /config/check call. The request parameters and a trimmed view
 * of the response, keeping only each config's error, version and ids, are serialized to JSON with
 * the shared Gson instance.
 */
package unified.vpn.sdk

class TokenApiAnalyticsForCheck(private val destParams: Map<String, Any>) :
    IAnalyticsExtender<ConfigDataResponse> {

    override fun extendAnalytics(
        trackingData: ExternalTrackingData,
        result: ConfigDataResponse?
    ) {
        // This assignment replaces any events set earlier. With a null result, configs, ttl and
        // revision all become null inside the response map.
        trackingData.events = mapOf(
            "api_response" to mapOf(
                "source" to "/config/check",
                "api_content" to TokenApiAnalytics.gson.toJson(mapOf("response" to mapOf(
                    "configs" to result?.configs?.mapValues { (_, value) ->
                        mapOf(
                            "error" to value.error,
                            "version" to value.version,
                            "ids" to value.ids
                        )
                    },
                    "ttl" to result?.ttl,
                    "revision" to result?.revision
                )))
            ),
            "api_request" to mapOf(
                "source" to "/config/check",
                "api_content" to TokenApiAnalytics.gson.toJson(destParams)
            )
        )
    }
}
