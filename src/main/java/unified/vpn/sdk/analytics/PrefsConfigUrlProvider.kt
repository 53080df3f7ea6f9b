/*
 * Offers the debug tracking URL from the SDK config source as one reporting config.
 */
package unified.vpn.sdk.analytics

import android.text.TextUtils
import unified.vpn.sdk.AnalyticsConfig
import unified.vpn.sdk.UnifiedSdkConfigSource

class PrefsConfigUrlProvider(
    private val configSource: UnifiedSdkConfigSource
) : BaseReportingUrlProvider {

    override suspend fun provide(): List<AnalyticsConfig> {
        val debugReportingUrl : String? =  configSource.debugTrackingUrl()
        // TextUtils.isEmpty is true for both null and "", so either gives an empty list, but a
        // whitespace-only URL still passes.
        return if(!TextUtils.isEmpty( debugReportingUrl)){
            listOf(AnalyticsConfig("hydra_kit" , listOf(debugReportingUrl)))
        } else {
            emptyList()
        }
    }
}
