package com.obdelix.lionvpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.obdelix.lionvpn.utils.Bridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// The backend's WireGuard peer registration (WireGuardManager and its helpers):
// POST <base>/wireguard/{serverId}/register {public_key, device_id} → the server's peer for that key; POST …/disconnect.

/** The peer the server assigned: interface address, DNS, MTU, and the server side (key, endpoint, routes, keepalive). */
@Serializable
data class ServerPeer(
    val address: String,
    val dns: String = "",
    val mtu: Int = 0,
    val publicKey: String,
    val presharedKey: String? = null,
    val endpoint: String,
    val allowedIps: String = "0.0.0.0/0, ::/0",
    val persistentKeepalive: Int = 0,
)

@Serializable
data class PeerRequest(val public_key: String, val device_id: String)

typealias RegisterRequest = PeerRequest

@Serializable
data class DisconnectRequest(val device_id: String, val public_key: String)

/** The backend refused the request (HTTP status and its message). */
class ApiException(val code: Int, message: String) : Exception(message)

class PeerApi(private val http: OkHttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun post(path: String, body: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(Bridge().apiBaseURL.trimEnd('/') + path)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, text)
            text
        }
    }

    suspend fun submitPeer(serverId: Long, request: PeerRequest): ServerPeer =
        json.decodeFromString(ServerPeer.serializer(), post("/wireguard/$serverId/register", json.encodeToString(PeerRequest.serializer(), request)))

    suspend fun register(serverId: Long, request: RegisterRequest): ServerPeer = submitPeer(serverId, request)

    suspend fun disconnect(serverId: Long, request: DisconnectRequest) {
        post("/wireguard/$serverId/disconnect", json.encodeToString(DisconnectRequest.serializer(), request))
    }
}

object ApiClients {
    private val default = PeerApi(OkHttpClient())

    fun defaultClient(): PeerApi = default

    /** A client whose sockets use a non-VPN network with internet (so it reaches the backend while the tunnel is up). */
    fun forUnderlyingNetwork(ctx: Context): PeerApi {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        @Suppress("DEPRECATION")
        val network = cm.allNetworks.first { n ->
            cm.getNetworkCapabilities(n)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
        return PeerApi(OkHttpClient.Builder().socketFactory(network.socketFactory).build())
    }
}

object ApiProvider {
    val apiClient: PeerApi get() = ApiClients.defaultClient()
}

object ServerRegistrationClient {
    /** Registers [publicKey] for this device on [serverId]; the peer's endpoint is replaced by [peerEndpointOverride] when given. */
    suspend fun renew(serverId: Long, deviceId: String, peerEndpointOverride: String?, publicKey: String): Result<ServerPeer> = runCatching {
        val peer = ApiClients.defaultClient().submitPeer(serverId, PeerRequest(publicKey, deviceId))
        if (peerEndpointOverride.isNullOrBlank()) peer else peer.copy(endpoint = peerEndpointOverride)
    }

    suspend fun release(serverId: Long, deviceId: String, clientPublicKey: String?) {
        if (clientPublicKey != null) ApiProvider.apiClient.disconnect(serverId, DisconnectRequest(deviceId, clientPublicKey))
    }
}
