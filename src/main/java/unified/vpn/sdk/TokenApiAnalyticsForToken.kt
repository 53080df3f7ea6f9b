/*
 * Adds the token's creation and expiry times to the tracking data as a JSON "details" extra.
 */
package unified.vpn.sdk

class TokenApiAnalyticsForToken :
    IAnalyticsExtender<ConfigTokenResponse> {

    override fun extendAnalytics(trackingData: ExternalTrackingData, result: ConfigTokenResponse?) {
        val extras = mutableMapOf<String, String>()

        // With a null result no details key is set, and an empty map is added.
        result?.let {
            extras["details"] = TokenApiAnalytics.gson.toJson(
                mapOf(
                    "create_time" to it.creationTime,
                    "expire_time" to it.expireTime,
                )
            )
        }

        trackingData.addExtras(extras)
    }
}
