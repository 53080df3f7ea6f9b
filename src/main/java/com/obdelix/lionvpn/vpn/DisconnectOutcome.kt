/*
 * Brings the shared WireGuard tunnel down through the given backend and reports the outcome as a
 * Result. It first queries the tunnel state. If the tunnel is already DOWN, it skips setState;
 * when an app context is set and the WireGuard VPN service still runs, it stops that service.
 * Otherwise it calls setState(DOWN), where a BackendException counts as success and any other
 * throwable becomes a failure. It reads the tunnel and appContext from WireGuardManager.
 */
package com.obdelix.lionvpn.vpn

import android.content.Intent
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.Tunnel

/**
 * Asks `GoBackend` to bring the tunnel down and produces a
 * `Result<Unit>`.
 *
 * Two short-circuits:
 *  1. `getState == DOWN` → no `setState(DOWN)` call (libwg-go race
 *     avoidance). If `GoBackend$VpnService` is still running as an
 *     orphan, it is stopped.
 *  2. `BackendException` from `setState` → treated as already-down.
 */
internal suspend fun disconnectOutcome(backend: Backend): Result<Unit> {
    // A failed state query counts as "not DOWN", so setState is still attempted.
    val state = runCatching { backend.getState(WireGuardManager.tunnel) }.getOrNull()
    return if (state == Tunnel.State.DOWN) {
        // Any error from the service check or stopService is only logged here, so this branch
        // still returns success.
        runCatching {
            val ctx = WireGuardManager.appContext
            if (ctx !=
                null &&
                ServiceManager.isWireGuardServiceRunning(ctx)
            ) {
                Log.w(
                    "WireGuardManager",
                    "disconnect: tunnel locally DOWN but " +
                        "GoBackend\$VpnService is RUNNING \u2014 " +
                        "cross-process orphan; dispatching " +
                        "stopService to force teardown",
                )
                // The intent names the service by package and class string; stopService on a
                // service that is not running has no effect.
                val orphanIntent =
                    Intent().setClassName(
                        ctx.packageName,
                        "com.wireguard.android.backend.GoBackend\$VpnService",
                    )
                ctx.stopService(orphanIntent)
            }
        }.onFailure { t ->
            Log.w(
                "WireGuardManager",
                "disconnect: orphan stopService failed (will " +
                    "fall back to OS reap)",
                t,
            )
        }
        Log.i(
            "WireGuardManager",
            "disconnect: tunnel already DOWN \u2014 skipping " +
                "setState (libwg-go race avoidance)",
        )
        Result.success(Unit)
    } else {
        // A BackendException is treated as the tunnel already being down, so only other throwables
        // produce a failed Result.
        runCatching {
            backend.setState(WireGuardManager.tunnel, Tunnel.State.DOWN, null)
            Log.i("WireGuardManager", "disconnect: GoBackend setState(DOWN) accepted")
        }.fold(
            onSuccess = {
                Result.success(Unit)
            },
            onFailure = { t ->
                if (t is BackendException) {
                    Log.w(
                        "WireGuardManager",
                        "disconnect: backend reported ${t.reason} \u2014 " +
                            "treating as already-down",
                    )
                    Result.success(Unit)
                } else {
                    Log.e("WireGuardManager", "disconnect: failed", t)
                    // The original throwable is passed to the caller unchanged.
                    Result.failure(t)
                }
            },
        )
    }
}
