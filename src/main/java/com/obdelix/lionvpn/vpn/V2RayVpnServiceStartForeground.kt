/*
 * Posts the foreground notification unless a stop is pending; any exception from it is swallowed.
 */
package com.obdelix.lionvpn.vpn

internal fun V2RayVpnService.startForegroundNotification() {
    if (pendingStop) return
    try {
        val includeStop = !isRunning
        startForeground(1, createNotification(includeStop))
    } catch (_: Throwable) {
    }
}
