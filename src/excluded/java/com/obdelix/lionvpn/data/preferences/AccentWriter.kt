/*
 * Writes the captured accent's name under KEY_ACCENT as a coroutine body. create binds a
 * preferences object to a fresh copy, invoke casts its arguments and runs that copy, and
 * invokeSuspend makes the single write.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.Accent
import unnamed.dc1
import unnamed.he0
import unnamed.hr4
import unnamed.j45
import unnamed.up2
import unnamed.wz1
import unnamed.zq3
import unnamed.zx3

class AccentWriter(@JvmField val accent: Accent, completion: he0?) : hr4(2, completion), dc1 {
    @JvmField
    var label: Int = 0

    @JvmField
    var receiver: Any? = null

    /**
     * Builds a new writer with the same accent and the given completion, and keeps the preferences
     * object as receiver for invokeSuspend to read.
     */
    override fun create(value: Any?, completion: he0): he0 {
        val copy = AccentWriter(accent, completion)
        copy.receiver = value
        return copy
    }

    fun invokeWith(preferences: up2, completion: he0): Any? =
        (create(preferences, completion) as AccentWriter).invokeSuspend(j45.a)

    override fun invoke(preferences: Any?, completion: Any?): Any? = invokeWith(preferences as up2, completion as he0)

    override fun invokeSuspend(result: Any?): Any? {
        val editor = this.receiver as up2
        wz1.f()
        // The body only runs from its initial state
        if (label == 0) {
            zq3.b(result)
            // The name string is written, not the accent object itself.
            editor.j(AppPreferences.KEY_ACCENT, accent.name)
            return j45.a
        }
        zx3.a("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
