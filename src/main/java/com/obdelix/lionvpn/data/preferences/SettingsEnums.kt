package com.obdelix.lionvpn.data.preferences

// The settings' enum types, written from AppSettings, AppPreferences, DnsResolution and V2RayVpnService (members used there).
enum class ThemeMode { SYSTEM, LIGHT, DARK }

enum class AccentColor { CRIMSON }

enum class AppLockTimeout { IMMEDIATE }

enum class KillSwitchMode { OFF, STANDARD, LOCKDOWN }

enum class DnsResolver(val primary: String? = null, val secondary: String? = null) {
    AUTO, CUSTOM;

    val storageValue: String get() = name
}
