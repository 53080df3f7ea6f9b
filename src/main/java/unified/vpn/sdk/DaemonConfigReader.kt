/*
 * Builds the list of daemons declared in configuration. It reads a JSON string from resource
 * metadata, parses it with Gson into a DaemonConfig, and inflates each class spec into a Daemon
 * instance. Specs that fail to inflate are logged and skipped, so one bad entry does not block the
 * rest.
 */
package unified.vpn.sdk

import com.anchorfree.toolkit.clz.ClassInflateException
import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.Gson
import java.util.Collections
import java.util.LinkedList

class DaemonConfigReader(
    private val resourceReader: ResourceReader,
    private val gson: Gson,
    private val classInflator: ClassInflator,
) {

    fun readConfig(): List<Daemon> {
        val config = resourceReader.readMetadataConfig(META_DATA)
        val daemonConfig: DaemonConfig? = gson.fromJson(config, DaemonConfig::class.java)
        val out = LinkedList<Daemon>()
        // Gson yields null for absent input, which leaves the returned list empty.
        if (daemonConfig != null) {
            for (daemonSpec: ClassSpec<Daemon> in daemonConfig.getDaemons()) {
                try {
                    val daemon: Daemon = classInflator.inflateClass(daemonSpec)
                    out.add(daemon)
                } catch (e: ClassInflateException) {
                    LOGGER.error(e)
                }
            }
        }
        return Collections.unmodifiableList(out)
    }

    companion object {

        private const val META_DATA = "com.anchorfree.sdk.daemons"
        private val LOGGER = Logger.create("DaemonConfigReader")
    }
}
