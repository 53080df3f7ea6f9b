/*
 * Builds an SdkNetworkStatus snapshot by joining Wi-Fi details from WifiManager with the active
 * network type from ConnectivityManager, leaving only the security classification to subclasses.
 * The create factory chooses the subclass by API level. On Q and above, NetworkStatusProvider also
 * gets the event bus, the connection observer and its own single-thread scheduled executor. Older
 * releases get CompatNetworkStatusProvider with just the two managers.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.util.concurrent.Executors

abstract class BaseNetworkStatusProvider(
    protected val wifiManager: WifiManager?,
    private val connectivityManager: ConnectivityManager?
) {

    @SuppressLint("MissingPermission")
    abstract fun getSecurity(wifiInfo: WifiInfo): SdkNetworkStatus.SECURITY

    /**
     * Removes every double quote, so "\"Home\"" becomes Home; null becomes an empty string, so the
     * status never holds null SSID or BSSID.
     */
    fun clearValue(str: String?): String {
        return str?.replace("\"", "") ?: ""
    }

    /**
     * Synchronized on the provider instance, so concurrent callers build their snapshots one at a
     * time.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun getNetworkStatus(): SdkNetworkStatus {
        // These defaults come back unchanged when a manager is null, Wi-Fi is not associated, or
        // no network is active.
        var type = SdkNetworkStatus.TYPE.NONE
        var ssid = ""
        var bssid = ""
        var security = SdkNetworkStatus.SECURITY.UNKNOWN
        // Wi-Fi fields are filled apart from the type check below, so a snapshot can carry an SSID
        // while its type is MOBILE or NONE.
        wifiManager?.connectionInfo?.let { wifiInfo ->
            val detailedState = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState)
            if (detailedState == NetworkInfo.DetailedState.CONNECTED || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                ssid = clearValue(wifiInfo.ssid)
                bssid = clearValue(wifiInfo.bssid)
                security = getSecurity(wifiInfo)
            }
        }
        connectivityManager?.activeNetworkInfo?.let { networkInfo ->
            if (networkInfo.isConnectedOrConnecting) {
                // Only Ethernet, mobile and Wi-Fi are mapped; any other active type, and a network
                // that is not connected or connecting, gives NONE.
                type = when (networkInfo.type) {
                    ConnectivityManager.TYPE_ETHERNET ->
                        SdkNetworkStatus.TYPE.LAN
                    ConnectivityManager.TYPE_MOBILE ->
                        SdkNetworkStatus.TYPE.MOBILE
                    ConnectivityManager.TYPE_WIFI ->
                        SdkNetworkStatus.TYPE.WIFI
                    else ->
                        SdkNetworkStatus.TYPE.NONE
                }
            }
        }
        return SdkNetworkStatus(type, ssid, bssid, security)
    }

    companion object {

        @JvmStatic
        val LOGGER = Logger.create("NetworkStatusProvider")

        @JvmStatic
        @SuppressLint("WifiManagerPotentialLeak")
        fun create(
            context: Context,
            eventBus: EventBus,
            connectionObserver: ConnectionObserver
        ): BaseNetworkStatusProvider {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkStatusProvider(
                    context,
                    wifiManager,
                    connectivityManager,
                    eventBus,
                    connectionObserver,
                    Executors.newSingleThreadScheduledExecutor()
                )
            } else {
                CompatNetworkStatusProvider(
                    wifiManager, connectivityManager
                )
            }
        }
    }
}
