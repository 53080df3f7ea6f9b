/*
 * Suspending callback that passes the onboarding-done Boolean unchanged to editor.j under
 * KEY_ONBOARDING_DONE.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.up2

class OnboardingDoneWriter(private val value: Boolean) :
    suspend (up2) -> Unit {
    override suspend fun invoke(editor: up2) {
        editor.j(AppPreferences.KEY_ONBOARDING_DONE, value)
    }
}
