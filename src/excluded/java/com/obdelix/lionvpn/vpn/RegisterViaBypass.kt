package com.obdelix.lionvpn.vpn

import unnamed.PeerApi
import unnamed.PeerRequest
import unnamed.PeerResponse

/**
 * Registers [body] for [serverId] through the client bound to the underlying network;
 * [registerPeer] runs it under its timeout.
 */
internal suspend fun registerViaBypass(bypass: PeerApi, serverId: Long, body: PeerRequest): PeerResponse =
    bypass.submitPeer(serverId, body)
