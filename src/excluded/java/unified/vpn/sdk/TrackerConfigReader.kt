/*
 * Reads tracker settings from a metadata entry on an IO coroutine, parses them with Gson, and
 * builds each tracker by inflating class names into a transport factory and info collectors. When
 * parsing yields null, read passes an empty map to the callback instead.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.clz.ClassInflator
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrackerConfigReader(
    private val context: Context,
    private val gson: Gson,
    private val resourceReader: ResourceReader,
    private val inflator: ClassInflator
) {

    /**
     * The callback runs on an IO dispatcher thread, not the caller's thread.
     */
    fun read(callback: (Map<String, TrackerData>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val json = resourceReader.readMetadataConfig(TRACKER_CONFIG_KEY)
            val clientConfig = gson.fromJson(json, TrackerConfig::class.java)
            if (clientConfig != null) {
                val config: Map<String, TrackerData> = inflate(clientConfig)
                callback(config)
            } else {
                callback(emptyMap())
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun inflate(config: TrackerConfig): HashMap<String, TrackerData> {
        // LinkedHashMap keeps dataList order; a duplicate key keeps its first position but takes
        // the later entry's value.
        return config.dataList
            .map { data ->
                data.key to TrackerData(
                    (inflator.inflateClass(data.transportFactoryClz) as TrackerTransportFactory)
                        .create(context, data.key),
                    data.infoCollectorClz.map { spec -> inflator.inflateClass(spec) as BaseInfoCollector }
                )
            }
            .toMap(LinkedHashMap<String, TrackerData>())
    }

    companion object {
        const val TRACKER_CONFIG_KEY = "com.anchorfree.sdk.tracker.config"
    }
}
