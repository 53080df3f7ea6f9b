/*
 * Sends connection start and end analytics events through a ConnectionEventsReporter built from
 * the injected probes and sources, and exposes each result as a bolts Task. Events run as
 * coroutines in the injected scope. Only the start report's Job is kept in reportingJob, so
 * cancelReport, stopVpn and each new start report cancel it. End reports are launched without
 * being stored, so none of those calls cancels them. The attempt id and traffic stats are read
 * from the StateHolder when each report runs.
 */
package unified.vpn.sdk

import bolts.Task
import bolts.TaskCompletionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ServiceReporter(
        private val stateHolder: StateHolder,
        private val serviceCredentials: ServiceCredentials,
        reportingExceptionHandler: ReportingExceptionHandler,
        networkFullProbe: NetworkFullProbe,
        networkTypeSource: NetworkTypeSource,
        connectionStatusSource: ConnectionEventsReporter.ConnectionStatusSource,
        private val scope: CoroutineScope
) {

    /**
     * Only the latest start report's Job is kept here. Volatile because callers on other threads
     * may cancel it while a report is replacing it.
     */
    @Volatile
    private var reportingJob: Job? = null

    private val connectionEventsReporter = ConnectionEventsReporter(
            networkFullProbe,
            connectionStatusSource,
            networkTypeSource,
            reportingExceptionHandler
    )

    /**
     * Credential reporting params go in first and connectReasons second, so a reason with the same
     * key overwrites the credential value. LinkedHashMap keeps insertion order.
     */
    suspend fun reportingParams(
            credentialsRequest: VpnCredentialsRequest,
            connectReasons: Map<String, String>
    ): MutableMap<String, String> {
        val result: MutableMap<String, String> = LinkedHashMap()
        val reportingParams = serviceCredentials.getReportingParams(credentialsRequest)
        result.putAll(reportingParams)
        result.putAll(connectReasons)
        return result
    }

    fun cancelReport() {
        reportingJob?.cancel()
    }

    fun reportConnectionStart(
            connectionConfig: ConnectionReportingConfig,
            credentialsRequest: VpnCredentialsRequest,
            reason: String,
            startVpnTask: Task<*>?,
            response: CredentialsResponse?
    ): Task<EventConnectionStart?> {
        // Only one start report is in flight at a time: the previous one is cancelled before its
        // Job reference is replaced.
        reportingJob?.cancel()
        val resultJob = TaskCompletionSource<EventConnectionStart?>()
        // UNDISPATCHED runs the body on the caller's thread up to its first suspension, so
        // parameter gathering begins before this method returns.
        reportingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            class ReportingInfo(
                    val trackingData: Map<String, String>,
                    val exception: Exception?,
                    val domainMap: Map<String, String>
            )
            try {
                /**
                 * Gathering the tracking params ignores cancellation, so a cancel during this step
                 * lets it finish. Connect reasons and the domain map are always passed empty here.
                 */
                val reportingInfo = withContext(NonCancellable) {
                    ReportingInfo(
                            reportingParams(credentialsRequest, emptyMap()),
                            startVpnTask?.error,
                            emptyMap()
                    )
                }
                val start = connectionEventsReporter.reportConnectionStart(
                        reason,
                        connectionConfig,
                        stateHolder.connectionAttemptId,
                        reportingInfo.trackingData,
                        reportingInfo.exception,
                        reportingInfo.domainMap,
                )
                resultJob.setResult(start)
            } catch (t: Throwable) {
                // Catching Throwable also catches a cancellation thrown inside the body. The Task
                // then fails with a cast VpnException instead of staying incomplete.
                resultJob.setError(VpnException.cast(t))
            }
        }
        return resultJob.task
    }

    fun reportConnectionEnd(
            reported: Boolean,
            connectionStart: EventConnectionStart?,
            reason: String,
            error: Exception?
    ): Task<EventConnectionEnd?> {
        val resultJob = TaskCompletionSource<EventConnectionEnd?>()
        // Three outcomes: not reported fails the Task with a bare RuntimeException, reported with
        // no start event completes with null, otherwise an end event is sent.
        if (reported) {
            if (connectionStart != null) {
                scope.launch {
                    try {
                        val connectionEnd = connectionEventsReporter.reportConnectionEnd(
                                connectionStart,
                                reason,
                                stateHolder.trafficStats,
                                error
                        )
                        resultJob.setResult(connectionEnd)
                    } catch (t: Exception) {
                        resultJob.setError(t)
                    }
                }
            } else {
                resultJob.setResult(null)
            }
        } else {
            resultJob.setError(RuntimeException())
        }
        return resultJob.task
    }

    /**
     * Cancels the same Job as cancelReport, but discards anything thrown by the cancel.
     */
    fun stopVpn() {
        try {
            reportingJob?.cancel()
        } catch (t: Throwable) {
            // ignore
        }
    }
}
