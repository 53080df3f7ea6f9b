/*
 * Saves or clears the torrent app set under KEY_TORRENT_APPS. create binds the preferences object
 * to a copy, and invokeSuspend then picks between a call to i with only the key and a call to j
 * with the set, based on whether the set has any entries.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.dc1
import unnamed.he0
import unnamed.hr4
import unnamed.j45
import unnamed.up2
import unnamed.wz1
import unnamed.zq3
import unnamed.zx3

class TorrentAppsWriter(@JvmField val torrentApps: Set<String>, completion: he0?) : hr4(2, completion), dc1 {
    @JvmField
    var label: Int = 0

    @JvmField
    var receiver: Any? = null

    /**
     * The copy holds the same set reference, so both branches look at the set as it stands when
     * invokeSuspend runs.
     */
    override fun create(value: Any?, completion: he0): he0 {
        val copy = TorrentAppsWriter(torrentApps, completion)
        copy.receiver = value
        return copy
    }

    fun invokeWith(preferences: up2, completion: he0): Any? =
        (create(preferences, completion) as TorrentAppsWriter).invokeSuspend(j45.a)

    override fun invoke(preferences: Any?, completion: Any?): Any? = invokeWith(preferences as up2, completion as he0)

    override fun invokeSuspend(result: Any?): Any? {
        val editor = this.receiver as up2
        wz1.f()
        // The body only runs from its initial state
        if (label == 0) {
            zq3.b(result)
            // An empty selection removes the key instead of storing an empty set
            if (torrentApps.isEmpty()) {
                editor.i(AppPreferences.KEY_TORRENT_APPS)
            } else {
                // For example, a set holding one package name is not empty, so it takes this
                // branch and goes to j unchanged.
                editor.j(AppPreferences.KEY_TORRENT_APPS, torrentApps)
            }
            return j45.a
        }
        zx3.a("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
