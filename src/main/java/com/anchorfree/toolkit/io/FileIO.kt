/*
 * Reads a stream to its end, as UTF-8 text or as raw bytes, and closes it even when reading fails.
 */
package com.anchorfree.toolkit.io

import java.io.InputStream

object FileIO {
    @JvmStatic
    fun readTextStream(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }
}

object IOUtils {
    @JvmStatic
    fun readBytes(input: InputStream): ByteArray = input.use { it.readBytes() }
}
