/*
 * Reads text from the app's raw resources, meta-data and files, turning failures into empty
 * results except in readRaw and readContent, which let IOException through. The meta-data lookups
 * go through the package manager or ConfigReader to find raw resource ids and then read those
 * resources as text.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import com.anchorfree.toolkit.io.FileIO
import com.anchorfree.toolkit.io.IOUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class ResourceReader(private val context: Context) {

    /**
     * The result is the text of each raw resource whose id is stored as int meta-data under a key
     * starting with prefix, in the key set's iteration order. A missing meta-data bundle or any
     * failure, such as a key whose value is not a valid resource id, gives an empty list.
     */
    fun getMetaDataKeys(prefix: String): List<String?> {
        return kotlin.runCatching {
            val ai: ApplicationInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            val keysSets: Set<String>? = bundle?.keySet()
            if (bundle == null || keysSets == null) {
                return@runCatching null
            }
            val list: MutableList<String> = ArrayList()
            for (key in keysSets) {
                if (key.startsWith(prefix)) {
                    list.add(key)
                }
            }
            val resourceIds: MutableList<Int> = ArrayList()
            for (key in list) {
                resourceIds.add(bundle.getInt(key))
            }
            val configs: MutableList<String?> = ArrayList()
            for (resId in resourceIds) {
                val config = FileIO.readTextStream(context.resources.openRawResource(resId))
                configs.add(config)
            }
            return@runCatching configs
        }.getOrNull() ?: emptyList()
    }

    /**
     * Reads the whole file and decodes it as UTF-8; an IOException, including a missing file,
     * yields an empty string.
     */
    fun readFile(file: File): String {
        var input: InputStream? = null
        var output: String
        return try {
            input = FileInputStream(file)
            val bytes = IOUtils.readBytes(input)
            output = String(bytes, Charset.forName("UTF-8"))
            input.close()
            output
        } catch (ignored: IOException) {
            ""
        }
    }

    /**
     * Reads the raw resource that ConfigReader resolves for the meta-data name; any failure gives
     * an empty string.
     */
    fun readMetadataConfig(metaData: String): String {
        return kotlin.runCatching {
            return@runCatching FileIO.readTextStream(
                context.resources.openRawResource(
                    ConfigReader.getVpnConfigRawResId(
                        context,
                        metaData,
                        0
                    )
                )
            )
        }.getOrNull() ?: ""
    }

    @Throws(IOException::class)
    fun readRaw(resId: Int): String {
        return readContent(context.resources, resId)
    }

    companion object {
        @Throws(IOException::class)
        fun readContent(resources: Resources, resId: Int): String {
            // Zero is never a valid resource id, so it reads as empty content rather than
            // throwing.
            if (resId == 0) {
                return ""
            }
            val stream: InputStream = resources.openRawResource(resId)
            val reader = BufferedReader(InputStreamReader(stream))
            var line: String?
            val builder = StringBuilder()
            try {
                // readLine drops line terminators and nothing is added back, so the lines are
                // joined directly: a resource holding "a\nb" returns "ab".
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
            } finally {
                // A failure to close is ignored, since the content is already read or the read failed.
                try {
                    stream.close()
                } catch (ignored: Exception) {
                }
            }
            return builder.toString()
        }
    }
}
