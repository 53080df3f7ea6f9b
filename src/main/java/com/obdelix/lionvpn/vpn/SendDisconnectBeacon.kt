package com.obdelix.lionvpn.vpn

import android.util.Log
import kotlinx.coroutines.withTimeout

/**
 * Single hop of disconnect cleanup: sends a disconnect beacon for this
 * peer to the server. Part of
 * [com.obdelix.lionvpn.vpn.WireGuardManager.disconnect], with a
 * 5-second timeout. Failures are only logged.
 */
internal suspend fun sendDisconnectBeacon(
    beaconServerId: Long,
    beaconDeviceId: String,
    beaconPublicKey: String,
) {
    try {
        // The timeout surfaces as an exception that the catch below absorbs, so a slow or
        // unreachable server delays disconnect by at most 5 seconds.
        withTimeout(5000L) {
            ApiProvider.apiClient.disconnect(
                serverId = beaconServerId,
                request = DisconnectRequest(
                    device_id = beaconDeviceId,
                    public_key = beaconPublicKey,
                ),
            )
        }
        // Only reached when the call returned within the timeout without throwing.
        Log.i("WireGuardManager", "disconnect: server beacon sent for server=$beaconServerId")
    } catch (t: Throwable) {
        Log.w(
            "WireGuardManager",
            "disconnect: beacon failed (will fall back to handshake-stale detection)",
            t,
        )
    }
}
