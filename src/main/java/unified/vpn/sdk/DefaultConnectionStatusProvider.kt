/*
 * Builds SDK connection details from the last credentials the remote VPN service reports, and
 * passes status queries straight through to that service. getConnectionInfo fetches the
 * credentials, reads them into a start config and server list, and combines these into an
 * SdkConnectionInfo.
 */
package unified.vpn.sdk

import com.google.gson.Gson

class DefaultConnectionStatusProvider(
    private val remoteVpn: RemoteVpnSuspend,
    private val gson: Gson
) : ConnectionStatusProvider {

    private fun getTargetCountry(reader: SwitcherParametersReader, response: CredentialsResponse): String {
        val creds = reader.credentialsFromResponse(response)
        var country = ""
        // Null credentials are treated as having no servers.
        for (server in creds?.servers ?: emptyList()) {
            // takes the last server's country, or "" when there are no servers
            country = server.country
        }
        return country
    }

    override suspend fun getConnectionInfo(): SdkConnectionInfo? {
        // Any exception thrown while fetching credentials, or a null result, makes this method
        // return null.
        val response = runCatching {
            remoteVpn.getLastCredentials()
        }.getOrNull() ?: return null
        val reader = SwitcherParametersReader(gson)
        val config = reader.startConfigFromResponse(response)

        val country = getTargetCountry(reader, response)

        // If probe_user is missing, the user entry in the map below becomes an empty string.
        val user = config.sessionConfig.extras["probe_user"] as String?
        val carrier = config.clientInfo.carrierId

        return SdkConnectionInfo(
            config.sessionConfig.location,
            config.sessionConfig.transport,
            country,
            carrier,
            mapOf("user" to user.orEmpty())
        )
    }

    override suspend fun getConnectionStatus(): ConnectionStatus {
        return remoteVpn.getConnectionStatus()
    }
}
