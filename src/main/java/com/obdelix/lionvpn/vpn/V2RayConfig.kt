/*
 * Assembles one Xray configuration as JSON text. It contains a local SOCKS inbound and a proxy
 * outbound whose settings and stream settings depend on protocol, transport and security. Direct
 * and blackhole outbounds, traffic stats and optional DNS follow. Null server fields become empty
 * strings or defaults instead of being left out.
 */
package com.obdelix.lionvpn.vpn

import com.obdelix.lionvpn.data.AppConfig
import com.obdelix.lionvpn.data.ServerConfig
import com.obdelix.lionvpn.data.StreamSecurity
import com.obdelix.lionvpn.data.TransportNetwork
import com.obdelix.lionvpn.data.VpnProtocol
import org.json.JSONArray
import org.json.JSONObject

/** Builds the Xray JSON config: a SOCKS inbound on 127.0.0.1, the proxy outbound from a parsed share link, direct and block outbounds, DNS. */
object V2RayConfig {
    fun buildFullConfig(server: ServerConfig, app: AppConfig, customDns: List<String>?, isTunMode: Boolean): String {
        // Listens only on loopback at the configured SOCKS port, with no authentication and with
        // UDP enabled.
        val inbound = JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", app.socksPort).put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject().put("enabled", isTunMode).put("destOverride", JSONArray(listOf("http", "tls"))))
        val settings = when (server.protocol) {
            VpnProtocol.VMESS, VpnProtocol.VLESS -> {
                val user = JSONObject().put("id", server.uuid.orEmpty())
                // VMess defaults its security to "auto". VLESS puts the same field under
                // encryption, defaulting to "none", and adds flow.
                if (server.protocol == VpnProtocol.VMESS) user.put("alterId", server.alterId).put("security", server.security ?: "auto")
                else user.put("encryption", server.security ?: "none").put("flow", server.flow.orEmpty())
                JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", server.address).put("port", server.port).put("users", JSONArray().put(user))))
            }
            // Trojan and Shadowsocks use a servers list instead of vnext; Shadowsocks also carries
            // the cipher method.
            VpnProtocol.TROJAN -> JSONObject().put("servers", JSONArray().put(JSONObject().put("address", server.address).put("port", server.port).put("password", server.password.orEmpty())))
            VpnProtocol.SHADOWSOCKS -> JSONObject().put("servers", JSONArray().put(JSONObject().put("address", server.address).put("port", server.port)
                .put("method", server.method.orEmpty()).put("password", server.password.orEmpty())))
        }
        // A server with no transport set is treated as TCP.
        val network = server.network ?: TransportNetwork.TCP
        val stream = JSONObject().put("network", network.value).put("security", (server.streamSecurity ?: StreamSecurity.NONE).value)
        when (network) {
            // The settings key is built from the transport's value plus "Settings", so both
            // transports share one shape of path and host.
            TransportNetwork.WS, TransportNetwork.HTTPUPGRADE -> stream.put(network.value + "Settings", JSONObject().put("path", server.path.orEmpty()).put("host", server.host.orEmpty()))
            // multiMode is true only when grpcMode is exactly "multi"; null or any other value
            // gives false.
            TransportNetwork.GRPC -> stream.put("grpcSettings", JSONObject().put("serviceName", server.serviceName.orEmpty()).put("multiMode", server.grpcMode == "multi"))
            // A null or blank host yields an empty host array.
            TransportNetwork.H2 -> stream.put("httpSettings", JSONObject().put("path", server.path.orEmpty()).put("host", JSONArray(listOfNotNull(server.host?.ifBlank { null }))))
            // Plain TCP gets settings only for an HTTP header; any other header type adds nothing.
            TransportNetwork.TCP -> if (server.headerType == "http") stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "http")))
        }
        // Matches on the raw field, so a null security, which is written above as NONE, adds no
        // TLS or REALITY block.
        when (server.streamSecurity) {
            StreamSecurity.TLS -> stream.put("tlsSettings", JSONObject().put("serverName", server.sni.orEmpty()).put("fingerprint", server.fingerprint.orEmpty()))
            StreamSecurity.REALITY -> stream.put("realitySettings", JSONObject().put("serverName", server.sni.orEmpty()).put("fingerprint", server.fingerprint.orEmpty())
                .put("publicKey", server.publicKey.orEmpty()).put("shortId", server.shortId.orEmpty()).put("spiderX", server.spiderX.orEmpty()))
            else -> Unit
        }
        // The proxy outbound is listed first. Xray uses the first outbound for traffic that no
        // rule sends elsewhere, and this config defines no routing rules.
        val outbounds = JSONArray()
            .put(JSONObject().put("tag", "proxy").put("protocol", server.protocol.xray).put("settings", settings).put("streamSettings", stream))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        // The empty stats object and the system policy flags turn on uplink and downlink byte
        // counters for each outbound.
        val config = JSONObject().put("log", JSONObject().put("loglevel", app.logLevel))
            .put("inbounds", JSONArray().put(inbound)).put("outbounds", outbounds)
            .put("stats", JSONObject()).put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
        // DNS is added only for a non-empty list; null or empty leaves Xray's default resolution.
        if (!customDns.isNullOrEmpty()) config.put("dns", JSONObject().put("servers", JSONArray(customDns)))
        return config.toString()
    }
}
