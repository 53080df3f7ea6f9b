package com.obdelix.lionvpn.data.preferences

// The settings' enum types (AppSettings, AppPreferences, DnsResolution, V2RayVpnService). Auto is the kill switch read when none is stored.
enum class ThemeMode { SYSTEM, LIGHT, DARK }

enum class AccentColor { CRIMSON, Teal }

enum class AppLockTimeout { IMMEDIATE }

enum class KillSwitchMode { OFF, STANDARD, LOCKDOWN, Auto }

enum class DnsResolver(val primary: String? = null, val secondary: String? = null) {
    AUTO, CUSTOM;

    val storageValue: String get() = name
}
