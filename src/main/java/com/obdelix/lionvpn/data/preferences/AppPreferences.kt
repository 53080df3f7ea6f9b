/*
 * Persists the user's settings in one DataStore named "settings" and exposes them as a single Flow
 * of AppSettings, filling a default for every absent key and falling back to a default when a
 * stored enum name no longer parses. Callers get the shared instance through AppPreferences.get,
 * then change settings through suspend setters that each run one DataStore edit. The theme mode
 * and language are also copied into their own SharedPreferences files after that edit, so startup
 * code can read them without suspending, and the notification toggle is copied the same way.
 * resetAll wipes the DataStore and the theme and language copies.
 */
package com.obdelix.lionvpn.data.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate is top-level so the whole process shares one DataStore for the "settings" file,
 * since DataStore does not allow two active instances on the same file.
 */
private val Context.dataStore by preferencesDataStore("settings")

/**
 * Thin facade over DataStore<Preferences>.
 *
 * Every write is an atomic DataStore.edit; reads are a Flow. Theme and language
 * are also mirrored into SharedPreferences so they can be read synchronously.
 */
class AppPreferences private constructor(context: Context) {

    // store.data feeds the settings flow, which rebuilds a full AppSettings on every change. A key
    // that was never written takes its default there (for example, auto_connect reads false while
    // auto_connect_wifi reads true), so a setter only needs to write its own key.
    private val store: DataStore<Preferences> = context.dataStore
    // Only setShowNotification uses this, to open the notification copy file.
    private val app: Context = context.applicationContext

    // ── UI flow ──────────────────────────────────────────────────
    val settings: Flow<AppSettings> = store.data
        .map { p ->
            AppSettings(
                themeMode = p[KEY_THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrElse { ThemeMode.SYSTEM } } ?: ThemeMode.SYSTEM,
                accentColor = p[KEY_ACCENT]?.let { runCatching { AccentColor.valueOf(it) }.getOrElse { AccentColor.Teal } } ?: AccentColor.Teal,
                customAccentHex = p[KEY_CUSTOM_ACCENT_HEX].orEmpty(),
                appLanguage = p[KEY_LANGUAGE].orEmpty(),

                autoConnectOnLaunch = p[KEY_AUTO_CONNECT] ?: false,
                autoConnectOnWifi = p[KEY_AUTO_CONNECT_WIFI] ?: true,
                autoConnectOnMobileData = p[KEY_AUTO_CONNECT_MOBILE] ?: true,
                rememberServer = p[KEY_REMEMBER_SERVER] ?: true,
                autoConnectOnSelectServer = p[KEY_AUTO_CONNECT_ON_SELECT] ?: false,
                splitTunnelEnabled = p[KEY_SPLIT_ENABLED] ?: false,
                splitTunnelApps = p[KEY_SPLIT_APPS] ?: emptySet(),
                torrentApps = p[KEY_TORRENT_APPS] ?: emptySet(),
                blockedCountryCodes = p[KEY_BLOCKED_COUNTRIES] ?: emptySet(),
                serverPushedDns = p[KEY_SERVER_PUSHED_DNS].orEmpty(),
                serverPushedDnsForced = p[KEY_SERVER_PUSHED_DNS_FORCED] ?: false,
                dnsResolver = DnsResolver.entries.firstOrNull { it.storageValue == p[KEY_DNS] } ?: DnsResolver.AUTO,
                customDnsPrimary = p[KEY_DNS_PRIMARY].orEmpty(),
                customDnsSecondary = p[KEY_DNS_SECONDARY].orEmpty(),
                bypassLan = p[KEY_BYPASS_LAN] ?: true,
                killSwitchMode = p[KEY_KILL_SWITCH_MODE]?.let { runCatching { KillSwitchMode.valueOf(it) }.getOrElse { KillSwitchMode.Auto } } ?: KillSwitchMode.Auto,

                blockAds = p[KEY_BLOCK_ADS] ?: false,
                blockTrackers = p[KEY_BLOCK_TRACKERS] ?: true,
                blockMalware = p[KEY_BLOCK_MALWARE] ?: true,
                blockAdultContent = p[KEY_BLOCK_ADULT] ?: true,

                biometricLock = p[KEY_BIOMETRIC] ?: false,
                appLockTimeout = p[KEY_APP_LOCK_TIMEOUT]?.let { runCatching { AppLockTimeout.valueOf(it) }.getOrElse { AppLockTimeout.IMMEDIATE } } ?: AppLockTimeout.IMMEDIATE,
                showVpnNotification = p[KEY_NOTIF] ?: true,
                connectionDropAlerts = p[KEY_DROP_ALERTS] ?: true,
                hapticFeedback = p[KEY_HAPTIC] ?: true,

                serversTabOrder = parseServersTabOrder(p[KEY_SERVERS_TAB_ORDER]),
                onboardingCompleted = p[KEY_ONBOARDING_DONE] ?: false,
            )
        }

