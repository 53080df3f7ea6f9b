/*
 * Copies an input stream into a file under root named from section and version, and returns the
 * file's absolute path.
 */
package unified.vpn.sdk

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SectionStoreUseCase(private val root: File) {

    suspend fun store(section: String, version: String, deleteArchiveOnFinish: Boolean, stream: InputStream): String {
        return withContext(Dispatchers.IO) {
            saveToFile(section, version, stream)
        }
    }

    suspend fun saveToFile(section: String, version: String, stream: InputStream): String {
        return withContext(Dispatchers.IO) {
            // Section "rules" with version "3" gives "rules_3"; an existing file with that name is
            // truncated and overwritten.
            val targetFile = File(root, "${section}_$version")
            val os = FileOutputStream(targetFile)
            // Both streams are closed when the copy ends, even when it throws.
            os.use { out ->
                stream.use { inStream ->
                    inStream.copyTo(out)
                }
            }
            targetFile.absolutePath
        }
    }

}
