package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import kotlinx.coroutines.delay

/**
 * Handshake / data-plane recovery monitor for a freshly connected server tunnel.
 *
 * Every 500 ms, for up to 60 checks (~30 s), it looks for proof that the peer is alive:
 *   1. a WireGuard handshake timestamp, or
 *   2. any received byte (`totalRx` > 0).
 * The first check that shows either one ends the monitor. While the underlying network is
 * gone, silence proves nothing, so the check budget starts over.
 *
 * If neither signal shows up, a route-injected tunnel gets one live probe through the tunnel
 * ([WireGuardManager.probeTunnelDataPlane]). Nothing is done if a newer connect has taken over
 * or the tunnel is no longer up, or if the probe succeeded (the stats layer was wrong).
 * Otherwise an allow-list tunnel only has its cached peer wiped, and a route-injected tunnel is
 * handed to [WireGuardManager.silentRecoveryHook] or, when no hook is set, has its cached peer
 * wiped and is disconnected.
 */
internal suspend fun armHandshakeRecoveryMonitor(
    ctx: android.content.Context,
    serverId: Long,
    tunnelRoutesOwnApp: Boolean,
    myGen: Long,
    deviceId: String,
    serverPubKeyBase64: String,
) {
    // An unparsable key ends the monitor before any check, so this case never wipes the cache or
    // disconnects.
    val serverPubKey = runCatching { Key.fromBase64(serverPubKeyBase64) }.getOrNull()
    if (serverPubKey == null) {
        Log.w("WireGuardManager", "handshake monitor: invalid server pubkey — skipping recovery arm")
        return
    }
    // Up to 60 checks, 500 ms apart (~30 s); the loop stops at the first check that proves
    // the peer alive (handshake > 0 or rx > 0).
    val budget = 60
    var checks = 0
    var proven = false
    var lastRx = 0L
    // -1 stays only if no check read any stats, which keeps it apart from an empty peer list in
    // the final logs.
    var lastPeerCount = -1
    var provenBy: String? = null
    while (checks < budget) {
        delay(500)
        checks++
        // Bail out fast (no false report) if the tunnel dropped for ANY reason meanwhile.
        if (WireGuardManager.tunnel.state.value != Tunnel.State.UP) {
            Log.i("WireGuardManager", "handshake monitor: tunnel no longer UP — exiting")
            return // tunnel already torn down — nothing to recover, not a failure
        }
        // No underlying internet: a silent peer proves nothing here, so wait and restart
        // the whole check budget once the network is back.
        if (!WireGuardManager.hasUnderlyingInternet(ctx)) {
            delay(3000)
            checks = 0
            continue
        }
        // A missing backend ends the monitor with no verdict, just like a dropped tunnel, so no
        // cache is wiped and nothing is torn down.
        val b = WireGuardManager.backend ?: return // no backend instance — nothing to inspect
        // A stats read that throws counts as silence for this check (hs and rx both 0), and the
        // check still uses up one slot of the budget.
        val stats = runCatching { b.getStatistics(WireGuardManager.tunnel) }.getOrNull()
        // Signal 1: the handshake timestamp of the server's peer, falling back to the first
        // listed peer when the server key has no entry.
        val hs = stats?.let { s ->
            (s.peer(serverPubKey) ?: s.peers().firstOrNull()?.let { k -> s.peer(k) })?.latestHandshakeEpochMillis() ?: 0L
        } ?: 0L
        // Signal 2: received-byte count.
        val rx = stats?.totalRx() ?: 0L
        val peerCount = stats?.peers()?.size ?: -1
        // These are kept across checks so the failure logs report the numbers from the last check,
        // for example peers=1 rx=0.
        lastRx = rx
        lastPeerCount = peerCount
        if (hs > 0L) {
            proven = true
            provenBy = "handshake"
            break
        }
        if (rx > 0L) {
            // Bytes received prove the tunnel alive even when the handshake field stays empty.
            proven = true
            provenBy = "rx-bytes (stats handshake field empty — stats-layer quirk)"
            break
        }
    }
    if (proven) {
        Log.i("WireGuardManager", "handshake monitor: peer healthy for server=$serverId via ${provenBy}")
        return
    }
    // Neither signal showed up. For a tunnel that routes this app, a live probe through the
    // tunnel tells a stats-layer quirk apart from a dead peer.
    val probeSucceeded =
        tunnelRoutesOwnApp && WireGuardManager.tunnel.state.value == Tunnel.State.UP && WireGuardManager.probeTunnelDataPlane()
    // A newer connect (generation moved) or a dropped tunnel makes this monitor's verdict stale.
    if (WireGuardManager.monitorGeneration.get() != myGen || WireGuardManager.tunnel.state.value != Tunnel.State.UP) {
        // The probe has already run at this point, but its result is discarded when the generation
        // moved or the tunnel went down.
        Log.i("WireGuardManager", "handshake monitor: superseded (gen moved) or tunnel no longer UP for " +
            "server=$serverId — no action")
        return
    }
    if (probeSucceeded) {
        // The probe passed, so the peer is alive and the stats were wrong: no action.
        Log.w("WireGuardManager", "handshake monitor: stats reported NOTHING for server=$serverId " +
            "(peers=$lastPeerCount rx=$lastRx) but a live probe through the tunnel SUCCEEDED — " +
            "tunnel is healthy, stats layer is lying; NOT tearing down (no API report — no user impact)")
        return
    }
    // Allow-list tunnels can't be verified by the probe: keep the tunnel up and only wipe the
    // cached peer so the next connect registers a fresh one.
    if (!tunnelRoutesOwnApp) {
        Log.w("WireGuardManager", "handshake monitor: stats silent for server=$serverId " +
            "(peers=$lastPeerCount rx=$lastRx) but this is an allow-list tunnel (unverifiable by probe) — " +
            "NOT tearing down; cache wiped so the next connect re-registers fresh (no API report)")
        WireGuardPeerCache.clear(ctx, serverId, deviceId)
        return
    }
    // This is reached only for a tunnel that routes this app, with an unchanged generation, an UP
    // tunnel and a failed probe.
    Log.e("WireGuardManager", "handshake monitor: no handshake/rx within ~30 s for " +
        "server=$serverId (peers=$lastPeerCount rx=$lastRx) AND the live probe FAILED — " +
        "cached peer is stale; triggering SILENT in-place re-register (UI stays Connected, no drop)")
    // The hook is read once, so the null check and the call see the same value.
    val hook = WireGuardManager.silentRecoveryHook
    if (hook != null) {
        // The hook owns the in-place recovery; a failure in it is only logged.
        try { hook.invoke() } catch (e: Throwable) { Log.w("WireGuardManager", "handshake monitor: silent recovery hook threw", e) }
        return
    }
    // No recovery hook: wipe the stale cached peer and bring the tunnel down.
    WireGuardPeerCache.clear(ctx, serverId, deviceId)
    // A failed disconnect is only logged, and the cache is already cleared, so the next connect
    // registers a fresh peer either way.
    try {
        WireGuardManager.disconnect()
    } catch (t: Throwable) {
        Log.w("WireGuardManager", "handshake monitor: recovery disconnect failed", t)
    }
}