    // ── Sync mirrors for synchronous reads ───────────────────────
    private val themeMirror: SharedPreferences = context.getSharedPreferences("theme_mirror", Context.MODE_PRIVATE)
    // Written only by setAppLanguage and cleared by resetAll, just like themeMirror for the theme.
    private val languageMirror: SharedPreferences = context.getSharedPreferences("language_mirror", Context.MODE_PRIVATE)

    // Reads the SharedPreferences copy rather than DataStore, so it returns at once and may run
    // before the settings flow has emitted.
    fun readThemeModeSync(): ThemeMode {
        val raw = themeMirror.getString(MIRROR_THEME, null)
        // A missing entry and a name that ThemeMode.valueOf rejects both give SYSTEM, the same
        // defaults the settings flow uses.
        return if (raw == null) ThemeMode.SYSTEM
        else runCatching { ThemeMode.valueOf(raw) }.getOrElse { ThemeMode.SYSTEM }
    }

    fun readAppLanguageSync(): String {
        val raw = languageMirror.getString(MIRROR_LANGUAGE, null)
        // The stored code is kept only when it is not blank and its lower-cased part before the
        // first '-' is in the fixed set below. Anything else, including a missing entry, comes
        // back as an empty string.
        return raw?.takeIf {
            it.isNotBlank() && it.lowercase().substringBefore('-') in setOf(
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
            )
        }.orEmpty()
    }

    // ── UI setters ───────────────────────────────────────────────
    suspend fun setThemeMode(theme: ThemeMode) {
        // DataStore is written first. If that edit throws, the copy keeps its old value. apply()
        // updates the in-memory SharedPreferences at once and writes to disk in the background.
        store.edit { it[KEY_THEME] = theme.name }
        themeMirror.edit().putString(MIRROR_THEME, theme.name).apply()
    }
    suspend fun setOnboardingCompleted(completed: Boolean) { store.edit { it[KEY_ONBOARDING_DONE] = completed } }
    // Setters written as "= store.edit" return the Preferences snapshot after the edit, while the
    // block-bodied setters return Unit.
    suspend fun setAccentColor(accent: AccentColor) = store.edit { it[KEY_ACCENT] = accent.name }
    suspend fun setCustomAccentHex(hex: String) = store.edit { it[KEY_CUSTOM_ACCENT_HEX] = hex }
    suspend fun setAppLanguage(language: String) {
        store.edit { it[KEY_LANGUAGE] = language }
        // Saved unvalidated. readAppLanguageSync filters the value only when it reads it back.
        languageMirror.edit().putString(MIRROR_LANGUAGE, language).apply()
    }

    suspend fun setAutoConnect(enabled: Boolean) = store.edit { it[KEY_AUTO_CONNECT] = enabled }
    suspend fun setAutoConnectWifi(enabled: Boolean) = store.edit { it[KEY_AUTO_CONNECT_WIFI] = enabled }
    suspend fun setAutoConnectMobile(enabled: Boolean) = store.edit { it[KEY_AUTO_CONNECT_MOBILE] = enabled }
    suspend fun setRememberServer(enabled: Boolean) = store.edit { it[KEY_REMEMBER_SERVER] = enabled }
    suspend fun setAutoConnectOnSelectServer(enabled: Boolean) = store.edit { it[KEY_AUTO_CONNECT_ON_SELECT] = enabled }
    suspend fun setSplitTunnelEnabled(enabled: Boolean) = store.edit { it[KEY_SPLIT_ENABLED] = enabled }
    // Replaces the whole stored set. An empty set is stored as an empty set, not removed.
    suspend fun setSplitTunnelApps(apps: Set<String>) = store.edit { it[KEY_SPLIT_APPS] = apps }

    /** Stores the trimmed, non-empty entries of [csv] as the torrent app packages. */
    suspend fun setTorrentAppsFromCsv(csv: String) {
        // For example, " a, ,b,a" becomes {"a","b"}. An empty csv stores an empty set.
        store.edit { it[KEY_TORRENT_APPS] = csv.splitToSequence(',')
            .map { p -> p.trim() }.filter { p -> p.isNotEmpty() }.toSet() }
    }
    /** Stores the valid two-letter country codes from [csv], upper-cased. */
    suspend fun setBlockedCountryCodesFromCsv(csv: String) {
        // For example, "us, GB,usa,1x" becomes {"US","GB"}. "USA" is too long and "1X" holds a
        // digit.
        store.edit { it[KEY_BLOCKED_COUNTRIES] = csv.splitToSequence(',')
            .map { c -> c.trim().uppercase() }.filter { c -> c.isValidCountryCode() }.toSet() }
    }

