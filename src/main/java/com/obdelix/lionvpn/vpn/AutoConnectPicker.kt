/*
 * Chooses a server for automatic reconnect without running ping tests, returning null when nothing
 * qualifies. The remembered last server from ServerDatabase is tried first, then the cached server
 * list from AppCache. Cached servers are narrowed step by step: "free"-tagged servers, then
 * favorites, then servers whose country maps to the same region as the device time zone. The
 * lowest positive stored ping wins. Every candidate must pass the same exclusion, protocol and
 * dialability checks.
 */
package com.obdelix.lionvpn.vpn

import android.content.Context
import com.obdelix.lionvpn.data.cache.AppCache
import com.obdelix.lionvpn.data.preferences.AppPreferences
import kotlinx.coroutines.flow.first
import com.obdelix.lionvpn.data.model.VpnServer as Server
import com.obdelix.lionvpn.data.model.ServerDatabase
import com.obdelix.lionvpn.data.model.ServerValidator
import java.util.Locale
import java.util.TimeZone

object AutoConnectPicker {

    /**
     * Pick a server for "best" reconnect.
     * - Prefer the last server if available (when [checkRememberSetting] is set, only if rememberServer is enabled).
     * - Otherwise, pick a reachable server from cached list.
     * - Optional protocol allowlist.
     */
    suspend fun pick(
        context: Context,
        protocols: Set<String>? = null,
        excludedIds: Set<Long> = emptySet(),
        checkRememberSetting: Boolean = false,
    ): Server? {
        val appContext = context.applicationContext

        // A failed preference read counts as rememberServer being off, so with
        // checkRememberSetting set the last server is skipped. Without checkRememberSetting it is
        // never skipped.
        val skipRemembered = checkRememberSetting && !runCatching {
            AppPreferences.get(appContext).settings.first().rememberServer
        }.getOrDefault(false)

        if (!skipRemembered) {
            val database = ServerDatabase.get(appContext)
            // A failed read becomes null, so the search falls through to the cached list.
            val pick = runCatching { database.lastServer().first() }
                .getOrNull()
            if (pick != null && pick.id !in excludedIds) {
                // Only the server's protocol is lowercased, so entries in protocols must already
                // be lowercase to match.
                val proto = pick.protocol.lowercase(Locale.ROOT)
                if ((protocols == null || proto in protocols) && isDialable(appContext, pick)) return pick
            }
        }

        // A cache failure or missing snapshot gives an empty list, so pick returns null below.
        val servers = runCatching { AppCache.get(appContext).loadServers()?.value }
            .getOrNull()
            ?.servers
            .orEmpty()

        val filtered = servers.filter { s ->
            s.id !in excludedIds &&
                (protocols == null || s.protocol.lowercase(Locale.ROOT) in protocols) &&
                isDialable(appContext, s)
        }
        if (filtered.isEmpty()) return null

        // Prefer server tags like "Free" and favorites (no ping tests).
        val poolByTags = filtered
            .filter { (it.tag ?: "").equals("free", ignoreCase = true) }
            .ifEmpty { filtered }
        val poolFavorites = poolByTags.filter { it.isFavorite }.ifEmpty { poolByTags }

        // Prefer same region as device timezone, then choose the server with the fastest last-known ping.
        val region = currentDeviceRegion()
        // When the time zone maps to no region, regional stays empty and candidates fall back to
        // the favorites pool.
        val regional = if (region != null) {
            poolFavorites.filter { s -> regionForCountryCode(s.countryCode) == region }
        } else {
            emptyList()
        }

        val candidates = regional.ifEmpty { poolFavorites }
        // minByOrNull keeps the first of equal scores. For example, pings 0, 120 and 80 score
        // MAX_VALUE, 120 and 80, so the 80 ms server is picked.
        return candidates.minByOrNull { s -> pingScore(s) } ?: candidates.firstOrNull() ?: poolByTags.firstOrNull()
    }

