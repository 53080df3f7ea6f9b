/*
 * Connects a WireGuard tunnel for one server and device. It gets a key pair and peer allocation
 * from one of three sources, in this order: a disk cache, an in-memory prefetched registration, or
 * a fresh registration call. It then records the peer in shared WireGuardManager state, picks DNS
 * servers, builds the config and asks GoBackend to bring the tunnel up. A key string decides
 * whether a running tunnel is left alone, cycled down and up, or simply raised. After success it
 * mirrors the connected state, starts a foreground service and posts a notification, and failures
 * in those steps are only logged.
 */
package com.obdelix.lionvpn.vpn

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import unnamed.WireGuardPeer

/**
 * Holds the inputs of one connect attempt. A non-empty allowedApps is labelled allow mode in the
 * logs, and an empty one is labelled exclude mode.
 */
internal class WireGuardConnect(
    private val allowedApps: Set<String>,
    private val ctx: Context,
    private val serverId: Long,
    private val deviceId: String,
    private val excludedApps: Set<String>,
    private val country: String?,
    private val countryCode: String?,
    private val location: String?,
    private val flagCode: String?
) {
    /**
     * Registers (or reuses a cached registration for) the peer, brings the tunnel up and
     * publishes the connected state. Any failure is logged and returned as a failed result.
     */
    suspend fun run(): Result<Unit> {
        // Any Throwable from the steps below, including the registration timeout, ends up in the
        // outer catch and is returned as Result.failure, so callers never see an exception.
        try {
            // True when the allow-list yields no installed packages, for example an empty list,
            // and this app's package is not among the excluded apps.
            // The value is later handed to the handshake recovery monitor.
            val ownAppWillBeTunneled =
                WireGuardManager.filterInstalledPackages(allowedApps).isEmpty() &&
                    ctx.packageName !in excludedApps
            // Written to the shared manager before any network work, so it is updated even when
            // this attempt later fails.
            WireGuardManager.lastTunnelRoutesOwnApp = ownAppWillBeTunneled

            // The persisted entry is looked up by both serverId and deviceId, so a different
            // device or server never reuses it.
            val persisted = WireGuardPeerCache.read(ctx, serverId, deviceId)
            val cachedFromDisk =
                persisted?.let { entry ->
                    runCatching {
                        // Rebuilds the key pair from the stored private key and checks that it
                        // reproduces the stored public key. A mismatch or bad Base64 gives null,
                        // which is then treated as a corrupted entry.
                        val kp = KeyPair(Key.fromBase64(entry.privateKeyBase64))
                        if (kp.publicKey.toBase64() == entry.publicKeyBase64) {
                            kp to entry.peer
                        } else {
                            null
                        }
                    }.getOrNull()
                }

            val keyPair: KeyPair
            val peer: WireGuardPeer
            val usedPersistedRegistration: Boolean

            // On a disk hit the registration and the cache write further down are both skipped.
            if (cachedFromDisk != null) {
                keyPair = cachedFromDisk.first
                peer = cachedFromDisk.second
                usedPersistedRegistration = true
                // The age is the current time minus createdAtMs, in whole seconds; an entry
                // written 125000 ms ago logs as 125s.
                android.util.Log.i(
                    "WireGuardManager",
                    "connect: persistent cache hit for server=$serverId " +
                        "(registered ${(System.currentTimeMillis() - (persisted?.createdAtMs ?: 0L)) / 1000}s ago) " +
                        "— skipping register POST",
                )
            } else {
                usedPersistedRegistration = false
                if (persisted != null) {
                    android.util.Log.w(
                        "WireGuardManager",
                        "connect: persisted entry for server=$serverId is corrupted — wiping",
                    )
                    // The bad entry is removed before the other sources are tried. A fresh or
                    // prefetched registration is written back below.
                    WireGuardPeerCache.clear(ctx, serverId, deviceId)
                }
                // The in-memory entry is accepted only for the same server and device and only if
                // it is younger than 90000 ms. For example, an entry 60 s old is used, while one
                // 95 s old falls through to a new registration.
                val fromRam =
                    WireGuardManager.cachedRegistration?.takeIf { entry ->
                        entry.serverId == serverId &&
                            entry.deviceId == deviceId &&
                            System.currentTimeMillis() - entry.createdAtMs < 90_000L
                    }
                if (fromRam != null) {
                    keyPair = fromRam.keyPair
                    peer = fromRam.peer
                    // Clearing the entry means one prefetched registration serves at most one
                    // connect.
                    WireGuardManager.cachedRegistration = null
                    android.util.Log.i(
                        "WireGuardManager",
                        "connect: using prefetched registration (age=" +
                            "${(System.currentTimeMillis() - fromRam.createdAtMs) / 1000}s) " +
                            "— skipping register round-trip",
                    )
                } else {
                    // A new key pair is created only when neither cache applies.
                    keyPair = KeyPair()
                    val pubKeyBase64 = keyPair.publicKey.toBase64()
                    android.util.Log.i(
                        "WireGuardManager",
                        "connect: generated keypair, pub=${pubKeyBase64.take(8)}…",
                    )
                    // If registration takes longer than 15 s, withTimeout throws. The outer catch
                    // returns that as a failure, and nothing is cached.
                    peer = withTimeout(15_000L) {
                        WireGuardManager.registerPeer(keyPair, deviceId, serverId, ctx)
                    }
                    android.util.Log.i(
                        "WireGuardManager",
                        "connect: server allocated ${peer.address} via ${peer.endpoint}",
                    )
                    // The new registration is also kept in memory with a timestamp. A later run
                    // still checks the disk cache first.
                    WireGuardManager.cachedRegistration =
                        WireGuardManager.CachedRegistration(
                            serverId = serverId,
                            deviceId = deviceId,
                            keyPair = keyPair,
                            peer = peer,
                            createdAtMs = System.currentTimeMillis(),
                        )
                }
                // Both the prefetched path and the fresh path persist the key pair and peer, so
                // the next run for this server and device can hit the disk cache.
                WireGuardPeerCache.write(
                    ctx,
                    serverId,
                    deviceId,
                    keyPair.privateKey.toBase64(),
                    keyPair.publicKey.toBase64(),
                    peer,
                )
            }
            // This shared peer and connection identity stays set even if bringing the tunnel up
            // fails later.
            WireGuardManager._lastPeer.value = peer
            WireGuardManager.lastConnectServerId = serverId
            WireGuardManager.lastConnectDeviceId = deviceId
            WireGuardManager.currentClientPublicKey = keyPair.publicKey.toBase64()

            // Failing to store the server-pushed DNS is ignored without logging.
            runCatching {
                val appPrefs = com.obdelix.lionvpn.data
                    .preferences.AppPreferences
                    .get(ctx)
                appPrefs.setServerPushedDns(peer.dns, peer.ownVpnDns)
            }
            // Produces a comma-separated DNS list, with ad and tracker blocking passed as one
            // flag. Any failure falls back to the raw peer.dns string.
            val clientDnsServers =
                runCatching {
                    val settings = com.obdelix.lionvpn.data
                        .preferences
                        .AppPreferences
                        .get(ctx)
                        .settings
                        .first()
                    DnsResolution.pickDnsServers(
                        settings.dnsResolver,
                        settings.customDnsPrimary,
                        settings.customDnsSecondary,
                        settings.blockAdultContent,
                        settings.blockMalware,
                        settings.blockAds || settings.blockTrackers,
                        DnsResolution.snapshotCountryCode(ctx),
                        DnsResolution.parseServerPushedDns(peer.dns),
                        peer.ownVpnDns,
                    ).joinToString(", ")
                }.getOrElse { t ->
                    android.util.Log.w(
                        "WireGuardManager",
                        "connect: DNS pick failed, falling back to server value",
                        t,
                    )
                    peer.dns
                }
            // The config uses the chosen DNS list, not peer.dns directly.
            val config = WireGuardManager.buildConfig(
                keyPair, peer, allowedApps, excludedApps, clientDnsServers,
            )

            val activeBackend =
                try {
                    // The backend is created once, stored on the manager and reused by later runs.
                    // If creation fails, run returns early before touching the tunnel.
                    WireGuardManager.backend ?: GoBackend(ctx).also { WireGuardManager.backend = it }
                } catch (e: UnsatisfiedLinkError) {
                    android.util.Log.e(
                        "WireGuardManager",
                        "connect: libwg-go failed to load (sideload missing ABI split?)",
                        e,
                    )
                    return Result.failure(e)
                } catch (t: Throwable) {
                    android.util.Log.e(
                        "WireGuardManager",
                        "connect: GoBackend instantiation failed",
                        t,
                    )
                    return Result.failure(t)
                }

            // Fingerprint of everything that shapes the tunnel. The app lists are sorted so that
            // their order does not matter; for example, {b, a} and {a, b} both give "a,b". Any
            // change in server, endpoint, address, public key, app lists or DNS forces a
            // reconfigure.
            val desiredConfigKey =
                "$serverId|${peer.endpoint}|${peer.address}|" +
                    "${keyPair.publicKey.toBase64()}|" +
                    "${allowedApps.sorted().joinToString(",")}|" +
                    "${excludedApps.sorted().joinToString(",")}|$clientDnsServers"
            // If the state query fails, the result is null, which falls to the plain UP branch.
            val currentState =
                runCatching { activeBackend.getState(WireGuardManager.tunnel) }.getOrNull()
            // For example, 3 allowed apps give "allow:3", and an empty allow list with 2 excluded
            // apps gives "exclude:2".
            val splitMode = if (allowedApps.isNotEmpty()) "allow:${allowedApps.size}"
            else "exclude:${excludedApps.size}"
            try {
                when {
                    // Same fingerprint on an already running tunnel means setState is skipped
                    // entirely.
                    currentState == Tunnel.State.UP &&
                        WireGuardManager.appliedConfigKey == desiredConfigKey ->
                        android.util.Log.i(
                            "WireGuardManager",
                            "connect: tunnel already UP with identical config — skipping setState",
                        )

                    currentState == Tunnel.State.UP -> {
                        android.util.Log.i(
                            "WireGuardManager",
                            "connect: tunnel UP but config changed — reconfiguring " +
                                "down→up to apply new routing (split=$splitMode)",
                        )
                        // The flag is true for the whole down-then-up cycle, and the finally block
                        // resets it even if UP throws.
                        WireGuardManager.reconfiguring = true
                        try {
                            // A failed DOWN is ignored; the UP with the new config still follows.
                            runCatching {
                                activeBackend.setState(
                                    WireGuardManager.tunnel,
                                    Tunnel.State.DOWN,
                                    null,
                                )
                            }
                            activeBackend.setState(
                                WireGuardManager.tunnel,
                                Tunnel.State.UP,
                                config,
                            )
                        } finally {
                            WireGuardManager.reconfiguring = false
                        }
                        // The new fingerprint is recorded only after UP with the new config
                        // succeeded.
                        WireGuardManager.appliedConfigKey = desiredConfigKey
                    }

                    else -> {
                        // Covers DOWN or an unknown state: the tunnel is raised directly without
                        // taking it down first.
                        activeBackend.setState(
                            WireGuardManager.tunnel,
                            Tunnel.State.UP,
                            config,
                        )
                        WireGuardManager.appliedConfigKey = desiredConfigKey
                        android.util.Log.i(
                            "WireGuardManager",
                            "connect: GoBackend setState(UP) accepted (split=$splitMode)",
                        )
                    }
                }
            } catch (e: BackendException) {
                // Clearing the fingerprint means the next run cannot skip setState because of a
                // stale match.
                WireGuardManager.appliedConfigKey = null
                android.util.Log.e(
                    "WireGuardManager",
                    "connect: GoBackend setState BackendException ${e.reason}",
                    e,
                )
                return Result.failure(e)
            } catch (t: Throwable) {
                WireGuardManager.appliedConfigKey = null
                android.util.Log.e(
                    "WireGuardManager",
                    "connect: GoBackend setState failed",
                    t,
                )
                return Result.failure(t)
            }
            runCatching {
                // Null location fields are passed as empty strings. Any failure here is ignored
                // and the connect still counts as successful.
                com.obdelix.lionvpn.data.VpnStateMirror.markConnected(
                    ctx,
                    "wireguard",
                    serverId,
                    peer.endpoint,
                    country.orEmpty(),
                    countryCode.orEmpty(),
                    location.orEmpty(),
                    flagCode.orEmpty(),
                )
            }
            // The tunnel is already up at this point, so a failed service start is only logged.
            runCatching { WireGuardForegroundService.start(ctx) }
                .onFailure { t ->
                    android.util.Log.w(
                        "WireGuardManager",
                        "connect: WG foreground-service start failed (tunnel unaffected)",
                        t,
                    )
                }

            runCatching {
                WireGuardNotificationController.post(
                    ctx,
                    serverId,
                    WireGuardNotificationController.State.CONNECTED,
                    country,
                    countryCode,
                    location,
                    flagCode,
                )
            }.onFailure { t ->
                android.util.Log.w(
                    "WireGuardManager",
                    "connect: notification post failed",
                    t,
                )
            }
            // The handshake recovery monitor is armed only when a disk-cached registration was
            // reused. It receives the server public key and whether this app's own traffic is
            // tunneled.
            if (usedPersistedRegistration) {
                WireGuardManager.armHandshakeRecoveryMonitor(
                    ctx,
                    serverId,
                    deviceId,
                    peer.serverPublicKey,
                    ownAppWillBeTunneled,
                )
            }
            // Success is returned once setState has succeeded or been skipped, whatever happened
            // in the mirror, service and notification steps.
            return Result.success(Unit)
        } catch (t: Throwable) {
            android.util.Log.e("WireGuardManager", "connect: failed", t)
            return Result.failure(t)
        }
    }
}
