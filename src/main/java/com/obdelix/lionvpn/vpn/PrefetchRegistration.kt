package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.withTimeout

/**
 * Pre-fetch a registration response for [serverId] with a fresh key
 * pair before the user connects.
 *
 * Writes through to BOTH the in-memory cache and the persistent
 * [WireGuardPeerCache].
 *
 * Best-effort: if the call fails, the cached entry for this server is
 * cleared so the next Connect falls back to the live-register path.
 * The failure is only logged.
 */
internal suspend fun prefetchRegistration(
    serverId: Long,
    deviceId: String,
    ctx: Context,
) {
    try {
        // A new key pair on every call means the cached response always matches the key whose
        // public half was just registered.
        val keyPair = KeyPair()
        val response =
            withTimeout(12_000) {
                ApiProvider.apiClient.register(
                    serverId,
                    PeerRequest(
                        public_key =
                            keyPair.publicKey.toBase64()!!,
                        device_id = deviceId,
                    ),
                )
            }
        // The in-memory entry is set before the persistent write. If that write throws, the catch
        // removes this entry again, so memory never holds a registration the disk lacks.
        WireGuardManager.cachedRegistration =
            WireGuardManager.CachedRegistration(
                serverId = serverId,
                deviceId = deviceId,
                keyPair = keyPair,
                peer = response,
                createdAtMs = System.currentTimeMillis(),
            )
        WireGuardPeerCache.write(
            context = ctx,
            serverId = serverId,
            deviceId = deviceId,
            privateKeyBase64 = keyPair.privateKey.toBase64(),
            publicKeyBase64 = keyPair.publicKey.toBase64(),
            peer = response,
        )
        Log.i(
            "WireGuardManager",
            "prefetch: server=$serverId allocated " +
                "${response.address} via ${response.endpoint} " +
                "(cached for 90s in-mem + persistent)",
        )
    } catch (t: Throwable) {
        Log.w(
            "WireGuardManager",
            "prefetch: failed for server=$serverId (will fall " +
                "back to live register on connect)",
            t,
        )
        // Only clear the cached entry when it belongs to the server
        // whose pre-fetch just failed.
        if (WireGuardManager.cachedRegistration?.serverId == serverId) {
            WireGuardManager.cachedRegistration = null
        }
    }
}