    /**
     * Stores the resolver declared by the server config together with whether it
     * is forced. An empty or whitespace-only value clears both entries.
     */
    suspend fun setServerPushedDns(dns: String?, forced: Boolean = false) {
        // A null argument becomes an empty string, so it clears the entries just as blank input
        // does.
        val value = dns?.trim().orEmpty()
        store.edit { p ->
            if (value.isEmpty()) {
                // Removing both keys makes the settings flow read an empty string and false, so
                // the forced flag never stays behind without a resolver.
                p.remove(KEY_SERVER_PUSHED_DNS)
                p.remove(KEY_SERVER_PUSHED_DNS_FORCED)
            } else {
                p[KEY_SERVER_PUSHED_DNS] = value
                p[KEY_SERVER_PUSHED_DNS_FORCED] = forced
            }
        }
    }

    // Saved by storageValue, not by enum name. The flow matches the stored text against each
    // entry's storageValue and falls back to AUTO when none matches.
    suspend fun setDnsResolver(resolver: DnsResolver) = store.edit { it[KEY_DNS] = resolver.storageValue }
    // Only trimmed. An empty string is stored as is and reads back as empty.
    suspend fun setCustomDnsPrimary(dns: String)  = store.edit { it[KEY_DNS_PRIMARY] = dns.trim() }
    suspend fun setCustomDnsSecondary(dns: String) = store.edit { it[KEY_DNS_SECONDARY] = dns.trim() }
    suspend fun setBypassLan(enabled: Boolean) = store.edit { it[KEY_BYPASS_LAN] = enabled }
    // Saved by enum name, so renaming a KillSwitchMode constant makes older stored values read
    // back as Auto.
    suspend fun setKillSwitchMode(mode: KillSwitchMode) = store.edit { it[KEY_KILL_SWITCH_MODE] = mode.name }

    // On-device DNS ad/tracker/malware/adult blocking.
    suspend fun setBlockAds(enabled: Boolean) = store.edit { it[KEY_BLOCK_ADS] = enabled }
    // When absent, trackers, malware and adult blocking default to true, but ads default to false.
    suspend fun setBlockTrackers(enabled: Boolean) = store.edit { it[KEY_BLOCK_TRACKERS] = enabled }
    suspend fun setBlockMalware(enabled: Boolean) = store.edit { it[KEY_BLOCK_MALWARE] = enabled }
    suspend fun setBlockAdultContent(enabled: Boolean) = store.edit { it[KEY_BLOCK_ADULT] = enabled }

    suspend fun setBiometricLock(enabled: Boolean) = store.edit { it[KEY_BIOMETRIC] = enabled }
    // Saved by name. An unknown name reads back as IMMEDIATE.
    suspend fun setAppLockTimeout(timeout: AppLockTimeout) = store.edit { it[KEY_APP_LOCK_TIMEOUT] = timeout.name }
    /** Also mirrors the value into the "vpn_notification_mirror" SharedPreferences. */
    suspend fun setShowNotification(enabled: Boolean) {
        store.edit { it[KEY_NOTIF] = enabled }
        // Any failure writing the copy is swallowed, so the DataStore value already written still
        // stands. This file is separate from the two copies that resetAll clears.
        runCatching {
            app.getSharedPreferences("vpn_notification_mirror", Context.MODE_PRIVATE)
                .edit().putBoolean("show_vpn_notification", enabled).apply()
        }
    }
    suspend fun setConnectionDropAlerts(enabled: Boolean) = store.edit { it[KEY_DROP_ALERTS] = enabled }
    suspend fun setHapticFeedback(enabled: Boolean) = store.edit { it[KEY_HAPTIC] = enabled }

    /** Persists the user's Servers-screen tab order. */
    suspend fun setServersTabOrder(order: List<String>) {
        // For example, ["Favorites","All"] is stored as "Favorites,All". parseServersTabOrder
        // later splits on commas, drops names it does not know and appends missing defaults.
        store.edit { it[KEY_SERVERS_TAB_ORDER] = order.joinToString(",") }
    }

    /** Clears every persisted preference and both sync mirrors. */
    suspend fun resetAll() {
        // After this, every setting reads its default from the settings flow. Clearing the copies
        // makes readThemeModeSync return SYSTEM and readAppLanguageSync return an empty string.
        store.edit { it.clear() }
        themeMirror.edit().clear().apply()
        languageMirror.edit().clear().apply()
    }

    // Accepts only the ASCII letters A to Z, so it depends on the caller having already
    // upper-cased the input.
    private fun String.isValidCountryCode() =
        length == 2 && all { ch -> ch in 'A'..'Z' }

