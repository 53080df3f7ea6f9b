/*
 * Stores a list of InetAddress values as Gson JSON under one fixed key in KeyValueStorage. save
 * overwrites that key, get parses it back, and reset removes it.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.InetAddress

class InetAddressesStorage(private val keyValueStorage: KeyValueStorage) {

    /**
     * Gson needs the captured generic type token, because a plain List class would lose the
     * InetAddress element type.
     */
    private val inetAddresType: Type = object : TypeToken<List<InetAddress>>() {}.type

    private val gson = Gson()

    /**
     * If the parse result is null, get returns a new empty mutable list.
     */
    fun get(): List<InetAddress> =
        gson.fromJson<List<InetAddress>>(
            keyValueStorage.getString(
                KEY_STORAGE_INET_ADDRESSES,
                ""
            ), inetAddresType
        )
            ?: mutableListOf()

    fun reset() {
        keyValueStorage.edit().remove(KEY_STORAGE_INET_ADDRESSES).apply()
    }

    /**
     * Each save replaces the whole stored list rather than adding to it.
     */
    fun save(inetAddresses: List<InetAddress>) {
        keyValueStorage.edit()
            .putString(KEY_STORAGE_INET_ADDRESSES, gson.toJson(inetAddresses))
            .apply()
    }

    companion object {
        private const val KEY_STORAGE_INET_ADDRESSES = "storage:inet:addresses"
    }
}
