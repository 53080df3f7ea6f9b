/*
 * Holds a locations payload mapped by Gson annotations from the JSON keys locations, dns_servers
 * and profiles, with getters that turn a missing list into an empty one.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class AvailableLocations(

    @SerializedName("locations")
    private val locations: List<Location>?,

    @SerializedName("dns_servers")
    private val dnsServers: List<DnsServer>?,

    @SerializedName("profiles")
    private val profiles: List<LocationProfile>?,
) {

    fun getDnsServers(): List<DnsServer> {
        return dnsServers ?: emptyList()
    }

    fun getLocations(): List<Location> {
        return locations ?: emptyList()
    }

    fun getProfiles(): List<LocationProfile> {
        return profiles ?: emptyList()
    }
}
