/*
 * Picks a network interface name and writes it into both Viper bypass-ifname entries of the Hydra
 * config; if no name is found, the config is left unchanged. When the Wi-Fi supplicant reports
 * connected or obtaining an address, the DHCP-assigned IPv4 address is mapped back to its
 * interface. If there is no such state, no interface, or it is loopback, down or virtual, the code
 * falls back to scanning all interfaces in enumeration order.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import java.net.NetworkInterface

class BypassInterfaceConfigPatch(val context: Context): HydraConfigPatch {

    override suspend fun apply(patcher: JsonPatchHelper, options: HydraConfigOptions, credentials: PartnerApiCredentials) {
        getInterfaceName()?.let { ifname ->
            patcher.patch("modules\\viper\\dns-proxy\\bypass-ifname", ifname)
            patcher.patch("modules\\viper\\generic-proxy\\bypass-ifname", ifname)
        }
    }

    fun getInterfaceName(): String? {
        val wifiManager = context.applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager
        wifiManager.connectionInfo?.let { ci ->
            val ds = WifiInfo.getDetailedStateOf(ci.supplicantState)
            if (ds == NetworkInfo.DetailedState.CONNECTED || ds == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                val addresses = wifiManager.dhcpInfo
                // The DHCP int is turned into IPv4 bytes so the JDK can look up the interface that
                // owns that address; null means no local interface holds it.
                val byAddress: NetworkInterface? = NetworkInterface.getByInetAddress(
                    InetAddress.getByAddress(addresses.ipAddress.toIPByteArray())
                )
                if (byAddress != null && !byAddress.isLoopback && byAddress.isUp && !byAddress.isVirtual) {
                    return byAddress.name
                }
            }
        }

        // Fall back to the first non-loopback, non-virtual interface that is up
        val ifaces = NetworkInterface.getNetworkInterfaces()
        var iface: NetworkInterface? = null
        while (ifaces.hasMoreElements()) {
            val i = ifaces.nextElement()
            if (!i.isLoopback &&
                i.isUp &&
                !i.isVirtual
            ) {
                iface = i
                break
            }
        }

        return iface?.name
    }

    /**
     * toIPByteArray takes the lowest byte first, so 0x0101A8C0 gives bytes C0 A8 01 01, which is
     * 192.168.1.1.
     */
    companion object {
        // Converts a little-endian IPv4 int (as in DhcpInfo) to address bytes
        fun Int.toIPByteArray(): ByteArray =
            byteArrayOf(
                (this and 0xFF).toByte(),
                (this shr 8 and 0xFF).toByte(),
                (this shr 16 and 0xFF).toByte(),
                (this shr 24 and 0xFF).toByte()
            )
    }
}
