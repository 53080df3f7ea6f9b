/*
 * Collects the DNS servers that Wi-Fi DHCP handed out, but only while Wi-Fi is connected or
 * obtaining an address. Otherwise it returns an empty list. Each non-zero DNS slot is converted
 * from its packed int to an InetAddress, and a failed conversion is logged and skipped, so the
 * list holds zero to two entries.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.net.InetAddress

class SystemDnsConfig(private val context: Context) {

    fun read(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifi.connectionInfo
        if (connectionInfo != null) {
            val detailedState = WifiInfo
                .getDetailedStateOf(connectionInfo.supplicantState)
            // OBTAINING_IPADDR is accepted as well as CONNECTED, so DHCP DNS values may be read
            // before the link has fully come up.
            if (detailedState == NetworkInfo.DetailedState.CONNECTED ||
                detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR
            ) {
                val ipRaw = wifi.dhcpInfo.dns1
                // A zero value means the slot is empty, so nothing is added for it.
                if (ipRaw != 0) {
                    val bytes = toIPByteArray(ipRaw)
                    runCatching {
                        val extraDns = InetAddress.getByAddress(bytes)
                        out.add(extraDns)
                    }.onFailure {
                        LOGGER.error(it)
                    }
                }

                val ipRaw2 = wifi.dhcpInfo.dns2
                if (ipRaw2 != 0) {
                    val bytes = toIPByteArray(ipRaw2)
                    runCatching {
                        val extraDns = InetAddress.getByAddress(bytes)
                        out.add(extraDns)
                    }.onFailure {
                        LOGGER.error(it)
                    }
                }
            }
        }
        return out
    }

    companion object {
        private val LOGGER = Logger.create(SystemDnsConfig::class.java.simpleName)

        // DHCP addresses are stored little-endian: lowest byte is the first octet
        fun toIPByteArray(base: Int): ByteArray {
            // Example: 0x0100A8C0 gives bytes C0, A8, 00, 01, which is 192.168.0.1.
            val ip = ByteArray(4)
            ip[0] = (base and 0xFF).toByte()
            ip[1] = (base shr 8 and 0xFF).toByte()
            ip[2] = (base shr 16 and 0xFF).toByte()
            ip[3] = (base shr 24 and 0xFF).toByte()
            return ip
        }
    }
}
