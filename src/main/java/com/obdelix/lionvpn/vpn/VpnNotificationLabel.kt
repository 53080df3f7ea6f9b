package com.obdelix.lionvpn.vpn

// The VPN notification's title/text pair (V2RayVpnService, VpnActionReceiver).
object VpnNotificationLabel {
    data class Label(val title: String, val text: String)

    enum class Protocol(val display: String) { V2RAY("V2Ray"), WIREGUARD("WireGuard") }

    /** Title "V2Ray (ws)", text "Germany · Frankfurt" (the country code when the country is blank). */
    fun build(protocol: Protocol, network: String? = null, country: String? = null, countryCode: String? = null, location: String? = null): Label =
        Label(
            protocol.display + (network?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
            listOfNotNull(country?.ifBlank { null } ?: countryCode?.ifBlank { null }?.uppercase(), location?.ifBlank { null }).joinToString(" · "),
        )
}
