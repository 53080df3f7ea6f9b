/*
 * Flattens a JSON config into a map from IP address to server name. The config is a map of named
 * entries, each holding sections of servers with a name and a list of IPs. Gson fills the Default,
 * Section and Server holders. Any failure while parsing or walking the data is logged, and
 * whatever was collected so far is returned, so bad input gives an empty or partial map instead of
 * an exception.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

class DomainMapParser {
    val log: Logger = Logger.create("DomainMapParser")

    @Suppress("unused")
    inner class Default {
        @SerializedName("sections")
        var sections: List<Section>? = null
    }

    @Suppress("unused")
    inner class Section {
        @SerializedName("servers")
        var servers: List<Server>? = null
    }

    @Suppress("unused")
    inner class Server {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("ips")
        var ips: List<String>? = null
    }

    /**
     * If an IP appears under several servers, the name of the last one seen wins; a server with a
     * null name maps its IPs to null.
     */
    private fun ipsToHashMap(section: Section, map: MutableMap<String, String?>) {
        if (section.servers != null) {
            for (server in section.servers!!) {
                if (server.ips != null) {
                    for (ip in server.ips!!) {
                        map[ip] = server.name
                    }
                }
            }
        }
    }

    fun getDomainMapFromConfig(config: String): Map<String, String?> {
        val resultMap = HashMap<String, String?>()

        try {
            // The TypeToken keeps the generic type, so Gson builds Map<String, Default> rather
            // than a map of untyped values.
            val type = object : TypeToken<Map<String, Default>>() {}.getType()
            val parsedConfig = Gson().fromJson<Map<String, Default>>(config, type)
            // Gson returns null for empty input; dereferencing it throws, the catch below handles
            // that, and an empty map is returned.
            for (vpnLocation in parsedConfig.values) {
                if (vpnLocation.sections != null) {
                    for (vpnSection in vpnLocation.sections!!) {
                        ipsToHashMap(vpnSection, resultMap)
                    }
                }
            }
        } catch (th: Throwable) {
            log.error(th)
        }

        return resultMap
    }

}
