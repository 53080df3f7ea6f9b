/*
 * Reports the device's current network state to the VPN SDK: the connection type, the Wi-Fi name
 * and BSSID, whether the Wi-Fi is secured, the cellular generation, the signal level and whether
 * the device has IPv6 only. Most lookups go through the connectivity and Wi-Fi managers that
 * managerProvider hands out; either may be null, and each method then falls back to an unknown,
 * none or zero result. getNetworkStatus is the central snapshot, and getGenericNetworkType and
 * getNetworkSecurity each take one field of it. getNetworkTypeRaw works differently: it asks the
 * context for the connectivity service and reads network capabilities.
 */
package unified.vpn.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * Open, with an open managerProvider and an open getSecurity, so subclasses can supply other
 * managers or another security check.
 */
open class NetworkTypeSourceCompat(
    val context: Context,
    open val managerProvider: ManagerProvider,
    private val connectionObserver: ConnectionObserver
) : NetworkTypeSource {

    /**
     * Synchronized so that concurrent callers each build their snapshot one at a time on this
     * instance.
     */
    @Synchronized
    override fun getNetworkStatus(): NetworkStatus {
        // These defaults are what the snapshot holds when the managers are null or nothing is
        // connected.
        var securityState = NetworkStatus.Security.UNKNOWN
        var type = NetworkStatus.GenericNetworkType.NONE
        var ssid = ""
        var bssid = ""


        val wifiMgr = managerProvider.wifiManager
        val connMgr = managerProvider.connectivityManager

        if (null != wifiMgr) {
            val wifiInfo = wifiMgr.connectionInfo
            if (null != wifiInfo) {
                val state = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState)
                // Name, BSSID and security are filled in only while the supplicant maps to
                // CONNECTED or OBTAINING_IPADDR. This check is separate from the type decided
                // below, so a Wi-Fi name can sit beside a MOBILE type.
                if (state == NetworkInfo.DetailedState.CONNECTED
                    || state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                ) {

                    ssid = clearValue(wifiInfo.ssid)
                    bssid = clearValue(wifiInfo.bssid)
                    securityState = getSecurity(wifiInfo)

                }
            }
        }

        connMgr?.activeNetworkInfo?.let {
            // isConnectedOrConnecting also counts a network that is still coming up.
            // getDetailedNetworkType is stricter and needs CONNECTED.
            if (it.isConnectedOrConnecting) {
                type = when (it.type) {
                    ConnectivityManager.TYPE_WIFI -> NetworkStatus.GenericNetworkType.WIFI
                    ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL -> NetworkStatus.GenericNetworkType.MOBILE
                    ConnectivityManager.TYPE_ETHERNET -> NetworkStatus.GenericNetworkType.LAN
                    else -> NetworkStatus.GenericNetworkType.NONE
                }
            }
        }


        return NetworkStatus(type, ssid, bssid, securityState)
    }

    override fun isVpn(intent: Intent?): Boolean {
        val extras = intent?.extras
        // When the intent has extras, only EXTRA_NETWORK_TYPE decides. A missing key reads as 0,
        // which is not TYPE_VPN, so the result is false without trying the fallback.
        return if (null != extras) {
            ConnectivityManager.TYPE_VPN == extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, 0)
        } else {
            val info = getNetworkInfo(intent)
            // The fallback compares the type name with "VPN", ignoring case, on the active network
            // info or the one carried by the intent.
            null != info && info.typeName.equals("VPN", true)
        }
    }

    /**
     * The intent is not used, and each call builds a full snapshot under the lock.
     */
    override fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType {
        return getNetworkStatus().genericNetworkType
    }

    override fun getDetailedNetworkType(): NetworkStatus.NetworkType {
        val connectivityManager = managerProvider.connectivityManager
            ?: return NetworkStatus.NetworkType.UNKNOWN

        val info = connectivityManager.activeNetworkInfo

        // Only a fully CONNECTED network is classified. Any other state, or no active network,
        // gives NO_CONNECTION, while a missing manager gives UNKNOWN.
        return if (null != info && info.state == NetworkInfo.State.CONNECTED) {
            when (info.type) {
                ConnectivityManager.TYPE_WIFI -> NetworkStatus.NetworkType.WiFi
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL -> getCellularType(
                    info.subtype
                )
                else -> NetworkStatus.NetworkType.UNKNOWN
            }
        } else {
            NetworkStatus.NetworkType.NO_CONNECTION
        }
    }

    override fun getNetworkSecurity(): NetworkStatus.Security {
        return getNetworkStatus().security
    }

    override fun getWifiSignalLevel(): Int {
        val detailedNetworkType = getDetailedNetworkType()
        // calculateSignalLevel with 5 levels maps the RSSI into 0 to 4. Non-Wi-Fi networks also
        // return 0, so 0 does not by itself mean a weak signal.
        return if (detailedNetworkType == NetworkStatus.NetworkType.WiFi) {
            val wifiManager: WifiManager =
                managerProvider.wifiManager ?: return 0
            WifiManager.calculateSignalLevel(wifiManager.connectionInfo.rssi, 5)
        } else {
            0
        }
    }

    override fun isNetworkIpV6Only(): Boolean {
        var isIpv4Available = false
        var isIpv6Available = false
        try {
            val networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaceEnumeration.hasMoreElements()) {
                val networkInterface = networkInterfaceEnumeration.nextElement()
                val inetAddressEnumeration = networkInterface.inetAddresses
                while (inetAddressEnumeration.hasMoreElements()) {
                    val inetAddress = inetAddressEnumeration.nextElement()
                    // Loopback and link-local addresses are skipped. Every IPv6 interface has an
                    // fe80 address, so counting them would mark nearly any device as having IPv6.
                    if (!inetAddress.isLoopbackAddress && !inetAddress.isLinkLocalAddress) {
                        // Each flag latches once true. A later address of the other family cannot
                        // clear it.
                        if (!isIpv4Available) {
                            isIpv4Available = inetAddress is Inet4Address
                        }
                        if (!isIpv6Available) {
                            isIpv6Available = inetAddress is Inet6Address
                        }
                    }
                }
            }
        } catch (ignored: Throwable) {
        }
        // True only when some routable IPv6 address was seen and no IPv4 address at all. A device
        // with no usable addresses gives false.
        return isIpv6Available && !isIpv4Available
    }

    override fun getNetworkTypeRaw(intent: Intent?): Int {
        val cm = context.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Transports are checked in order of preference; the first one present wins
        val transports = intArrayOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_BLUETOOTH,
            NetworkCapabilities.TRANSPORT_VPN)

        // With no active network this block is skipped and NONE's code is returned. Null
        // capabilities return -1 instead.
        cm.activeNetwork?.let { network ->
            val caps = cm.getNetworkCapabilities(network)

            if (caps == null)
                return -1

            transports.forEach { transport ->
                if (caps.hasTransport(transport))
                    // Returns the NetworkCapabilities transport constant itself, not a
                    // NetworkStatus code. Wi-Fi comes before VPN, so a VPN running over Wi-Fi
                    // reports Wi-Fi.
                    return transport
            }

        }

        return NetworkStatus.GenericNetworkType.NONE.code()
    }

    private fun getNetworkInfo(intent: Intent?): NetworkInfo? {
        val info = managerProvider.connectivityManager?.activeNetworkInfo
        // The live active network is preferred. The intent's parcelled info is used only when the
        // manager or its active network is missing.
        return info ?: intent?.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)
    }

    @SuppressLint("MissingPermission")
    open fun getSecurity(connectionInfo: WifiInfo): NetworkStatus.Security {
        val wifiManager = managerProvider.wifiManager
        if (wifiManager != null) {
            val security = getSecurityForM(connectionInfo, wifiManager)
            if (security != null) {
                return security
            }
        }

        // Reached when the Wi-Fi manager is null or the configured-network lookup could not
        // decide.
        return NetworkStatus.Security.UNKNOWN
    }

    @SuppressLint("CheckResult", "MissingPermission")
    private fun getSecurityForM(
        wifiInfo: WifiInfo,
        wifiManager: WifiManager
    ): NetworkStatus.Security? {

        // Without ACCESS_FINE_LOCATION the lookup is skipped and null is returned, so getSecurity
        // reports UNKNOWN.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val networks = wifiManager.configuredNetworks
        if (networks != null) {
            for (conf in networks) {
                // The current connection is matched to its saved configuration by network id. If
                // no saved entry matches, the result is null.
                if (wifiInfo.networkId == conf.networkId) {
                    // A network without key management is an open one
                    return if (conf.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE]) {
                        NetworkStatus.Security.OPEN
                    } else NetworkStatus.Security.SECURE
                }
            }
        }
        return null
    }

    private fun getCellularType(subtype: Int): NetworkStatus.NetworkType {
        // Maps TelephonyManager subtypes to NetworkStatus types one to one. Any subtype not listed
        // here becomes UNKNOWN.
        return when (subtype) {
            TelephonyManager.NETWORK_TYPE_1xRTT -> NetworkStatus.NetworkType.XRTT
            TelephonyManager.NETWORK_TYPE_CDMA -> NetworkStatus.NetworkType.CDMA
            TelephonyManager.NETWORK_TYPE_EDGE -> NetworkStatus.NetworkType.EDGE
            TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkStatus.NetworkType.EHRPD
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkStatus.NetworkType.EVDO_0
            TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkStatus.NetworkType.EVDO_A
            TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkStatus.NetworkType.EVDO_B
            TelephonyManager.NETWORK_TYPE_GPRS -> NetworkStatus.NetworkType.GPRS
            TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkStatus.NetworkType.HSDPA
            TelephonyManager.NETWORK_TYPE_HSPA -> NetworkStatus.NetworkType.HSPA
            TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkStatus.NetworkType.HSPAP
            TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkStatus.NetworkType.HSUPA
            TelephonyManager.NETWORK_TYPE_IDEN -> NetworkStatus.NetworkType.IDEN
            TelephonyManager.NETWORK_TYPE_LTE -> NetworkStatus.NetworkType.LTE
            TelephonyManager.NETWORK_TYPE_UMTS -> NetworkStatus.NetworkType.UMTS
            TelephonyManager.NETWORK_TYPE_GSM -> NetworkStatus.NetworkType.GSM
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkStatus.NetworkType.TD_SCDMA
            TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkStatus.NetworkType.IWLAN

            else -> NetworkStatus.NetworkType.UNKNOWN
        }
    }

    /**
     * Removes every double quote, so an SSID reported as "Home" in quotes becomes Home. A null
     * value becomes an empty string.
     */
    fun clearValue(value: String?) = value?.replace("\"", "") ?: ""

}
