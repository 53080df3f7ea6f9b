/*
 * Bridges settings to signatures: each AppSettings value is turned into a TunnelConfigSig by the
 * service's tunnelSig and emitted downstream, one for one and in order.
 */
package com.obdelix.lionvpn.vpn

import com.obdelix.lionvpn.data.preferences.AppSettings

internal class SplitTunnelSigCollector(
    private val out: kotlinx.coroutines.flow.FlowCollector<V2RayVpnService.TunnelConfigSig>,
    private val s: V2RayVpnService,
) : kotlinx.coroutines.flow.FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        out.emit(s.tunnelSig(value))
    }
}
