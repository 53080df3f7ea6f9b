/*
 * Holds the method and extra key names used to talk to the credentials content provider, and
 * builds that provider's URI from the app's package name.
 */
package unified.vpn.sdk

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object ServiceCredentialsContract {
    /**
     * These values name the provider operations that match the ServiceCredentials methods: load,
     * preload, get, cancel, start-parameter load and store, and reporting parameters.
     */
    const val LOAD_CREDENTIALS = "load_credentials"
    const val PRELOAD_CREDENTIALS = "preload_credentials"
    const val GET_CREDENTIALS = "get_credentials"
    const val CANCEL_CREDENTIALS = "cancel_credentials"
    const val LOAD_START_PARAMS = "load_start_params"
    const val STORE_START_PARAMS = "store_start_params"

    const val GET_REPORTING_PARAMS = "reporting_params"
    /**
     * Set if framework considers upcoming vpn start as reconnect.
     */
    const val IS_RECONNECTING_PARAM = "extra_fast_start"

    /**
     * Notify frontend to update rules.
     */
    const val EXTRA_UPDATE_RULES = "extra:update_rules"
    /**
     * Key name that marks a start as a fallback start.
     */
    const val EXTRA_FALLBACK_START = "extra:fallback_start"

    @JvmStatic
    fun getContentProviderUri(context: Context): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.packageName + ".credentials")
            .path("credentials")
            .build()
    }
}
