/*
 * Wraps a NetworkInfo that may be null as a ConnectionInfo, reporting TYPE_DUMMY and not connected
 * when it is absent. Equality compares the info's extra info, detailed state, state and type.
 */
package unified.vpn.sdk

import android.net.ConnectivityManager
import android.net.NetworkInfo

open class ConnectionInfoCompat constructor(private val networkInfo: NetworkInfo?) :
    ConnectionInfo {

    override fun getNetworkType(): Int {
        // type reported when there is no network info
        return networkInfo?.type ?: ConnectivityManager.TYPE_DUMMY
    }

    override fun isConnected(): Boolean {
        return networkInfo?.isConnected ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ConnectionInfoCompat) {
            return super.equals(other)
        }
        // Two null infos are equal, while exactly one null info is not.
        if (null == other.networkInfo && null == networkInfo) {
            return true
        }
        if (null == other.networkInfo || null == networkInfo) {
            return false
        }
        return networkInfo.extraInfo == other.networkInfo.extraInfo &&
                networkInfo.detailedState == other.networkInfo.detailedState &&
                networkInfo.state == other.networkInfo.state &&
                networkInfo.type == other.networkInfo.type
    }

    override fun hashCode(): Int {
        // Built from isConnected and networkType, so every instance with a null info shares one
        // hash, computed from false and TYPE_DUMMY.
        return 31 * isConnected.hashCode() + networkType.hashCode()
    }

    override fun toString(): String {
        return "ConnectionInfoCompat{" +
                "networkType=" + networkType +
                "isConnected=" + isConnected +
                '}'
    }
}
