/*
 * Performs one UDP request-reply exchange over a fresh socket that is kept out of the VPN tunnel,
 * returning the reply's bytes; socket and descriptor are closed on every exit.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import okhttp3.internal.closeQuietly

internal class SendAndReceiveUdpBlock(
    private val local: InetSocketAddress?,
    private val timeout: Duration,
    private val client: ProtectedIoClient,
    private val data: ByteArray,
    private val remote: InetSocketAddress,
    private val max: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): ByteArray {
        val socket = DatagramSocket()
        var fd: ParcelFileDescriptor? = null
        try {
            local?.let { socket.bind(it) }
            // A zero duration makes receive wait without limit; otherwise receive throws
            // SocketTimeoutException once it elapses.
            socket.soTimeout = timeout.toMillis().toInt()

            // Keep this socket's traffic outside the VPN tunnel.
            fd = ParcelFileDescriptor.fromDatagramSocket(socket)
            // Done before send so the outgoing datagram already bypasses the tunnel.
            client.vpnRouter.bypassSocket(fd)

            val datagram = DatagramPacket(data, data.size, remote)
            socket.send(datagram)

            val incoming = DatagramPacket(ByteArray(max), max)
            // Any part of a reply beyond max bytes is discarded.
            socket.receive(incoming)

            // The buffer holds max bytes, so only the received length is kept: a 48-byte reply
            // with max 1500 returns 48 bytes.
            return incoming.data.copyOf(incoming.length)
        } finally {
            socket.closeQuietly()
            fd?.closeQuietly()
        }
    }
}
