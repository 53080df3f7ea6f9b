/*
 * Fetches a URL through the SDK network layer and returns either the response stream or a
 * temporary file holding its bytes. `download` turns the callback-based `genericRequestStream`
 * into a suspend call whose outcome is a `Result`. `downloadToFile` calls `download`, then copies
 * the stream with `writeFile` on the IO dispatcher.
 */
package unified.vpn.sdk

import java.io.File
import java.io.InputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class FileDownloader(private val networkLayer: SdkNetworkLayer) {

    companion object {
        private val LOGGER = Logger.create("FileDownloader")
    }

    private suspend fun writeFile(file: File, stream: InputStream): File {
        return withContext(Dispatchers.IO) {
            file.outputStream().use {
                // Copies in 10 KB chunks; the loop ends when `read` returns 0 or -1 at end of
                // stream.
                val buffer = ByteArray(10 * 1024)
                var read: Int
                while (stream.read(buffer).also { read = it } > 0) {
                    it.write(buffer, 0, read)
                }
            }
            file
        }
    }

    suspend fun download(url: String): Result<InputStream> {
        // Both callbacks resume with a `Result`, so network errors reach the caller as failure
        // values, not thrown exceptions.
        return suspendCancellableCoroutine { continuation ->
            LOGGER.verbose("Download from %s", url)
            networkLayer.genericRequestStream(
                method = SdkNetworkLayer.RequestType.GET,
                url = url,
                body = null,
                headers = emptyMap(),
                callback = object : ApiCallback<CallbackDataStream> {
                    override fun success(data: CallbackDataStream) {
                        continuation.resume(Result.success(data.body))
                    }

                    override fun failure(e: VpnException) {
                        continuation.resume(Result.failure(e))
                    }
                }
            )
        }
    }

    suspend fun downloadToFile(url: String): Result<File> {
        return suspendCancellableCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                download(
                    url
                ).onFailure { e ->
                    continuation.resume(Result.failure(e))
                }.onSuccess { stream ->
                    val result = runCatching {
                        stream.use {
                            // Creates a new file in the default temp directory each call, named
                            // with prefix "remote" and suffix "file".
                            val file = File.createTempFile("remote", "file")
                            writeFile(file, it)
                        }
                    }
                    continuation.resume(result)
                }
            }
        }
    }
}
