/*
 * Models one proxy server's settings as a data class plus the enums it uses, each enum carrying
 * its lowercase wire name. The fromValue lookups match case-insensitively and never throw: an
 * unknown transport falls back to TCP and an unknown security to NONE.
 */
package com.obdelix.lionvpn.data

// One parsed share link (V2RayConfigParser), the input of V2RayConfig.buildFullConfig.
data class ServerConfig(
    val remarks: String,
    val protocol: VpnProtocol,
    val address: String,
    val port: Int,
    val uuid: String? = null,
    val alterId: Int = 0,
    val security: String? = null,
    val flow: String? = null,
    val network: TransportNetwork? = null,
    val streamSecurity: StreamSecurity? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val host: String? = null,
    val path: String? = null,
    val serviceName: String? = null,
    val grpcMode: String? = null,
    val headerType: String? = null,
    val password: String? = null,
    val method: String? = null,
) {
    /**
     * Blank or whitespace-only remarks fall back to host and port, e.g. "" with example.com and
     * 443 gives "example.com:443".
     */
    val displayName: String get() = remarks.ifBlank { "$address:$port" }
}

enum class VpnProtocol(val xray: String) { VMESS("vmess"), VLESS("vless"), TROJAN("trojan"), SHADOWSOCKS("shadowsocks") }

enum class TransportNetwork(val value: String) {
    TCP("tcp"), WS("ws"), GRPC("grpc"), H2("h2"), HTTPUPGRADE("httpupgrade");

    companion object {
        /**
         * "http" in any case maps to H2 before the TCP fallback, e.g. "HTTP" gives H2 and "quic"
         * gives TCP.
         */
        fun fromValue(value: String): TransportNetwork =
            entries.firstOrNull { it.value.equals(value, true) } ?: if (value.equals("http", true)) H2 else TCP
    }
}

enum class StreamSecurity(val value: String) {
    NONE("none"), TLS("tls"), REALITY("reality");

    companion object {
        fun fromValue(value: String): StreamSecurity = entries.firstOrNull { it.value.equals(value, true) } ?: NONE
    }
}

/** Core settings for the built config: the local SOCKS inbound the tunnel forwards to, and the log level. */
class AppConfig(val socksPort: Int = 10808, val logLevel: String = "warning")
