/*
 * Suspending callback that passes the KillSwitchMode's name string, rather than the mode itself,
 * to editor.j under KEY_KILL_SWITCH_MODE.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.KillSwitchMode
import unnamed.up2

class KillSwitchModeWriter(private val value: KillSwitchMode) :
    suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        editor.j(AppPreferences.KEY_KILL_SWITCH_MODE, value.name)
    }
}
