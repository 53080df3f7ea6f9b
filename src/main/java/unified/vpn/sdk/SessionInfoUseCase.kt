/*
 * Builds a SessionInfo snapshot from the remote VPN service. getStatus reads the state, connection
 * status, last credentials and a transport bundle, one after another. It then passes them to
 * private helpers that each fill part of a single SessionInfo.Builder before the builder is built.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class SessionInfoUseCase(
    private val remoteVpn: RemoteVpnSuspend,
    private val switcherParametersReader: SwitcherParametersReader,
    private val scope: CoroutineScope,
) {

    private fun buildStateTask(
        builder: SessionInfo.Builder,
        state: VpnState
    ) {
        builder.withState(state)
    }

    private fun buildCredsStatus(
        builder: SessionInfo.Builder,
        response: CredentialsResponse?
    ) {
        // When credentials exist, the session config, client info, carrier, transport, credentials
        // and reason all come from the response. Otherwise empty placeholders are set, and client
        // info, carrier and reason stay unset.
        if (response != null) {
            val startConfig = switcherParametersReader.startConfigFromResponse(response)
            val creds = switcherParametersReader.credentialsFromResponse(response)
            val clientInfo = switcherParametersReader.clientInfo(response)
            builder.withSessionConfig(startConfig.sessionConfig)
                .withConfig(response.config)
                .withClientInfo(clientInfo)
                .withCarrier(clientInfo.carrierId)
                .withTransport(response.transport)
                .withCredentials(creds)
                .withReason(response.reason)
        } else {
            builder.withSessionConfig(SessionConfig.empty())
                .withConfig("")
                .withTransport("")
                .withCredentials(null)
        }
    }

    private fun buildTransportConfig(
        builder: SessionInfo.Builder,
        bundle: Bundle?
    ) {
        // The transport config is set only when the bundle holds a string under this key.
        bundle?.getString("extra:last:config")?.let { transportConfig ->
            builder.withTransportConfig(transportConfig)
        }
    }

    private fun buildConnectionInfo(
        builder: SessionInfo.Builder,
        status: ConnectionStatus
    ) {
        builder.withStatus(status)
    }

    private fun buildConnectedServerStatus(
        builder: SessionInfo.Builder,
        response: CredentialsResponse?,
        status: ConnectionStatus
    ) {
        try {
            // Empty server info is set first, so it remains when there is no successful ip name,
            // no credentials or no matching server.
            builder.withConnectedServerInfo(
                ConnectedServerInfo("", ""),
            )
            val credentials = response?.let { switcherParametersReader.credentialsFromResponse(it) }
            status.getSuccessIpName()?.let { ipName ->
                val server = credentials?.findServerForIpName(ipName.ip, ipName.domain)
                if (server != null) {
                    builder.withConnectedServerInfo(
                        ConnectedServerInfo(
                            ipName.ip,
                            server.country,
                        ),
                    )
                }
            }
        } catch (vpnException: VpnException) {
            // A VpnException from reading credentials or matching the server falls back to empty
            // server info rather than failing getStatus.
            builder.withConnectedServerInfo(ConnectedServerInfo("", ""))
        }
    }

    suspend fun getStatus(): SessionInfo {
        // The remote reads run in the injected scope's coroutine context.
        return withContext(scope.coroutineContext) {

            val state = remoteVpn.getState()

            val status = remoteVpn.getConnectionStatus()
            val response = remoteVpn.getLastCredentials()
            // The bundle may be null, and buildTransportConfig then skips the transport config.
            val bundle: Bundle? = remoteVpn.transportBundleOperation(
                1,
                Bundle.EMPTY
            )
            SessionInfo.Builder().apply {
                buildStateTask(this, state)
                buildCredsStatus(this, response)
                buildTransportConfig(this, bundle)
                buildConnectionInfo(this, status)
                buildConnectedServerStatus(this, response, status)
            }.build()
        }
    }
}
