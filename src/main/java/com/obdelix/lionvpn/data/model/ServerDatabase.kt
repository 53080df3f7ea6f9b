package com.obdelix.lionvpn.data.model

import android.content.Context
import com.obdelix.lionvpn.data.VpnStateMirror
import com.obdelix.lionvpn.data.cache.AppCache
import com.obdelix.lionvpn.utils.Storage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Server lookups for AutoConnectPicker: the last server is the one the state mirror
// recorded for the current/last tunnel, looked up in the cached list.
class ServerDatabase private constructor(private val context: Context) {
    fun lastServer(): Flow<VpnServer?> = flow {
        val id = VpnStateMirror.read(context).serverId
        emit(AppCache.get(context).loadServers()?.value?.servers?.firstOrNull { id > 0 && it.id == id })
    }

    companion object {
        fun get(context: Context) = ServerDatabase(context.applicationContext)
    }
}

/** Returns why [server] can't be dialled now (null = OK): a premium server needs the premium state the program stores. */
object ServerValidator {
    fun validate(context: Context, server: VpnServer): Any? =
        if (server.tier.equals("premium", true) && !Storage(context).getBoolean("is_premium_user", false)) "premium" else null
}
