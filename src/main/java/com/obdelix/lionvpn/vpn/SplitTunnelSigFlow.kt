/*
 * A cold flow: nothing runs until collect is called, and then each collection subscribes to the
 * settings flow anew.
 */
package com.obdelix.lionvpn.vpn

import com.obdelix.lionvpn.data.preferences.AppSettings

// Maps each settings update to its split-tunnel signature.
internal class SplitTunnelSigFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<AppSettings>,
    private val s: V2RayVpnService,
) : kotlinx.coroutines.flow.Flow<V2RayVpnService.TunnelConfigSig> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<V2RayVpnService.TunnelConfigSig>
    ) {
        // Suspends until the upstream flow completes or the collecting coroutine is cancelled.
        upstream.collect(SplitTunnelSigCollector(collector, s))
    }
}