    // Parse the stored comma-separated servers-tab order. "Free" and empty tokens
    // map to "All", unknown tokens are dropped, duplicates collapse, and any
    // default tab not present is appended in default order.
    internal fun parseServersTabOrder(raw: String?): List<String> {
        val defaults = listOf("All", "Favorites")
        if (raw == null || raw.isBlank()) return defaults
        // Worked example: "Favorites, Free,Foo,All" becomes ["Favorites","All","Foo","All"] after
        // trimming and mapping, then ["Favorites","All","All"] after filtering, then
        // ["Favorites","All"]. Input "Favorites" alone yields ["Favorites","All"].
        val known = raw.split(',')
            .map { it.trim() }
            .map { if (it == "Free" || it == "") "All" else it }
            .filter { it in defaults }
            .distinct()
        return known + defaults.filter { it !in known }
    }

    companion object {
        /**
         * Keys inside the SharedPreferences copy files, separate from the DataStore key names
         * below.
         */
        private const val MIRROR_THEME = "mirror_theme_mode"
        private const val MIRROR_LANGUAGE = "mirror_language_code"

        /**
         * The volatile field plus a second null check inside synchronized means concurrent first
         * calls build only one instance. Later calls ignore their context argument.
         */
        @Volatile private var instance: AppPreferences? = null
        fun get(context: Context): AppPreferences =
            instance ?: synchronized(this) {
                // Keeping the application context stops the singleton from holding on to an
                // Activity.
                instance ?: AppPreferences(context.applicationContext).also { instance = it }
            }

        /**
         * These strings name the entries in the saved file. Renaming one, or changing its value
         * type, leaves the old data unreadable under the new key.
         */
        private val KEY_THEME = stringPreferencesKey("theme_mode")
        private val KEY_ACCENT = stringPreferencesKey("accent_color")
        private val KEY_CUSTOM_ACCENT_HEX = stringPreferencesKey("accent_custom_hex")
        private val KEY_LANGUAGE = stringPreferencesKey("app_language")

        private val KEY_AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        private val KEY_AUTO_CONNECT_WIFI = booleanPreferencesKey("auto_connect_wifi")
        private val KEY_AUTO_CONNECT_MOBILE = booleanPreferencesKey("auto_connect_mobile")
        private val KEY_REMEMBER_SERVER = booleanPreferencesKey("remember_server")
        private val KEY_AUTO_CONNECT_ON_SELECT = booleanPreferencesKey("auto_connect_on_select")
        private val KEY_SPLIT_ENABLED = booleanPreferencesKey("split_tunnel_enabled")
        private val KEY_SPLIT_APPS = stringSetPreferencesKey("split_tunnel_apps")
        private val KEY_TORRENT_APPS = stringSetPreferencesKey("torrent_apps")
        private val KEY_BLOCKED_COUNTRIES = stringSetPreferencesKey("blocked_country_codes")
        // Resolver declared by the active server config (see setServerPushedDns).
        private val KEY_SERVER_PUSHED_DNS = stringPreferencesKey("server_pushed_dns")
        // Whether that pushed DNS is forced.
        private val KEY_SERVER_PUSHED_DNS_FORCED = booleanPreferencesKey("server_pushed_dns_forced")
        private val KEY_DNS = stringPreferencesKey("dns_resolver")
        private val KEY_DNS_PRIMARY = stringPreferencesKey("dns_custom_primary")
        private val KEY_DNS_SECONDARY = stringPreferencesKey("dns_custom_secondary")
        private val KEY_BYPASS_LAN = booleanPreferencesKey("bypass_lan")
        private val KEY_KILL_SWITCH_MODE = stringPreferencesKey("kill_switch_mode")
        private val KEY_BLOCK_ADS = booleanPreferencesKey("block_ads")
        private val KEY_BLOCK_TRACKERS = booleanPreferencesKey("block_trackers")
        private val KEY_BLOCK_MALWARE = booleanPreferencesKey("block_malware")
        private val KEY_BLOCK_ADULT = booleanPreferencesKey("block_adult")
        private val KEY_BIOMETRIC = booleanPreferencesKey("biometric_lock")
        private val KEY_APP_LOCK_TIMEOUT = stringPreferencesKey("app_lock_timeout")
        /**
         * Its name matches the boolean key in the notification copy file, but the two live in
         * separate stores.
         */
        private val KEY_NOTIF = booleanPreferencesKey("show_vpn_notification")
        private val KEY_DROP_ALERTS = booleanPreferencesKey("connection_drop_alerts")
        private val KEY_HAPTIC = booleanPreferencesKey("haptic_feedback")

        /**
         * Holds a single comma-joined string, not a string set, so that the tab order is
         * preserved.
         */
        private val KEY_SERVERS_TAB_ORDER = stringPreferencesKey("servers_tab_order")

        /**
         * Defaults to false when absent, and resetAll sets it back to that default.
         */
        private val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_completed")
    }
}
