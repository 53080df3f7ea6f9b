package com.obdelix.lionvpn.vpn

import android.app.NotificationManager
import android.content.Context

/** The WireGuard tunnel's notification (shown by the newer connect path, not built here): cleared on disconnect and pause. */
object WireGuardNotificationController {
    private const val NOTIFICATION_ID = 3

    fun clear(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
