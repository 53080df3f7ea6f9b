/*
 * Caches remote configuration sections per carrier in key-value storage and returns them by
 * section descriptor. At construction it registers on the event bus, and it refetches when a
 * carrier logs in or when the VPN state changes to IDLE. Each fetch cancels the previous job and,
 * for each carrier with a non-blank access token and a config, stores four sections as one JSON
 * string. Reads parse that JSON on the IO dispatcher and yield nothing when the entry is blank or
 * unparsable.
 */
package unified.vpn.sdk.config

import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unified.vpn.sdk.BusListener
import unified.vpn.sdk.CarrierDepsHolder
import unified.vpn.sdk.CarrierLoginEvent
import unified.vpn.sdk.Config
import unified.vpn.sdk.EventBus
import unified.vpn.sdk.KeyValueStorage
import unified.vpn.sdk.RemoteSdkConfigSource
import unified.vpn.sdk.SectionData
import unified.vpn.sdk.SectionDescriptor
import unified.vpn.sdk.SectionList
import unified.vpn.sdk.VpnState
import unified.vpn.sdk.VpnStateEvent

class RemoteSdkConfigSourceImpl(
    private val gson: Gson,
    private val carrierDepsHolder: CarrierDepsHolder,
    eventBus: EventBus,
    private val keyValueStorage: KeyValueStorage,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : BusListener, RemoteSdkConfigSource {

    /**
     * A new fetch cancels this job before replacing it, so the newest trigger wins.
     */
    private var configJob: Job? = null
    /**
     * Starts as UNKNOWN, so the first IDLE event always triggers a fetch.
     */
    private var lastState: VpnState = VpnState.UNKNOWN

    init {
        eventBus.register(this)
    }

    private fun fetch() {
        configJob?.cancel()
        configJob = scope.launch {
            carrierDepsHolder.backends.forEach { (carrierId, backend) ->
                if (backend.accessToken().isNotBlank()) {
                    carrierDepsHolder.configs[carrierId]?.let { config ->
                        loadConfigData(carrierId, config)
                    }
                }
            }
        }
    }

    private suspend fun loadConfigData(carrierId: String, config: Config) {
        // Failures in fetching or writing are swallowed, so that carrier's previous cache stays as
        // it was.
        runCatching {
            val descriptors = listOf(
                RemoteSdkConfigSource.sdkConfigSection,
                RemoteSdkConfigSource.fireshieldConfigSection,
                RemoteSdkConfigSource.cnlConfigSection,
                RemoteSdkConfigSource.bplConfigSection,
            )
            val sectionList = config.fetch(descriptors, emptyMap())
            // The key is the shared prefix plus the carrier id, which lets readAll find every
            // carrier's entry by prefix.
            keyValueStorage.edit()
                .putString(
                    SDK_CONFIG_CACHE_KEY + carrierId,
                    gson.toJson(sectionList)
                )
                .apply()
        }
    }

    private fun safeReadContent(
        content: String,
        descriptor: SectionDescriptor,
    ): SectionData? {
        return if (content.isBlank()) {
            null
        } else {
            // Any exception from parsing or section lookup becomes null instead of propagating.
            runCatching { gson.fromJson(content, SectionList::class.java).getSection(descriptor) }
                .getOrNull()
        }
    }

    override fun onReceiveEvent(event: Any) {
        when (event) {
            is VpnStateEvent -> {
                // For example, IDLE after CONNECTED refetches, but a repeated IDLE does not.
                val isSynced = lastState == event.vpnState
                if (!isSynced && event.vpnState == VpnState.IDLE) {
                    fetch()
                }
                lastState = event.vpnState
            }

            is CarrierLoginEvent -> {
                fetch()
            }
        }
    }

    override suspend fun read(
        carrierId: String,
        descriptor: SectionDescriptor
    ): SectionData? = withContext(Dispatchers.IO) {
        // A missing key reads as an empty string, which safeReadContent turns into null.
        val content = keyValueStorage.getString(
            SDK_CONFIG_CACHE_KEY + carrierId,
            ""
        )
        safeReadContent(content, descriptor)
    }

    override suspend fun readAll(descriptor: SectionDescriptor): List<SectionData> = withContext(Dispatchers.IO) {
        val result = mutableListOf<SectionData>()
        // Blank, unparsable or section-less entries are skipped, so the list can be shorter than
        // the number of carriers, or empty.
        keyValueStorage.keysForPrefix(SDK_CONFIG_CACHE_KEY).forEach { key ->
            safeReadContent(
                content = keyValueStorage.getString(key, ""),
                descriptor = descriptor
            )?.let { result.add(it) }
        }
        return@withContext result
    }

    companion object {
        const val SDK_CONFIG_CACHE_KEY = "sdk:config:key:"
    }
}
