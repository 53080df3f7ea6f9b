package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.GoBackend

/**
 * Pre-warm GoBackend so libwg-go's native lib is loaded BEFORE the
 * first connect.
 *
 * Best-effort — if creating the backend fails, it is created lazily
 * on first connect instead.
 */
internal fun preWarmBackend(context: Context) {
    try {
        // An existing backend is never replaced, so repeated calls create at most one instance.
        if (WireGuardManager.backend == null) {
            // The application context keeps the backend from holding a shorter-lived context.
            WireGuardManager.backend = GoBackend(context.applicationContext)
            Log.i("WireGuardManager", "init: GoBackend pre-warmed (libwg-go loaded)")
        }
    } catch (t: Throwable) {
        Log.w(
            "WireGuardManager",
            "init: pre-warm failed (will lazy-load on first connect)",
            t,
        )
    }
}
