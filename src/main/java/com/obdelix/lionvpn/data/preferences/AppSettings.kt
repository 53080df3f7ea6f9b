/*
 * Holds the app's user settings as one immutable value in which every field has a default, so
 * calling AppSettings() with no arguments yields the starting configuration. A change is expressed
 * by building a new instance, for example with copy, rather than by mutating this one.
 */
package com.obdelix.lionvpn.data.preferences

/**
 * Most toggles default to false, but bypassLan, showVpnNotification, connectionDropAlerts and
 * hapticFeedback default to true. As a data class, equality compares every field: the Set fields
 * match regardless of element order, while serversTabOrder matches only in the same order.
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val accentColor: AccentColor = AccentColor.CRIMSON,
    val customAccentHex: String = "",
    val appLanguage: String = "en",
    val autoConnectOnLaunch: Boolean = false,
    val autoConnectOnWifi: Boolean = false,
    val autoConnectOnMobileData: Boolean = false,
    val rememberServer: Boolean = false,
    val autoConnectOnSelectServer: Boolean = false,
    val splitTunnelEnabled: Boolean = false,
    val splitTunnelApps: Set<String> = emptySet(),
    val torrentApps: Set<String> = emptySet(),
    val blockedCountryCodes: Set<String> = emptySet(),
    val serverPushedDns: String = "",
    val serverPushedDnsForced: Boolean = false,
    val dnsResolver: DnsResolver = DnsResolver.AUTO,
    val customDnsPrimary: String = "",
    val customDnsSecondary: String = "",
    val bypassLan: Boolean = true,
    val killSwitchMode: KillSwitchMode = KillSwitchMode.OFF,
    val blockAds: Boolean = false,
    val blockTrackers: Boolean = false,
    val blockMalware: Boolean = false,
    val blockAdultContent: Boolean = false,
    val biometricLock: Boolean = false,
    val appLockTimeout: AppLockTimeout = AppLockTimeout.IMMEDIATE,
    val showVpnNotification: Boolean = true,
    val connectionDropAlerts: Boolean = true,
    val hapticFeedback: Boolean = true,
    val serversTabOrder: List<String> = listOf("All", "Favorites"),
    val onboardingCompleted: Boolean = false
)
