/*
 * Pairs sockets with their ParcelFileDescriptors and closes each descriptor only after its socket
 * reports closed. add and close share one map, locked on itself; while pairs remain, close
 * reschedules itself on an IO coroutine.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SocketHolder {
    companion object {
        /**
         * Milliseconds between sweeps.
         */
        const val RETRY_CLOSE_DELAY = 1000L
        private val LOGGER = Logger.create("SocketHolder")
    }

    private val scope = CoroutineScope(Dispatchers.IO)
    private val fileDescriptorMap = mutableMapOf<Socket, ParcelFileDescriptor>()

    fun add(obj: Socket, descriptor: ParcelFileDescriptor) {
        synchronized(fileDescriptorMap) {
            fileDescriptorMap[obj] = descriptor
        }
    }

    fun close() {
        synchronized(fileDescriptorMap) {
            // Removal waits until after the loop, since changing the map during forEach would
            // break iteration.
            val remove = mutableListOf<Socket>()
            fileDescriptorMap.forEach { (socket: Socket, pfd: ParcelFileDescriptor) ->
                if (socket.isClosed) {
                    remove.add(socket)
                    try {
                        pfd.close()
                    } catch (ex: IOException) {
                        // The pair is still dropped after a failed close, so it is never retried.
                        LOGGER.error(ex)
                    }
                }
            }
            remove.forEach {
                fileDescriptorMap.remove(it)
            }
            // Sockets still open: try again after a delay
            if (fileDescriptorMap.isNotEmpty()) {
                // Each close call that leaves entries starts its own retry chain.
                scope.launch {
                    delay(RETRY_CLOSE_DELAY)
                    close()
                }
            }
        }
    }
}
