/*
 * Suspending callback that passes the DnsMode's name string, not the object itself, to editor.j
 * under KEY_DNS.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.DnsMode
import unnamed.up2

class DnsModeWriter(private val value: DnsMode) : suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        editor.j(AppPreferences.KEY_DNS, value.name)
    }
}
