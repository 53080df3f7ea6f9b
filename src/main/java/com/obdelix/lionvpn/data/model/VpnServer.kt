package com.obdelix.lionvpn.data.model

import kotlinx.serialization.Serializable

// A server of the server list (AppCache, AutoConnectPicker, AutoConnectManager, V2RayVpnService).
@Serializable
data class VpnServer(
    val id: Long,
    val name: String = "",
    val country: String = "",
    val countryCode: String = "",
    val protocol: String = "v2ray",
    val tier: String = "free",
    val tag: String? = null,
    val isFavorite: Boolean = false,
    val isEnabled: Boolean = true,
    val ping: Int = 0,
    val configLink: String? = null,
    val link: String? = null,
    val host: String? = null,
    val publicKey: String? = null,
    val endpoint: String? = null,
    val flagUrl: String = "",
    val protocolName: String = "",
    val configs: List<ServerConfigEntry> = emptyList(),
    val perAppEnabled: Boolean = false,
    val perAppPackages: String? = null,
)

/** One config of a server: a share link and/or config text, its priority (lowest first) and whether it is usable. */
@Serializable
data class ServerConfigEntry(
    val link: String? = null,
    val config: String = "",
    val priority: Int = 0,
    val isValid: Boolean = true,
)
