/*
 * Suspending callback that passes the secondary DNS string, trimmed the same way as the primary,
 * to editor.j under KEY_DNS_SECONDARY.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.up2

class SecondaryDnsWriter(private val value: String) :
    suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        editor.j(AppPreferences.KEY_DNS_SECONDARY, value.trim())
    }
}
