/*
 * Gathers the outcome of one tracked request attempt and flattens it into a string map for
 * analytics. Callers report progress through the setters and addFailedDomain, then call toBundle,
 * which can be called more than once. The setters keep earlier facts: the first error is kept, a
 * nonzero status is not reset to zero, and the server domain falls back to the host of the success
 * domain. toBundle works out the duration from construction time and layers fixed fields, then the
 * named event's values, then extras, so later layers overwrite earlier keys.
 */
package unified.vpn.sdk

import android.net.Uri
import java.util.UUID

class ExternalTrackingData {
    private var statusCode: Long = 0
    private var serverDomain: String
    private var successDomain: String
    private val action: String
    private val attempt: String
    private val extras = mutableMapOf<String, String>()
    private var error: Throwable?
    private val startTime: Long
    private val failedDomains = hashSetOf<String>()
    private var errorMessage: String? = null
    var events: Map<String, Map<String, String>> = hashMapOf()
        set(value) {
            // Stores a copy, so later changes to the caller's map do not show up here.
            field = value.toMap()
        }
    var endPoint: String
    var apiId: String? = null
    private var partnerCarrier: String = ""

    fun setPartnerCarrier(partnerCarrier: String) { this.partnerCarrier = partnerCarrier }

    constructor(eventName: String?, action: String, attempt: String, extras: Map<String, String>) {
        this.extras.putAll(extras)
        this.action = action
        this.attempt = attempt
        startTime = System.currentTimeMillis()
        endPoint = action
        successDomain = ""
        serverDomain = ""
        error = null
        // Events are grouped under the given name, "api" when none is given
        (events as MutableMap)[eventName ?: "api"] = mutableMapOf()
    }

    constructor(action: String, attempt: String, extras: Map<String, String>) : this(
        "api",
        action,
        attempt,
        extras
    )

    /**
     * Each attempt built this way gets a fresh random UUID as its attempt id.
     */
    constructor(action: String, extras: Map<String, String>) : this(
        action,
        UUID.randomUUID().toString(),
        extras
    )

    private fun toAnalyticsMessage(e: Throwable): String {
        // Prefers the cause over the wrapper, and joins class name and message with no separator,
        // e.g. a cause IOException with message "timeout" gives "java.io.IOExceptiontimeout".
        return e.cause?.let { it.javaClass.name + it.message } ?: (e.javaClass.name + e.message)
    }

    fun addExtras(bundle: Map<String, String>) {
        this.extras.putAll(bundle)
    }

    fun addFailedDomain(domain: String) {
        this.failedDomains.add(domain)
        // Fills the server domain from the success domain's host only when none has been set.
        if (serverDomain.isEmpty()) {
            serverDomain = Uri.parse(successDomain).host ?: successDomain
        }
    }

    fun setError(error: Throwable) {
        // Only the first error is recorded, and later calls leave both the message and the
        // throwable unchanged.
        if (errorMessage.isNullOrEmpty()) {
            errorMessage = toAnalyticsMessage(error)
            this.error = error
        }
    }

    fun setServerDomain(serverDomain: String) {
        this.serverDomain = Uri.parse(serverDomain).host ?: serverDomain
    }

    fun setStatusCode(statusCode: Int) {
        // A reported status is never cleared by zero: 200 then 0 stays 200, while 0 then 500
        // becomes 500.
        if (this.statusCode != 0L && statusCode == 0) {
            return
        }
        this.statusCode = statusCode.toLong()
    }

    fun setSuccessDomain(successDomain: String) {
        this.successDomain = successDomain
        if (serverDomain.isEmpty()) {
            serverDomain = Uri.parse(successDomain).host ?: successDomain
        }
    }

    fun toBundle(event: String): Map<String, String?> {
        val duration = System.currentTimeMillis() - startTime
        val items = mutableMapOf<String, String?>()
        items["action"] = action
        // Extras supply their own attempt_id at the end, so the generated one is added only when
        // they lack it.
        if (!extras.containsKey("attempt_id")) {
            items["attempt_id"] = attempt
        }
        items["failed_domains"] = failedDomains.joinToString(separator = ",")
        items["success_domain"] = successDomain
        items["server_domain"] = serverDomain
        items["duration"] = duration.toString()
        items["endpoint"] = endPoint
        items["status_code"] = statusCode.toString()
        items["start_ts"] = "$startTime"
        items["api_id"] = apiId
        items["partner_carrier"] = partnerCarrier
        items["error_message"] = errorMessage
        // Error code 0 means no error, 1 means a PartnerApiException and 2 means any other
        // throwable.
        if (error == null) {
            items["error_code"] = "0"
        } else if (error is PartnerApiException) {
            items["error_code"] = "1"
        } else {
            items["error_code"] = "2"
        }
        // Values stored for this event name overwrite the base fields above.
        events[event]?.apply {
            items.putAll(this)
        }
        // Extras go last and overwrite any key set earlier.
        items.putAll(extras)
        return items.toMap()
    }
}
