/*
 * Stores WireGuard peer registrations, made up of the key pair and the `ServerPeer`, as JSON
 * strings in one private SharedPreferences file, with one entry for each (server, device) pair.
 * `write` builds the entry and stores it under a key made from both ids. `read` decodes it and
 * checks the ids in the payload. `clear`, `clearAll` and `listCachedServerIds` remove or enumerate
 * entries. Every method catches its own exceptions and logs them, so callers get null, an empty
 * set or no effect instead of an exception.
 */
package com.obdelix.lionvpn.vpn

import android.content.Context
import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object WireGuardPeerCache {
    private const val TAG = "WireGuardPeerCache"
    private const val PREFS = "wireguard_peer_cache"

    /**
     * One cached peer registration for one (device, server) pair.
     */
    @Serializable
    data class PersistedPeerRegistration(
        val serverId: Long,
        val deviceId: String,
        val privateKeyBase64: String,
        val publicKeyBase64: String,
        val peer: ServerPeer,
        val createdAtMs: Long
    )

    /**
     * Example: server 5 and device "abc" give "peer_5_abc"; `listCachedServerIds` parses this
     * exact layout.
     */
    private fun keyFor(serverId: Long, deviceId: String): String =
        "peer_${serverId}_${deviceId}"

    /** Read the persisted peer for `serverId`, or null if it doesn't exist / isn't valid. */
    fun read(
        context: Context,
        serverId: Long,
        deviceId: String
    ): PersistedPeerRegistration? {
        // The same guard appears in `write` and `clear`, so invalid ids never reach storage.
        if (deviceId.isBlank() || serverId <= 0L) return null
        return runCatching {
            val prefs = context.applicationContext.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE
            )
            // A missing key returns null without counting as a failure, so nothing is logged.
            val raw = prefs.getString(keyFor(serverId, deviceId), null) ?: return@runCatching null
            val registration = json.decodeFromString<PersistedPeerRegistration>(raw)
            // A payload whose ids disagree with its key is ignored but stays stored until it is
            // cleared or overwritten.
            if (registration.serverId != serverId || registration.deviceId != deviceId) {
                Log.w(
                    TAG,
                    "read: payload id mismatch (expected $serverId/$deviceId got " +
                        "${registration.serverId}/${registration.deviceId}) — ignoring"
                )
                null
            } else {
                registration
            }
        }.onFailure {
            // Decode errors end up here, and the stored entry is left in place.
            Log.w(TAG, "read: failed to decode peer cache for server=$serverId", it)
        }.getOrNull()
    }

    /** Persist a registered peer for `serverId`. */
    fun write(
        context: Context,
        serverId: Long,
        deviceId: String,
        privateKeyBase64: String,
        publicKeyBase64: String,
        peer: ServerPeer
    ) {
        if (deviceId.isBlank() || serverId <= 0L) return
        runCatching {
            val payload = PersistedPeerRegistration(
                serverId = serverId,
                deviceId = deviceId,
                privateKeyBase64 = privateKeyBase64,
                publicKeyBase64 = publicKeyBase64,
                peer = peer,
                createdAtMs = System.currentTimeMillis()
            )
            // `apply` updates the in-memory map at once and writes to disk in the background, so a
            // `read` in the same process sees the entry right away.
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(keyFor(serverId, deviceId), json.encodeToString(payload))
                .apply()
            Log.i(TAG, "write: persisted peer for server=$serverId (assigned=${peer.address})")
        }.onFailure {
            Log.w(TAG, "write: failed for server=$serverId", it)
        }
    }

    /** Clear the persisted peer for a single server. */
    fun clear(context: Context, serverId: Long, deviceId: String) {
        if (deviceId.isBlank() || serverId <= 0L) return
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(keyFor(serverId, deviceId))
                .apply()
            Log.i(TAG, "clear: removed peer for server=$serverId")
        }.onFailure {
            Log.w(TAG, "clear: failed for server=$serverId", it)
        }
    }

    /** Wipe every persisted peer. */
    fun clearAll(context: Context) {
        runCatching {
            // `clear()` on the editor removes every key in this file, for all devices and servers.
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            Log.i(TAG, "clearAll: wiped persisted peer cache")
        }.onFailure {
            Log.w(TAG, "clearAll: failed", it)
        }
    }

    /** Server ids with a persisted peer for this device. */
    fun listCachedServerIds(context: Context, deviceId: String): Set<Long> {
        if (deviceId.isBlank()) return emptySet()
        return runCatching {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The leading underscore guards against other device ids that merely share the same
            // ending. With device "x", the key "peer_5_y_x" strips to "5_y", `toLongOrNull`
            // returns null, and the key is dropped.
            val suffix = "_$deviceId"
            prefs.all.keys
                .asSequence()
                .filter { it.startsWith(PEER_KEY_PREFIX) && it.endsWith(suffix) }
                .mapNotNull { key -> key.removePrefix(PEER_KEY_PREFIX).removeSuffix(suffix).toLongOrNull() }
                .toSet()
        }.onFailure {
            Log.w(TAG, "listCachedServerIds: enumeration failed", it)
        }.getOrDefault(emptySet())
    }

    /** Key prefix; must match the one written by [keyFor] so [listCachedServerIds] parses exactly. */
    private const val PEER_KEY_PREFIX = "peer_"

    /**
     * `ignoreUnknownKeys` lets stored JSON that has extra fields still decode, and
     * `encodeDefaults` writes out properties that are at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
