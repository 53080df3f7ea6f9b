/*
 * Picks the DNS server addresses for the tunnel from the user's resolver preset, custom addresses,
 * content-filter flags, the device's country and any addresses pushed by the server.
 * snapshotCountryCode produces a value for the countryCode parameter of pickDnsServers, and
 * parseServerPushedDns turns the server's comma-separated text into a list for its serverPushed
 * parameter. pickDnsServers applies a fixed order of precedence and returns a non-empty list on
 * every path. Only snapshotCountryCode reads the system and storage; the other two functions work
 * on their arguments and the constant tables.
 */
package com.obdelix.lionvpn.vpn

import android.content.Context
import android.telephony.TelephonyManager
import com.obdelix.lionvpn.data.preferences.DnsResolver
import com.obdelix.lionvpn.utils.Storage

/**
 * Holds only read-only tables, so every call sees the same lookup data.
 */
object DnsResolution {
    // Per-country resolvers used when the preset is AUTO.
    private val RESTRICTED_COUNTRY_DNS: Map<String, List<String>> = mapOf(
        "cn" to listOf("223.5.5.5", "119.29.29.29"),
        "ru" to listOf("77.88.8.8", "77.88.8.1"),
        "ir" to listOf("178.22.122.100", "185.51.200.2"),
        "by" to listOf("77.88.8.8", "77.88.8.1"),
        "tm" to listOf("8.8.8.8", "9.9.9.9"),
        "uz" to listOf("9.9.9.9", "77.88.8.8"),
        "tj" to listOf("9.9.9.9", "77.88.8.8"),
        "mm" to listOf("9.9.9.9", "8.8.8.8"),
        "sy" to listOf("9.9.9.9", "149.112.112.112"),
        "cu" to listOf("8.8.8.8", "1.1.1.1"),
        "af" to listOf("9.9.9.9", "8.8.8.8"),
        "tr" to listOf("9.9.9.9", "149.112.112.112"),
        "pk" to listOf("9.9.9.9", "149.112.112.112"),
        "eg" to listOf("9.9.9.9", "149.112.112.112"),
        "iq" to listOf("9.9.9.9", "149.112.112.112"),
        "sd" to listOf("9.9.9.9", "1.1.1.1"),
        "et" to listOf("9.9.9.9", "1.1.1.1"),
        "er" to listOf("9.9.9.9", "8.8.8.8"),
        "kz" to listOf("9.9.9.9", "1.1.1.1"),
        "ye" to listOf("9.9.9.9", "1.1.1.1"),
        "bd" to listOf("1.1.1.1", "1.0.0.1"),
        "in" to listOf("1.1.1.1", "1.0.0.1"),
        "np" to listOf("1.1.1.1", "1.0.0.1"),
        "lk" to listOf("1.1.1.1", "1.0.0.1"),
        "id" to listOf("1.1.1.1", "1.0.0.1"),
        "th" to listOf("1.1.1.1", "1.0.0.1"),
        "vn" to listOf("1.1.1.1", "1.0.0.1"),
        "my" to listOf("1.1.1.1", "1.0.0.1"),
        "ph" to listOf("1.1.1.1", "1.0.0.1"),
        "sg" to listOf("1.1.1.1", "1.0.0.1"),
        "kh" to listOf("1.1.1.1", "1.0.0.1"),
        "la" to listOf("1.1.1.1", "1.0.0.1"),
        "jp" to listOf("1.1.1.1", "1.0.0.1"),
        "kr" to listOf("1.1.1.1", "1.0.0.1"),
        "tw" to listOf("1.1.1.1", "1.0.0.1"),
        "hk" to listOf("1.1.1.1", "1.0.0.1"),
        "mo" to listOf("1.1.1.1", "1.0.0.1"),
        "mn" to listOf("1.1.1.1", "1.0.0.1"),
        "sa" to listOf("8.8.8.8", "8.8.4.4"),
        "ae" to listOf("8.8.8.8", "8.8.4.4"),
        "jo" to listOf("1.1.1.1", "1.0.0.1"),
        "bh" to listOf("1.1.1.1", "1.0.0.1"),
        "om" to listOf("1.1.1.1", "1.0.0.1"),
        "qa" to listOf("1.1.1.1", "1.0.0.1"),
        "kw" to listOf("1.1.1.1", "1.0.0.1"),
        "lb" to listOf("1.1.1.1", "1.0.0.1"),
        "ps" to listOf("1.1.1.1", "1.0.0.1"),
        "il" to listOf("1.1.1.1", "1.0.0.1"),
        "dz" to listOf("1.1.1.1", "1.0.0.1"),
        "tn" to listOf("1.1.1.1", "1.0.0.1"),
        "ma" to listOf("1.1.1.1", "1.0.0.1"),
        "ly" to listOf("1.1.1.1", "1.0.0.1"),
        "kg" to listOf("1.1.1.1", "1.0.0.1"),
        "az" to listOf("1.1.1.1", "1.0.0.1"),
        "ge" to listOf("1.1.1.1", "1.0.0.1"),
        "am" to listOf("1.1.1.1", "1.0.0.1"),
        "ng" to listOf("1.1.1.1", "1.0.0.1"),
        "tz" to listOf("1.1.1.1", "1.0.0.1"),
        "zw" to listOf("1.1.1.1", "1.0.0.1"),
        "ug" to listOf("1.1.1.1", "1.0.0.1"),
        "ke" to listOf("1.1.1.1", "1.0.0.1"),
        "gh" to listOf("1.1.1.1", "1.0.0.1"),
        "za" to listOf("1.1.1.1", "1.0.0.1"),
        "ci" to listOf("1.1.1.1", "1.0.0.1"),
        "sn" to listOf("1.1.1.1", "1.0.0.1"),
        "ve" to listOf("1.1.1.1", "1.0.0.1"),
        "br" to listOf("1.1.1.1", "1.0.0.1"),
        "ar" to listOf("1.1.1.1", "1.0.0.1"),
        "mx" to listOf("1.1.1.1", "1.0.0.1"),
        "co" to listOf("1.1.1.1", "1.0.0.1"),
        "cl" to listOf("1.1.1.1", "1.0.0.1"),
        "pe" to listOf("1.1.1.1", "1.0.0.1"),
        "us" to listOf("1.1.1.1", "1.0.0.1"),
        "ca" to listOf("1.1.1.1", "1.0.0.1"),
        "gb" to listOf("1.1.1.1", "1.0.0.1"),
        "de" to listOf("1.1.1.1", "1.0.0.1"),
        "fr" to listOf("1.1.1.1", "1.0.0.1"),
        "it" to listOf("1.1.1.1", "1.0.0.1"),
        "es" to listOf("1.1.1.1", "1.0.0.1"),
        "nl" to listOf("1.1.1.1", "1.0.0.1"),
        "pl" to listOf("1.1.1.1", "1.0.0.1"),
        "se" to listOf("1.1.1.1", "1.0.0.1"),
        "no" to listOf("1.1.1.1", "1.0.0.1"),
        "fi" to listOf("1.1.1.1", "1.0.0.1"),
        "dk" to listOf("1.1.1.1", "1.0.0.1"),
        "ua" to listOf("1.1.1.1", "1.0.0.1"),
        "ro" to listOf("1.1.1.1", "1.0.0.1"),
        "gr" to listOf("1.1.1.1", "1.0.0.1"),
        "pt" to listOf("1.1.1.1", "1.0.0.1"),
        "au" to listOf("1.1.1.1", "1.0.0.1"),
        "nz" to listOf("1.1.1.1", "1.0.0.1")
    )

