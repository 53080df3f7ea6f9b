/*
 * Serves the system's default network from ConnectivityManager on API 23 and later. No callbacks
 * are registered, so start and release do nothing, and getNetwork queries the manager on each
 * call.
 */
package unified.vpn.sdk

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

@TargetApi(23)
class NetworkSourceApi23(context: Context) : NetworkSource {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun start() {
        // NO-OP
    }

    override fun release() {
        // NO-OP
    }

    override fun getNetwork(): Network? {
        // This is null when the system has no default network.
        return connectivityManager.activeNetwork
    }
}
