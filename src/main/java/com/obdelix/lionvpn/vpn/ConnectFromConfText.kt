package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream

/**
 * Parses [conf] and brings [WireGuardManager.tunnel] up with it, creating a [GoBackend]
 * when no backend exists yet. Any failure is logged and returned as a failed [Result].
 */
internal suspend fun connectFromConfText(conf: String, ctx: Context): Result<Unit> {
    return try {
        // Parse errors end up as the failed Result before any backend is created.
        val config = Config.parse(ByteArrayInputStream(conf.toByteArray(Charsets.UTF_8)))
        // A created backend is stored so that later connects and the monitor use this same
        // instance.
        val b = WireGuardManager.backend ?: GoBackend(ctx).also { WireGuardManager.backend = it }
        b.setState(WireGuardManager.tunnel, Tunnel.State.UP, config)
        Result.success(Unit)
    } catch (t: Throwable) {
        Log.e("WireGuardManager", "connectFromConfText: failed", t)
        Result.failure(t)
    }
}