    /**
     * Last-resort pair. It is returned for AUTO when no country entry or pushed address applies,
     * for CUSTOM with both fields blank, and for a preset whose own addresses are null or blank.
     */
    private val AUTO_GLOBAL_DEFAULT: List<String> = listOf("1.1.1.1", "1.0.0.1")

    /**
     * Tries the network country, then the SIM country, then the country of the last IP lookup; every result
     * is lowercased, and a blank or missing one gives null.
     */
    fun snapshotCountryCode(context: Context? = null): String? {
        if (context != null) {
            // Each telephony call is wrapped in runCatching, so a thrown exception becomes null
            // and the lookup moves on to the next source instead of failing.
            val telephony = runCatching { context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
            if (telephony != null) {
                val fromNetwork = runCatching { telephony.networkCountryIso }.getOrNull()
                if (!fromNetwork.isNullOrBlank()) return fromNetwork.lowercase()
                val fromSim = runCatching { telephony.simCountryIso }.getOrNull()
                if (!fromSim.isNullOrBlank()) return fromSim.lowercase()
            }
        }
        // The country of the last IP lookup, as the program stores it (GlobalViewModel.setUserCountryCode).
        val geoValue = context?.let { runCatching { Storage(it).getString("user_country_code", "") }.getOrNull() }
        // With a null context geoValue is null and the function returns null. The stored default
        // of an empty string is also turned into null by the isNotBlank check.
        return geoValue?.lowercase()?.takeIf { it.isNotBlank() }
    }

    fun parseServerPushedDns(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()
        return text.split(',')
            .map { it.trim().removeSurrounding("[", "]").trim() }
            .filter { it.isNotEmpty() }
    }

    fun pickDnsServers(
        mode: DnsResolver,
        customPrimary: String,
        customSecondary: String,
        blockAdult: Boolean,
        blockMalware: Boolean,
        blockAds: Boolean,
        countryCode: String?,
        serverPushed: List<String>? = null,
        serverLocked: Boolean = false
    ): List<String> {
        // customIsBlank is true for AUTO and for CUSTOM with both fields blank, and false for
        // every other preset. A server lock can therefore override only those two cases.
        val customIsBlank = when (mode) {
            DnsResolver.CUSTOM -> customPrimary.isBlank() && customSecondary.isBlank()
            DnsResolver.AUTO -> true
            else -> false
        }

        if (serverLocked && customIsBlank) {
            val pushed = serverPushed
                ?.filter { it.isNotBlank() }
                .orEmpty()
            if (pushed.isNotEmpty()) {
                return pushed
            }
        }

        if (mode == DnsResolver.AUTO) {
            val fromCountry = countryCode
                ?.lowercase()
                ?.let { RESTRICTED_COUNTRY_DNS[it] }
                ?.filter { it.isNotBlank() }
            if (!fromCountry.isNullOrEmpty()) {
                return fromCountry
            }
        }

        return when {
            blockAdult -> listOf("1.1.1.3", "1.0.0.3")
            blockMalware -> listOf("1.1.1.2", "1.0.0.2")
            blockAds -> listOf("94.140.14.14", "94.140.15.15")
            else -> when (mode) {
                // For AUTO the order here is the country table, then non-blank pushed servers,
                // then AUTO_GLOBAL_DEFAULT.
                DnsResolver.AUTO -> {
                    val fromCountry = countryCode
                        ?.lowercase()
                        ?.let { RESTRICTED_COUNTRY_DNS[it] }
                        ?.filter { it.isNotBlank() }
                    if (!fromCountry.isNullOrEmpty()) {
                        return fromCountry
                    }

                    // This branch is reached only when no filter flag is set, and it uses pushed
                    // servers even when serverLocked is false.
                    val pushed = serverPushed
                        ?.filter { it.isNotBlank() }
                        .orEmpty()
                    if (pushed.isNotEmpty()) {
                        return pushed
                    }

                    AUTO_GLOBAL_DEFAULT
                }
                DnsResolver.CUSTOM -> {
                    val custom = mutableListOf<String>()
                    customPrimary.trim().takeIf { it.isNotBlank() }?.let(custom::add)
                    customSecondary.trim().takeIf { it.isNotBlank() }?.let(custom::add)
                    if (custom.isEmpty()) {
                        AUTO_GLOBAL_DEFAULT
                    } else {
                        custom
                    }
                }
                else -> {
                    // Other presets read their nullable primary and secondary properties, and a
                    // null or blank one is dropped. If both are dropped, the preset yields
                    // AUTO_GLOBAL_DEFAULT.
                    val primary = mode.primary?.takeIf { it.isNotBlank() }
                    val secondary = mode.secondary?.takeIf { it.isNotBlank() }
                    listOfNotNull(primary, secondary).ifEmpty { AUTO_GLOBAL_DEFAULT }
                }
            }
        }
    }
}