    private fun isDialable(context: Context, server: Server): Boolean {
        if (!server.isEnabled) return false
        // A v2ray server needs at least one valid config before the general validator is
        // consulted.
        if (server.protocol.equals("v2ray", ignoreCase = true)) {
            if (server.configs.none { it.isValid }) return false
        }
        // A null result from the validator means no problem was found, and only then is the server
        // dialable.
        return ServerValidator.validate(context, server) == null
    }

    /**
     * A ping of zero or below means no measurement, so such servers rank after every measured one.
     */
    private fun pingScore(server: Server): Int {
        return if (server.ping > 0) server.ping else Int.MAX_VALUE
    }

    /**
     * Maps the time zone ID prefix to a region, for example "Europe/Berlin" to "Europe".
     * "Atlantic/" counts as Europe and "Indian/" as Asia. IDs such as "UTC", or a failed lookup
     * giving "", return null.
     */
    fun currentDeviceRegion(): String? {
        val tzId = runCatching { TimeZone.getDefault().id }.getOrDefault("")
        return when {
            tzId.startsWith("Asia/") -> "Asia"
            tzId.startsWith("Europe/") -> "Europe"
            tzId.startsWith("Africa/") -> "Africa"
            tzId.startsWith("America/") -> "America"
            tzId.startsWith("Australia/") || tzId.startsWith("Pacific/") -> "Oceania"
            tzId.startsWith("Atlantic/") -> "Europe"
            tzId.startsWith("Indian/") -> "Asia"
            else -> null
        }
    }

    /**
     * Region strings must equal those from currentDeviceRegion, because pick compares them with
     * ==. Input " DE " is trimmed and lowercased to "de", which gives "Europe". Null, codes whose
     * length is not two, and unlisted codes give null.
     */
    fun regionForCountryCode(countryCode: String?): String? {
        val cc = (countryCode ?: "").trim().lowercase(Locale.ROOT)
        if (cc.length != 2) return null
        return when (cc) {
            // Asia
            "cn", "jp", "kr", "kp", "in", "pk", "bd", "lk", "mv", "np", "bt", "mm", "th", "vn", "kh", "la",
            "my", "sg", "id", "bn", "tl", "ph", "tw", "hk", "mo",
            "af", "ir", "iq", "sa", "ye", "ae", "qa", "bh", "kw", "om",
            "tr", "ge", "am", "az", "kz", "uz", "kg", "tj", "tm", "mn",
            "il", "jo", "lb", "ps", "sy", "cy",
                -> "Asia"
            // Europe
            "gb", "ie", "fr", "de", "it", "es", "pt", "nl", "be", "lu", "ch", "at",
            "se", "no", "fi", "dk", "is",
            "pl", "cz", "sk", "hu", "ro", "bg", "gr",
            "ua", "by", "md", "ru",
            "ee", "lv", "lt",
            "hr", "si", "rs", "ba", "mk", "me", "al", "xk",
            "mt", "ad", "mc", "sm", "va", "li",
                -> "Europe"
            // Africa
            "eg", "ma", "dz", "tn", "ly",
            "za", "na", "bw", "mz", "zw", "zm", "mw", "ls", "sz",
            "ng", "gh", "ci", "sn", "ml", "bf", "ne", "tg", "bj", "lr", "sl", "gn", "mr",
            "ke", "tz", "ug", "rw", "bi", "et", "so", "dj", "er", "sd", "ss",
            "cm", "cf", "td", "cd", "cg", "ga", "gq", "ao",
            "mg", "mu", "sc", "km", "cv", "gm", "gw", "st",
                -> "Africa"
            // North America
            "us", "ca", "mx",
                -> "America"
            // Central America / Caribbean
            "gt", "bz", "hn", "sv", "ni", "cr", "pa", "cu", "do", "ht", "jm", "bb", "tt", "dm", "lc", "gd", "kn", "ag",
            "bs", "vc",
                -> "America"
            // South America
            "br", "ar", "cl", "co", "pe", "ve", "ec", "bo", "py", "uy", "gy", "sr",
                -> "America"
            // Oceania
            "au", "nz", "fj", "pg", "sb", "vu", "ws", "to", "tv", "pw", "fm", "mh", "ki", "nr",
                -> "Oceania"
            else -> null
        }
    }
}
