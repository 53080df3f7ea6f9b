/*
 * Gathers analytics reporting configs by asking each BaseReportingUrlProvider in turn and joining
 * their results into one list, in provider order.
 */
package unified.vpn.sdk.analytics

import unified.vpn.sdk.AnalyticsConfig
import unified.vpn.sdk.ConnectionObserver
import unified.vpn.sdk.EventBus
import unified.vpn.sdk.ReportUrlPrefs
import unified.vpn.sdk.ReportUrlProvider

interface BaseReportingUrlProvider {
    suspend fun provide(): List<AnalyticsConfig>
}

/** Reporting URLs from the given sources, in their order. */
class TelemetryUrlProvider(
    private val prefs: ReportUrlPrefs,
    private val connectionObserver: ConnectionObserver,
    private val providers: List<BaseReportingUrlProvider>,
    private val eventBus: EventBus
) : ReportUrlProvider {
    /**
     * Each source's suspend provide is awaited one after another; with no providers the result is
     * an empty list, and an exception from any source ends the call with no partial list.
     */
    override suspend fun provide(): List<AnalyticsConfig> = providers.flatMap { it.provide() }
}
