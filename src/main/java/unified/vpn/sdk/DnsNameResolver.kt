/*
 * Resolves a host name against one chosen DNS server using dnsjava. The resolver's TCP and UDP
 * traffic goes through a ProtectedIoClient built from the VpnRouter. lookup asks for A records,
 * then AAAA records, and throws UnknownHostException only when both are empty. Each record becomes
 * an InetAddress carrying the requested name, with IPv4 addresses listed before IPv6.
 */
package unified.vpn.sdk

import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.Record
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type
import org.xbill.DNS.io.IoClientFactory
import org.xbill.DNS.io.TcpIoClient
import org.xbill.DNS.io.UdpIoClient

class DnsNameResolver(private val vpnRouter: VpnRouter, private val logger: Logger) {

    /**
     * Only A and AAAA lookups feed this method; any other record type would fail the cast.
     */
    private fun addrFromRecord(name: String, rec: Record): InetAddress {
        val addr = if (rec is ARecord) {
            rec.address
        } else {
            (rec as AAAARecord).address
        }
        // getByAddress attaches the name to the raw bytes without starting another lookup.
        return InetAddress.getByAddress(name, addr.address)
    }

    private fun lookupFor(
        resolver: SimpleResolver,
        hostName: String,
        type: Int
    ): Array<Record> {
        val lookup = Lookup(hostName, type).apply { setResolver(resolver) }
        // run() returns null when the lookup fails or finds nothing, so both cases become an empty
        // array.
        return lookup.run() ?: emptyArray()
    }

    private fun lookupHostNameRecord(
        server: InetAddress,
        hostName: String
    ): List<Record> {
        logger.verbose("lookupHostName: $hostName via ${server.hostAddress}")

        val resolver = SimpleResolver(server.hostAddress).apply {
            // The timeout applies to each of the two queries made with this resolver.
            setTimeout(Duration.ofSeconds(10))
            setIoClientFactory(ProtectedIoFactory(vpnRouter))
        }

        val aRecords = lookupFor(resolver, hostName, Type.A)
        val aaaaRecords = lookupFor(resolver, hostName, Type.AAAA)

        logger.verbose(
            "lookupHostName: $hostName via ${server.hostAddress} found ${aRecords.size} A and ${aaaaRecords.size} AAAA records"
        )

        if (aRecords.isEmpty() && aaaaRecords.isEmpty()) {
            throw UnknownHostException(hostName)
        }

        // The arrays are joined with A records first; every slot gets filled, so filterNotNull
        // only changes the type to List<Record>.
        return Array<Record?>(aRecords.size + aaaaRecords.size) { null }.apply {
            System.arraycopy(aRecords, 0, this, 0, aRecords.size)
            System.arraycopy(aaaaRecords, 0, this, aRecords.size, aaaaRecords.size)
        }.filterNotNull()
    }

    /**
     * A single client serves both TCP and UDP. A new factory, with its own client and scope, is
     * created for each lookup.
     */
    class ProtectedIoFactory(vpnRouter: VpnRouter) : IoClientFactory {
        private val protectedClient =
            ProtectedIoClient(CoroutineScope(Dispatchers.IO), vpnRouter)

        override fun createOrGetTcpClient(): TcpIoClient = protectedClient

        override fun createOrGetUdpClient(): UdpIoClient = protectedClient
    }

    fun lookup(server: InetAddress, name: String): List<InetAddress> {
        val records = lookupHostNameRecord(
            server = server,
            hostName = name
        )
        // The capacity of 10 is only a starting size; more addresses still fit.
        return records.mapTo(ArrayList(10)) { rec -> addrFromRecord(name, rec) }
    }
}
