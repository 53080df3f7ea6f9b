/*
 * Parses transport setups, stored as JSON strings under one metadata key, with Gson and sorts them
 * by priority. Every public call reparses the metadata, so nothing is cached. getCurrentConfig
 * picks one setup by transport name, and getExceptionHandlers inflates each setup's handler specs
 * via ClassInflator.
 */
package unified.vpn.sdk

import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class CredsSourcePicker(
        private val gson: Gson,
        private val resourceReader: ResourceReader
) {

    private fun loadConfig(): List<VpnTransportConfig> {
        val meta = resourceReader.getMetaDataKeys(META_TRANSPORT_CONFIG)
        // One unparsable entry discards the whole list, not just that entry.
        return runCatching {
            meta.map {
                gson.fromJson(it, VpnTransportConfig::class.java)
            }.sortedBy {
                it.priority
            }
        }.getOrNull() ?: listOf()
    }

    fun getCurrentConfig(transport: String): VpnTransportConfig {
        val configs = loadConfig()
        return configs
                .firstOrNull { it.name.contains(transport) }
                ?: configs.first()
    }

    fun getExceptionHandlers(): List<TransportConfigWithExceptionHandlers> {
        return loadConfig().map {
            TransportConfigWithExceptionHandlers(
                    it.name,
                    it.getExceptionHandlers().map {
                        ClassInflator.getInstance().inflateClass(it)
                    }
            )
        }
    }

    data class VpnTransportConfig(
            @SerializedName("name")
            val name: List<String>,
            @SerializedName("priority")
            val priority: Int,
            @SerializedName("transport")
            val transport: ClassSpec<out TransportFactory>,
            @SerializedName("credentials")
            val credentials: ClassSpec<out SwitcherTransportCredentialsSource>,
            @SerializedName("exception_handlers")
            private val exceptionHandlers: List<ClassSpec<out ReconnectExceptionHandler>>?
    ) {
        fun getExceptionHandlers(): List<ClassSpec<out ReconnectExceptionHandler>> {
            return exceptionHandlers ?: emptyList()
        }
    }

    companion object {
        const val META_TRANSPORT_CONFIG = "unified.sdk.config.transport"
    }

}
