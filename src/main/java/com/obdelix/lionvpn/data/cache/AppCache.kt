/*
 * Keeps a process-wide singleton cache of API responses, each stamped with its save time so
 * callers can judge how old it is. Plans, banners and public config live only in volatile fields.
 * The server list is also written to a JSON file under the app's files directory, and after a
 * restart it is reloaded from that file on the first read. Per-server config bundles sit in a map
 * with their own lock. Disk access and server-list updates share diskLock, and clearing also
 * resets session state held outside this class.
 */
package com.obdelix.lionvpn.data.cache

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.obdelix.lionvpn.data.api.BannersResponse
import com.obdelix.lionvpn.data.api.PlansResponse
import com.obdelix.lionvpn.data.api.PublicConfig
import com.obdelix.lionvpn.data.api.ServerConfigBundle
import com.obdelix.lionvpn.data.api.ServerSessionState
import com.obdelix.lionvpn.data.api.ServersResponse

class AppCache private constructor(private val appContext: Context) {

    data class CachedEntry<T>(
        val value: T,
        val savedAtEpochMs: Long,
    ) {
        /**
         * Clamped at zero so a clock set backwards never gives a negative age, e.g. saved at 1000
         * and now 900 gives 0.
         */
        fun ageMillis(now: Long = System.currentTimeMillis()): Long = (now - savedAtEpochMs).coerceAtLeast(0L)
    }

    @Volatile private var plansCache: CachedEntry<PlansResponse>? = null
    @Volatile private var bannersCache: CachedEntry<BannersResponse>? = null

    @Volatile private var serversCache: CachedEntry<ServersResponse>? = null
    private val serverConfigs = LinkedHashMap<Long, ServerConfigBundle>()
    private val serverConfigLock = Any()

    @Volatile private var publicConfigCache: CachedEntry<PublicConfig>? = null

    private val diskLock = Any()
    /**
     * Created on first use; a failing mkdirs is ignored, so later writes can fail and are only
     * logged.
     */
    private val cacheDir by lazy { File(appContext.filesDir, "app_cache").apply { runCatching { mkdirs() } } }

    @Serializable
    data class DiskEnvelope<T>(
        val value: T,
        val savedAtEpochMs: Long,
    )

    private val jsonCodec = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    private fun diskFile(fileName: String): File = File(cacheDir, fileName)

    private fun deleteDiskEntry(fileName: String) {
        synchronized(diskLock) {
            runCatching { diskFile(fileName).delete() }
        }
    }

    /**
     * A missing file, read error or decode error yields null instead of throwing.
     */
    private inline fun <reified T> readJson(fileName: String): T? = runCatching {
        val f = diskFile(fileName)
        // Because both functions are inline, this return leaves readJson itself, not just the
        // lambda.
        if (!f.exists()) return null
        jsonCodec.decodeFromString<T>(f.readText())
    }.getOrNull()

    // Writes to a temporary file first, then renames it over the target (copying when the rename fails).
    private inline fun <reified T> writeJsonAtomic(fileName: String, value: T) {
        synchronized(diskLock) {
            runCatching {
                val tmpFile = diskFile("$fileName.tmp")
                val finalFile = diskFile(fileName)
                tmpFile.writeText(jsonCodec.encodeToString(value))
                if (!tmpFile.renameTo(finalFile)) {
                    tmpFile.copyTo(finalFile, overwrite = true)
                    tmpFile.delete()
                }
            }.onFailure {
                Log.w(TAG, "writeJsonAtomic($fileName) failed", it)
            }
        }
    }

    fun loadPlans(): CachedEntry<PlansResponse>? = plansCache
    fun savePlans(data: PlansResponse) {
        plansCache = CachedEntry(data, System.currentTimeMillis())
    }

    fun loadBanners(): CachedEntry<BannersResponse>? = bannersCache
    fun saveBanners(data: BannersResponse) {
        bannersCache = CachedEntry(data, System.currentTimeMillis())
    }

    fun loadServers(): CachedEntry<ServersResponse>? {
        // Fast path without locking. The second null check under diskLock stops two threads from
        // both reading the file. A missing or unreadable file returns null and caches nothing.
        serversCache?.let { return it }
        return synchronized(diskLock) {
            serversCache ?: run {
                val envelope = readJson<DiskEnvelope<ServersResponse>>("servers.json") ?: return null
                val entry = CachedEntry(envelope.value, envelope.savedAtEpochMs)
                serversCache = entry
                entry
            }
        }
    }

    fun saveServers(data: ServersResponse) {
        val now = System.currentTimeMillis()
        // Memory and disk are updated under the same lock that clearServers and loadServers use,
        // so neither sees a half-finished save.
        synchronized(diskLock) {
            serversCache = CachedEntry(data, now)
            writeJsonAtomic("servers.json", DiskEnvelope(value = data, savedAtEpochMs = now))
        }
    }

    fun loadServerConfig(id: Long): ServerConfigBundle? = synchronized(serverConfigLock) { serverConfigs[id] }
    fun saveServerConfig(id: Long, data: ServerConfigBundle) = synchronized(serverConfigLock) { serverConfigs[id] = data }

    fun loadPublicConfig(): CachedEntry<PublicConfig>? = publicConfigCache
    fun savePublicConfig(data: PublicConfig) {
        publicConfigCache = CachedEntry(data, System.currentTimeMillis())
    }

    fun clearServers() {
        synchronized(diskLock) {
            serversCache = null
            // Nesting order is diskLock then serverConfigLock; keep that order anywhere both are
            // held.
            synchronized(serverConfigLock) { serverConfigs.clear() }
            deleteDiskEntry("servers.json")
        }
        ServerSessionState.clear()
    }

    fun clearAll() {
        // Public config is left in place, and only servers.json is deleted because it is the only
        // file written.
        synchronized(diskLock) {
            serversCache = null
            bannersCache = null
            plansCache = null
            synchronized(serverConfigLock) { serverConfigs.clear() }
            deleteDiskEntry("servers.json")
        }
        ServerSessionState.clear()
        BannersSessionCache.reset()
    }

    companion object {
        private const val TAG = "AppCache"

        @Volatile private var instance: AppCache? = null
        /**
         * Double-checked locking on the volatile instance. Only the application context is stored,
         * so a passed-in activity is not held. The secure_cache directory is deleted only when the
         * instance is first created, and failures are ignored.
         */
        fun get(context: Context): AppCache {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: AppCache(context.applicationContext).also { created ->
                    instance = created
                    // Remove any existing secure_cache directory.
                    runCatching {
                        val stale = File(context.applicationContext.filesDir, "secure_cache")
                        if (stale.exists()) stale.deleteRecursively()
                    }
                }
            }
        }
    }
}
