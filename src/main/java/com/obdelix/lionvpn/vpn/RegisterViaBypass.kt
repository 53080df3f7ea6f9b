package com.obdelix.lionvpn.vpn

/**
 * Registers [body] for [serverId] through the client bound to the underlying network;
 * [registerPeer] runs it under its timeout.
 */
internal suspend fun registerViaBypass(bypass: PeerApi, serverId: Long, body: PeerRequest): ServerPeer =
    bypass.submitPeer(serverId, body)
