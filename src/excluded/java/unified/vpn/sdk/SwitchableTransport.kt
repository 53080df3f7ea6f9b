/*
 * Runs one inner VpnTransport, picked by a source id read from session data, and forwards VPN
 * operations to it. Inner transports are built on first use from the config that credsSourcePicker
 * holds for that id, and are then cached. prepareStartVpn and onStartVpn both call
 * ensureTransport, which sets currentTransport. Other calls forward to currentTransport, or return
 * a default when none is set. A callback added before a transport is chosen is registered only
 * with the base class, not with inner transports picked later.
 */
package unified.vpn.sdk

import android.os.Bundle

/**
 * Transport based on [SwitchableSourceFactory].
 *
 * Uses credentials to pick proper transport.
 */
class SwitchableTransport(
    private val sourceFactory: SwitchableSourceFactory,
    private val switcherParametersReader: SwitcherParametersReader,
    private val credsSourcePicker: CredsSourcePicker,
    private val socketProtector: SocketProtector,
    private val transportRoute: VpnRouter,
    private val probeRoute: VpnRouter,
    tunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(tunFactory, transportErrorCollector) {

    companion object {
        private val LOGGER = Logger.create("SwitchableTransport")
    }

    /**
     * Maps source id to its built transport; no shown code removes entries, so each source id
     * keeps reusing its first transport.
     */
    private val transportMap = hashMapOf<String, VpnTransport>()

    @JvmField
    var currentTransport: VpnTransport? = null

    private fun ensureTransport(sourceId: String) {
        // A cache miss leaves currentTransport null at this point, so a throw on the next line
        // leaves no transport selected.
        currentTransport = transportMap[sourceId]
        if (currentTransport == null) {
            val creds = credsSourcePicker.getCurrentConfig(sourceId) ?: throw IllegalStateException()
            currentTransport =
                sourceFactory.createTransport(creds.transport, transportRoute, probeRoute, socketProtector, vpnTunFactory, transportErrorCollector)
            // If the factory returns null, nothing is cached and currentTransport stays null;
            // onStartVpn then reports InvalidTransportException.
            transportMap[sourceId] = currentTransport ?: return
        }
    }

    /**
     * Picks the transport named in the session request and lets it prepare the start.
     * Any error is logged and not rethrown.
     */
    override fun prepareStartVpn(bundle: VpnCredentialsRequest) {
        try {
            // A missing config throws IllegalStateException from ensureTransport; it is caught and
            // logged below and never reaches the caller.
            ensureTransport(switcherParametersReader.readSessionRequest(bundle.sessionRequest).sessionConfig.transport)
            currentTransport?.prepareStartVpn(bundle)
        } catch (thr: Throwable) {
            LOGGER.error(thr)
        }
    }

    override fun onStartVpn(credentials: CredentialsResponse) {
        // Unlike prepareStartVpn, errors from the lookup here propagate to the caller.
        ensureTransport(switcherParametersReader.startConfigFromResponse(credentials).sessionConfig.transport)
        // With no resolved transport, the start fails at once through a disconnect notification
        // instead of an exception.
        currentTransport?.startVpn(credentials) ?: run {
            notifyDisconnected(InvalidTransportException())
        }
    }

    override fun onStopVpn() {
        currentTransport?.stopVpn()
    }

    override fun onUpdateConfig(params: CredentialsResponse) {
        currentTransport?.updateConfig(params)
    }

    override fun addTransportCallback(transportCallback: VpnTransportCallback) {
        super.addTransportCallback(transportCallback)
        currentTransport?.addTransportCallback(transportCallback)
    }

    override fun removeTransportCallback(transportCallback: VpnTransportCallback) {
        super.removeTransportCallback(transportCallback)
        currentTransport?.removeTransportCallback(transportCallback)
    }

    override fun getTransportName(): String {
        // With no transport chosen, this class's own name is reported.
        return currentTransport?.getTransportName() ?: SwitchableTransport::class.java.name
    }

    override fun getTransportSpecificProbes(): List<NetworkProbe> {
        return currentTransport?.getTransportSpecificProbes() ?: emptyList()
    }

    override fun isSupportsPersistTun(): Boolean {
        return currentTransport?.isSupportsPersistTun() ?: false
    }

    override fun getCancelThreshold(): Long {
        // The base class value is used as the default when no inner transport is set.
        return currentTransport?.getCancelThreshold() ?: super.getCancelThreshold()
    }

    override fun performBundleOperation(operation: Int, options: Bundle): Bundle? {
        // A null result from the inner transport also falls back to the base class operation.
        return currentTransport?.performBundleOperation(operation, options) ?: super.performBundleOperation(operation, options)
    }

    override fun performVoidOperation(operation: Int, bundle: Bundle) {
        currentTransport?.performVoidOperation(operation, bundle)
    }

    override fun startPerformanceTest(ip: String, config: String) {
        currentTransport?.startPerformanceTest(ip, config)
    }

    override fun abortPerformanceTest() {
        currentTransport?.abortPerformanceTest()
    }

    override fun version(): String {
        // Version is an empty string until a transport is selected.
        return currentTransport?.version() ?: ""
    }

    override fun getConnectionStatus(): ConnectionStatus {
        return currentTransport?.getConnectionStatus() ?: ConnectionStatus.empty()
    }

    override fun getSessionScannedConnectionsCount(): Int {
        return currentTransport?.getSessionScannedConnectionsCount() ?: 0
    }

    override fun getScannedConnectionsCount(cluster: String): Int {
        return currentTransport?.getScannedConnectionsCount(cluster) ?: 0
    }

    override fun resetScannedConnectionsCount() {
        currentTransport?.resetScannedConnectionsCount()
    }
}
