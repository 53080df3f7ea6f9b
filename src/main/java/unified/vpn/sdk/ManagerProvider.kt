/*
 * Looks up telephony, Wi-Fi and connectivity services on first use and caches them. Each getter is
 * synchronized on the instance, so concurrent first calls do only one lookup.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

class ManagerProvider(private val context: Context) {
    private var telephonyManagerCache: TelephonyManager? = null
    val telephonyManager: TelephonyManager
        @Synchronized get() {
            if (telephonyManagerCache == null) {
                // A null result from getSystemService makes the cast throw, so nothing is cached
                // and later calls try again.
                telephonyManagerCache =
                    context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            }
            return telephonyManagerCache!!
        }


    private var wifiManagerCache: WifiManager? = null
    val wifiManager: WifiManager
        @Synchronized get() {
            if (wifiManagerCache == null) {
                wifiManagerCache =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            }
            return wifiManagerCache!!
        }

    private var connectivityManagerCache: ConnectivityManager? = null
    val connectivityManager: ConnectivityManager
        @Synchronized get() {
            if (connectivityManagerCache == null) {
                // Unlike the other two getters, this one uses the given context rather than its
                // application context.
                connectivityManagerCache =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            return connectivityManagerCache!!
        }
}
