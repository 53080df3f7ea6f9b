/*
 * Each emitted signature triggers a split-tunnel reconfiguration; the signature's contents are
 * ignored.
 */
package com.obdelix.lionvpn.vpn

internal class TunnelConfigCollector(
    private val s: V2RayVpnService,
) : kotlinx.coroutines.flow.FlowCollector<V2RayVpnService.TunnelConfigSig> {
    override suspend fun emit(value: V2RayVpnService.TunnelConfigSig) {
        s.reconfigureSplitTunnel()
    }
}
