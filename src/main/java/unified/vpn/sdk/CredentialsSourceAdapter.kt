/*
 * Exchanges credentials and VPN session-start data with a content provider through Bundle calls.
 * Each public method serializes its request with vpnCredentialsSerializer and hands it to
 * exchangeBundle. exchangeBundle routes it through largeBundleHandler, calls the provider at the
 * contract URI with an action string, and unwraps the reply. Failures are held in a Result. Only
 * loadCredentials rethrows them; the other methods ignore them or fall back to null or an empty
 * map.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import java.util.Locale

class CredentialsSourceAdapter(
    private val context: Context,
    private val vpnCredentialsSerializer: VpnCredentialsSerializer,
    private val largeBundleHandler: LargeBundleHandler
) {
    private val wrapper = ContentProviderWrapper(context)

    fun preloadCredentials(vpnCredentialsRequest: VpnCredentialsRequest) {
        val parameters = vpnCredentialsSerializer.credentialsToBundle(vpnCredentialsRequest)
        exchangeBundle(parameters, ServiceCredentialsContract.PRELOAD_CREDENTIALS)
    }

    fun storeStartArguments(vpnStartArguments: VpnSessionRequest) {
        val request = vpnCredentialsSerializer.sessionToBundle(vpnStartArguments)
        exchangeBundle(request, ServiceCredentialsContract.STORE_START_PARAMS)
    }

    /**
     * getCredentials picks GET_CREDENTIALS over LOAD_CREDENTIALS. A null parsed response becomes a
     * CredentialsLoadException. An error that is already a VpnException is rethrown unchanged, and
     * any other error is wrapped in CredentialsLoadException.
     */
    @Throws(VpnException::class)
    fun loadCredentials(
        vpnCredentialsRequest: VpnCredentialsRequest,
        getCredentials: Boolean
    ): CredentialsResponse = exchangeBundle(
        vpnCredentialsSerializer.credentialsToBundle(vpnCredentialsRequest),
        if (getCredentials) ServiceCredentialsContract.GET_CREDENTIALS else ServiceCredentialsContract.LOAD_CREDENTIALS
    ).mapCatching { data ->
        vpnCredentialsSerializer.responseFromBundle(data) ?: run {
            throw CredentialsLoadException(NullPointerException(NULL_POINTER_RESPONSE))
        }
    }.getOrElse { error ->
        throw if (error is VpnException) {
            error
        } else {
            CredentialsLoadException(error)
        }
    }

    /**
     * Any failure of the exchange yields an empty map instead of an exception.
     */
    fun getReportingParams(credentialsRequest: VpnCredentialsRequest): Map<String, String> {
        return exchangeBundle(
                vpnCredentialsSerializer.credentialsToBundle(credentialsRequest),
                ServiceCredentialsContract.GET_REPORTING_PARAMS
        ).getOrNull()?.toMap() ?: emptyMap()
    }

    /**
     * Sends an empty request and returns null if the exchange fails.
     */
    fun loadStartArguments(): VpnSessionRequest? {
        return exchangeBundle(
            Bundle.EMPTY,
            ServiceCredentialsContract.LOAD_START_PARAMS
        ).getOrNull()?.let { arguments ->
            vpnCredentialsSerializer.sessionFromBundle(
                arguments
            )
        }
    }

    fun cancelLoad() {
        exchangeBundle(Bundle.EMPTY, ServiceCredentialsContract.CANCEL_CREDENTIALS)
    }

    /**
     * Never throws: a thrown error, a null provider reply or a null unwrapped bundle all end up as
     * a failed Result.
     */
    private fun exchangeBundle(request: Bundle, action: String): Result<Bundle> {
        return runCatching {
            // The outgoing bundle goes through sendLargeBundle, and the reply is unwrapped by
            // receiveLargeBundle below.
            val toSend = largeBundleHandler.sendLargeBundle(request)
            val uri = ServiceCredentialsContract.getContentProviderUri(context)
            val bundle = wrapper.call(
                uri,
                action,
                null,
                toSend
            ) ?: throw CredentialsLoadException(
                NullPointerException(
                    String.format(Locale.ENGLISH, NULL_POINTER_RECEIVED, action)
                )
            )
            largeBundleHandler.receiveLargeBundle(bundle) ?: throw CredentialsLoadException(
                NullPointerException(
                    NULL_POINTER_RECEIVE_LARGE
                )
            )
        }
    }

    companion object {
        const val NULL_POINTER_RECEIVED = "received action %s returns null"
        const val NULL_POINTER_RECEIVE_LARGE = "receiveLargeBundle returns null"
        const val NULL_POINTER_RESPONSE = "responseFromBundle returns null"
    }
}
