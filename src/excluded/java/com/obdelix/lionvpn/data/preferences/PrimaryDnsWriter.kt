/*
 * Suspending callback that passes the primary DNS string, trimmed, to editor.j under
 * KEY_DNS_PRIMARY.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.up2

class PrimaryDnsWriter(private val value: String) :
    suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        // trim() strips only leading and trailing whitespace, so an all-blank input arrives as an
        // empty string.
        editor.j(AppPreferences.KEY_DNS_PRIMARY, value.trim())
    }
}
