/*
 * Joins files into one new temporary file by appending each file's bytes after a newline. Null
 * entries are skipped, and a file that fails to copy is logged and left out without stopping the
 * rest.
 */
package unified.vpn.sdk

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

interface FileCombiner {

    companion object {
        val LOGGER = Logger.create("FileCombiner")

        fun appendFile(file: File, target: File) {
            try {
                FileOutputStream(target, true).use { fos ->
                    FileInputStream(file).use { fis ->
                        var bytesRead = 0
                        val buffer = ByteArray(1024 * 10)
                        // Every appended file, including the first, starts with a newline
                        // separator.
                        fos.write("\n".toByteArray(Charsets.UTF_8))
                        // Copies until read returns -1 at end of stream.
                        while ({ bytesRead = fis.read(buffer); bytesRead }() > 0) {
                            fos.write(buffer, 0, bytesRead)
                        }
                    }
                }
            } catch (thr: Throwable) {
                LOGGER.warning(thr)
            }
        }

        @Throws(IOException::class)
        fun combine(
            suffix: String,
            files: Collection<File?>
        ): File {
            // The file is created in the system temp directory with an "assets" prefix.
            val result = File.createTempFile("assets", suffix)
            files.forEach {
                if (it != null) {
                    appendFile(it, result)
                }
            }
            return result
        }
    }
}
