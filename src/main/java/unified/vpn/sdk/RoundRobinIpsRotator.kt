/*
 * Orders a credential's servers so the one picked least recently comes first. Each call stamps the
 * first server's address with the current time, so that server moves back on the next call.
 */
package unified.vpn.sdk

internal class RoundRobinIpsRotator : ServerIpsRotator {

    private val frequencies = mutableMapOf<String, Long>()

    override fun rotate(credentials: PartnerApiCredentials): List<CredentialsServer> {
        if (credentials.servers.isEmpty()) {
            return emptyList()
        }
        return credentials.servers
            .sortedBy(::ipFrequency)
            .also { servers ->
                frequencies[servers.first().address] = System.currentTimeMillis()
            }
    }

    private fun ipFrequency(server: CredentialsServer): Long {
        // Addresses never picked score 0 and sort ahead of all stamped ones; sortedBy is stable,
        // so ties keep the credential's order.
        return frequencies[server.address] ?: 0
    }
}
