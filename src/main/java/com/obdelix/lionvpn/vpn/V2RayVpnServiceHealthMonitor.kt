/*
 * Stops the VPN while holding the service's opMutex, waiting for any current holder.
 */
package com.obdelix.lionvpn.vpn

import kotlinx.coroutines.sync.withLock

internal suspend fun V2RayVpnService.stopVpnUnderMutex() {
    opMutex.withLock { stopVpnInternal() }
}
