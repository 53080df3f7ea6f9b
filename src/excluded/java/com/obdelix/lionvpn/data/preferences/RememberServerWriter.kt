/*
 * Suspending callback that passes the remember-server Boolean unchanged to editor.j under
 * KEY_REMEMBER_SERVER.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.up2

class RememberServerWriter(private val value: Boolean) :
    suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        editor.j(AppPreferences.KEY_REMEMBER_SERVER, value)
    }
}
