/*
 * Sends Bundles that marshal to more than 100 KiB across a process boundary through a pipe, and
 * rebuilds them on the receiving side. sendLargeBundle marshals the bundle and returns either the
 * bundle itself or a small bundle that holds only the pipe's read descriptor. A background thread
 * writes the bytes into the pipe. receiveLargeBundle spots that descriptor, reads the bytes to end
 * of stream and unmarshals them. Read descriptors are tracked with their creation time in
 * sendPipes, which writer threads add to, prune and remove from concurrently.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.use
import okhttp3.internal.closeQuietly

class LargeBundleHandler {
    private val sendPipes = CopyOnWriteArrayList<ParcelInfo>()

    fun receiveLargeBundle(input: Bundle?): Bundle? {
        if (input == null) {
            return null
        }
        // Bundles without the key come back unchanged, and so does a bundle whose pipe read or
        // unmarshalling throws; the error is only logged.
        if (input.containsKey(KEY_READ)) {
            val parcel = Parcel.obtain()
            try {
                // The class loader is set first so the ParcelFileDescriptor stored under the key
                // can be unparceled.
                input.classLoader = LargeBundleHandler::class.java.classLoader
                val parcelFileDescriptor =
                    input.getParcelableCompat(KEY_READ, ParcelFileDescriptor::class.java)
                // readBytes returns only at end of stream, which comes once the sender's thread
                // closes the write end.
                val bytes = ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)
                    .use {
                        it.readBytes()
                    }
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end, so it is reset before readBundle.
                parcel.setDataPosition(0)
                return parcel.readBundle(LargeBundleHandler::class.java.classLoader)
            } catch (ex: Exception) {
                LOGGER.error(ex)
            } finally {
                parcel.recycle()
            }
        }
        return input
    }

    fun sendLargeBundle(original: Bundle): Bundle {
        if (original.keySet().isEmpty()) {
            return Bundle.EMPTY
        }
        val parcel = Parcel.obtain()
        parcel.writeBundle(original)
        val bytes = parcel.marshall()
        try {
            // For example, 150000 marshalled bytes exceed 102400 and go through a pipe, while
            // 80000 bytes return the original bundle.
            if (bytes.size > MIN_LENGTH_FOR_LARGE) {
                val pipe = ParcelFileDescriptor.createPipe()
                val read = pipe[0]
                val write = pipe[1]
                val large = Bundle()
                // Only the read end is tracked for later closing; the write end is closed by
                // AutoCloseOutputStream once the write finishes.
                val info = ParcelInfo(read, System.currentTimeMillis())
                sendPipes.add(info)
                large.putParcelable(KEY_READ, read)
                // The write runs off the caller's thread because a pipe write blocks once its
                // buffer fills, until the receiver reads.
                thread {
                    runCatching {
                        ParcelFileDescriptor.AutoCloseOutputStream(write)
                            .use {
                                it.write(bytes)
                            }
                    }
                    // Each finished write prunes only entries older than 10 s. The pipe just
                    // created is closed 10 s after its write finishes.
                    clearPipes()
                    runCatching {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(10))
                    }
                    sendPipes.remove(info)
                    info.descriptor.closeQuietly()
                }
                return large
            } else {
                return original
            }
        } finally {
            // The parcel can be recycled here while the thread still writes, since the thread uses
            // the byte array returned by marshall.
            parcel.recycle()
        }
    }

    /**
     * Stale entries are gathered first and then removed in one call, and their descriptors are
     * closed only after removal.
     */
    private fun clearPipes() {
        val toDelete = ArrayList<ParcelInfo>()
        val currentTimeMillis = System.currentTimeMillis()
        for (pipe in sendPipes) {
            if (currentTimeMillis - pipe.timestamp > TimeUnit.SECONDS.toMillis(10)) {
                toDelete.add(pipe)
            }
        }
        sendPipes.removeAll(toDelete)
        for (pipe in toDelete) {
            pipe.descriptor.closeQuietly()
        }
    }

    /**
     * Pairs a pipe's read descriptor with its creation time in milliseconds.
     */
    data class ParcelInfo(
        val descriptor: ParcelFileDescriptor,
        val timestamp: Long,
    )

    companion object {
        private val LOGGER = Logger.create("LargeBundleHandler")

        /**
         * Marshalled bundles larger than this (100 KiB) are sent through a pipe.
         */
        private const val MIN_LENGTH_FOR_LARGE = 1024 * 100
        /**
         * The receiver looks for this key to tell a pipe-backed bundle from an ordinary one.
         */
        private const val KEY_READ = "large:in"
    }
}
