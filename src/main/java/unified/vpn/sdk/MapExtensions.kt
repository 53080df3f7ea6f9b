/*
 * Converts between string-keyed maps and Bundles, putting each value in and reading it back as a
 * string.
 */
package unified.vpn.sdk

import android.os.Bundle

fun Map<String, String>.toBundle(): Bundle {
    val bundle = Bundle()
    keys.forEach { key ->
        bundle.putString(key, get(key))
    }
    return bundle
}

fun Bundle.toMap(): Map<String, String> {
    val map: MutableMap<String, String?> = mutableMapOf()
    for (key in keySet()) {
        // getString gives null for a value that is not a string, so such keys map to null.
        map[key] = getString(key)
    }
    @Suppress("UNCHECKED_CAST")
    return map.toMap() as Map<String, String>
}
