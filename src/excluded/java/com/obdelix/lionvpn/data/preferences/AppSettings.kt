package com.obdelix.lionvpn.data.preferences

import unnamed.f52
import unnamed.g2
import unnamed.hu4
import unnamed.v20
import unnamed.v44
import unnamed.ws0
import unnamed.ye

/**
 * Every property has a default, so AppSettings() yields the first-run state; it is off for every
 * toggle except bypassLan, showVpnNotification, connectionDropAlerts and hapticFeedback. All
 * fields are val, so a change is made with the generated copy(), and equality compares every
 * field.
 */
data class AppSettings(
    val themeMode: hu4 = hu4.SYSTEM,
    val accentColor: g2 = g2.CRIMSON,
    val customAccentHex: String = "",
    val appLanguage: String = "en",
    val autoConnectOnLaunch: Boolean = false,
    val autoConnectOnWifi: Boolean = false,
    val autoConnectOnMobileData: Boolean = false,
    val rememberServer: Boolean = false,
    val autoConnectOnSelectServer: Boolean = false,
    val splitTunnelEnabled: Boolean = false,
    val splitTunnelApps: Set<String> = v44.f(),
    val torrentApps: Set<String> = v44.f(),
    val blockedCountryCodes: Set<String> = v44.f(),
    val serverPushedDns: String = "",
    val serverPushedDnsForced: Boolean = false,
    val dnsResolver: ws0 = ws0.AUTO,
    val customDnsPrimary: String = "",
    val customDnsSecondary: String = "",
    val bypassLan: Boolean = true,
    val killSwitchMode: f52 = f52.OFF,
    val blockAds: Boolean = false,
    val blockTrackers: Boolean = false,
    val blockMalware: Boolean = false,
    val blockAdultContent: Boolean = false,
    val biometricLock: Boolean = false,
    val appLockTimeout: ye = ye.IMMEDIATE,
    val showVpnNotification: Boolean = true,
    val connectionDropAlerts: Boolean = true,
    val hapticFeedback: Boolean = true,
    val serversTabOrder: List<String> = v20.q(arrayOf("All", "Favorites")),
    val onboardingCompleted: Boolean = false
)
