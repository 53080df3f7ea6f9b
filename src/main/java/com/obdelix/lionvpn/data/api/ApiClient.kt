package com.obdelix.lionvpn.data.api

import android.content.Context
import com.obdelix.lionvpn.data.cache.AppCache
import com.obdelix.lionvpn.data.model.ServerConfigEntry
import com.obdelix.lionvpn.data.model.VpnServer
import com.obdelix.lionvpn.utils.Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// The backend calls of the VPN path (V2RayVpnService, WireGuardBulkPrefetcher): GET <base>/servers/{id}/config, GET <base>/servers?protocol=….
object ApiClient {
    val api = ServerApi()
}

class ServerApi {
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient()

    suspend fun getServerConfig(id: Long): ServerConfigBundle = get("/servers/$id/config", ServerConfigBundle.serializer())

    suspend fun fetchServers(protocol: String): ServersResponse = get("/servers?protocol=$protocol", ServersResponse.serializer())

    private suspend fun <T> get(path: String, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(Bridge().apiBaseURL.trimEnd('/') + path).build()
            http.newCall(request).execute().use { r ->
                check(r.isSuccessful) { "$path: HTTP ${r.code}" }
                json.decodeFromString(serializer, r.body!!.string())
            }
        }
}

/** The server list by protocol (WireGuardBulkPrefetcher, MainApplication): the same backend calls, kept in AppCache for the VPN handlers. */
object ApiModule {
    fun serverRepository(context: Context) = ServerRepository(AppCache.get(context))
}

class ServerRepository(private val cache: AppCache) {
    /** Fetches one protocol's list and caches it in place of that protocol's cached servers (the other protocols' stay). */
    suspend fun fetchServers(protocol: String): ServersResponse = ApiClient.api.fetchServers(protocol).also { fresh ->
        synchronized(cache) {
            cache.saveServers(ServersResponse(cache.loadServers()?.value?.servers.orEmpty().filter { it.protocol != protocol } + fresh.servers))
        }
    }

    /** Caches both protocols' lists the handlers read (AutoConnectPicker, resume); a failed fetch keeps the cached ones. */
    fun refresh(scope: CoroutineScope) = scope.launch(Dispatchers.IO) { for (protocol in listOf("v2ray", "wireguard")) runCatching { fetchServers(protocol) } }
}

/** A server's connection bundle from the backend (also kept per server in AppCache). */
@Serializable
data class ServerConfigBundle(
    val dns: String? = null,
    val dnsForced: Boolean = false,
    val configLink: String? = null,
    val link: String? = null,
    val host: String? = null,
    val publicKey: String? = null,
    val endpoint: String? = null,
    val configs: List<ServerConfigEntry> = emptyList(),
)

@Serializable
data class ServersResponse(val servers: List<VpnServer> = emptyList())

class PlansResponse

class BannersResponse

class PublicConfig

/** Per-session server state dropped with the server cache; the session keeps none in this version. */
object ServerSessionState {
    fun clear() {}
}
