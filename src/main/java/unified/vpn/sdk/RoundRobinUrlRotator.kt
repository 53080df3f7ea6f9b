/*
 * Chooses which of several domains to use next, scoring each by its last success, failure and
 * return times read from ReportUrlPrefs. provide ranks the domains, returns the best one and
 * records that it was returned. success and failure record the outcomes that callers report, so
 * later rankings shift with both use and results.
 */
package unified.vpn.sdk

internal class RoundRobinUrlRotator(
    private val reportUrlPrefs: ReportUrlPrefs,
    private val domainSource: DomainSource
) {

    companion object {
        private val LOGGER = Logger.create("RoundRobinUrlRotator")
    }

    class DomainData(
        val domain: String,
        val lastSuccess: Long,
        val lastFail: Long,
        val lastReturn: Long
    )

    // Higher score means the domain is preferred
    private fun calculatePoints(data: DomainData): Int {
        /**
         * Worked scores: an untouched domain gets 1+2+1 = 4. One that succeeded after it was last
         * returned and never failed gets 4+1+2 = 7. One that never succeeded and failed after
         * being returned gets -1-1+2-1 = -1.
         */
        var points = 0
        if (data.lastSuccess != 0L) {
            points += 4
        }
        if (data.lastFail == 0L) {
            points += 1
        }
        if (data.lastFail != 0L) {
            points -= 1
        }
        if (data.lastFail > data.lastSuccess) {
            points -= 1
        }
        if (data.lastSuccess == 0L) {
            points += 2
        }
        if (data.lastReturn == 0L) {
            points += 1
        }
        if (data.lastFail != 0L && data.lastFail >= data.lastReturn) {
            points -= 1
        }
        if (data.lastSuccess > data.lastReturn) {
            points += 2
        }
        return points
    }

    /**
     * Synchronized on this instance, as is success.
     */
    @Synchronized
    fun failure(httpUrl: String, error: VpnException) {
        LOGGER.verbose(error, String.format("Mark url %s failure", httpUrl))
        reportUrlPrefs.markDomainError(httpUrl, error)
    }

    fun provide(): String {
        val domains = domainSource.domains()
        if (domains.isEmpty()) {
            // With no domains the result is an empty string rather than reaching sorted[0].
            return ""
        }
        if (domains.size == 1) {
            return domains[0]
        }
        val data = domains.map { domain ->
            DomainData(
                domain = domain,
                lastSuccess = reportUrlPrefs.getLastSuccess(domain),
                lastFail = reportUrlPrefs.getLastFail(domain),
                lastReturn = reportUrlPrefs.getLastReturn(domain)
            )
        }
        return data
            .sortedWith { s1, s2 ->
                val points = calculatePoints(s2) - calculatePoints(s1)
                if (points == 0) {
                    domains.indexOf(s1.domain) - domains.indexOf(s2.domain)
                } else {
                    points
                }
            }
            .also { sorted ->
                LOGGER.verbose(
                    "Provide url %s",
                    sorted[0].domain
                )
            }
            .let { sorted ->
                reportUrlPrefs.markDomainReturn(sorted[0].domain)
                sorted[0].domain
            }
    }

    @Synchronized
    fun success(httpUrl: String) {
        reportUrlPrefs.markDomainSuccess(httpUrl)
        LOGGER.verbose("Mark url %s success", httpUrl)
    }

    interface DomainSource {
        fun domains(): List<String>

    }
}
