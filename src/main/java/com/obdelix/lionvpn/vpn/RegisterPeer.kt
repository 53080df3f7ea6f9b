package com.obdelix.lionvpn.vpn

import android.content.Context
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import android.util.Log
import kotlin.coroutines.coroutineContext

/**
 * Registers the device's public key for [serverId]. While the tunnel is up the request first
 * goes through a client bound to the underlying network, bounded to 8 s; on a timeout or any
 * other failure (except cancellation and [ApiException]) it is retried on the default client.
 */
internal suspend fun registerPeer(
    keyPair: KeyPair, deviceId: String, serverId: Long, ctx: Context,
): ServerPeer {
    val body = PeerRequest(
        keyPair.publicKey.toBase64(),
        deviceId,
    )
    // The underlying-network client is only looked up while the tunnel is up; a failed
    // lookup falls back to the default client.
    val router =
        if (WireGuardManager.tunnel.state.value == Tunnel.State.UP)
            runCatching { ApiClients.forUnderlyingNetwork(ctx) }.getOrNull()
        else null
    val response =
        if (router != null) {
            try {
                // The 8 s bound covers only the bypass attempt; the fallback calls to the default
                // client run without a timeout here.
                withTimeout(8_000L) { registerViaBypass(router, serverId, body) }
            } catch (e: TimeoutCancellationException) {
                // If the caller itself was cancelled, this rethrows, so only a genuine timeout of
                // this block falls through to the retry.
                coroutineContext.ensureActive()
                Log.e("WireGuardManager", "connect: bypass-network register timed out (8s, raw path black-holed?) — retrying via default client")
                ApiClients.defaultClient().submitPeer(serverId, body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                throw e
            } catch (t: Throwable) {
                Log.e("WireGuardManager", "connect: bypass-network register failed (${t.javaClass.simpleName}) — retrying via default client")
                ApiClients.defaultClient().submitPeer(serverId, body)
            }
        } else ApiClients.defaultClient().submitPeer(serverId, body)
    return response
}
