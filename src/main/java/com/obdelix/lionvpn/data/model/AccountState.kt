package com.obdelix.lionvpn.data.model

import android.content.Context
import com.obdelix.lionvpn.utils.Storage
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// The device's identity and account state for the VPN handlers (AutoConnectManager, WireGuardBulkPrefetcher), over
// the program's store: the device id GlobalViewModel keeps and its premium flag.
class DeviceIdentity private constructor(private val context: Context) {
    fun getDeviceId(): String? = Storage(context).getString("device_id", "").ifBlank { null }

    companion object {
        fun get(context: Context) = DeviceIdentity(context.applicationContext)
    }
}

object AccountState {
    /** The program has no sign-in: a device with an id is the signed-in session. */
    class Session(private val deviceId: String) {
        fun isLoggedIn(): Boolean = deviceId.isNotBlank()
    }

    fun sessionFlow(): Flow<Session?> = flowOf(Session(MMKV.defaultMMKV().decodeString("device_id", "") ?: ""))

    fun isPremium(): Boolean = MMKV.defaultMMKV().decodeBool("is_premium_user", false)
}

/** A server's own app rules: with per-app mode on, only its listed packages use the tunnel. */
object ServerAppRules {
    fun allowedApps(server: VpnServer): Set<String> =
        if (!server.perAppEnabled) emptySet()
        else server.perAppPackages.orEmpty().split(',', '\n', ' ', '\t').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    /** The first listed package that is not installed (the server is then refused), or null. */
    fun missingLockedPackage(context: Context, server: VpnServer): String? = allowedApps(server).firstOrNull { pkg ->
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isFailure
    }
}
