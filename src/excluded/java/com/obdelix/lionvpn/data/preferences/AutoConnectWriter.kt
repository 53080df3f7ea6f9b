/*
 * Records the general auto-connect flag under KEY_AUTO_CONNECT, using a copy made by create that
 * holds the flag and the preferences object. invokeSuspend returns j45.a once the write is done.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.dc1
import unnamed.he0
import unnamed.hr4
import unnamed.j45
import unnamed.sq
import unnamed.up2
import unnamed.wz1
import unnamed.zq3
import unnamed.zx3

class AutoConnectWriter(@JvmField val enabled: Boolean, completion: he0?) : hr4(2, completion), dc1 {
    @JvmField
    var label: Int = 0

    @JvmField
    var receiver: Any? = null

    /**
     * The copy keeps the same flag, so one writer can be bound to several preferences objects in
     * turn.
     */
    override fun create(value: Any?, completion: he0): he0 {
        val copy = AutoConnectWriter(enabled, completion)
        copy.receiver = value
        return copy
    }

    fun invokeWith(preferences: up2, completion: he0): Any? =
        (create(preferences, completion) as AutoConnectWriter).invokeSuspend(j45.a)

    /**
     * Both arguments arrive untyped and are cast before invokeWith runs.
     */
    override fun invoke(preferences: Any?, completion: Any?): Any? = invokeWith(preferences as up2, completion as he0)

    override fun invokeSuspend(result: Any?): Any? {
        val editor = this.receiver as up2
        wz1.f()
        // The body only runs from its initial state
        if (label == 0) {
            zq3.b(result)
            editor.j(AppPreferences.KEY_AUTO_CONNECT, sq.a(enabled))
            return j45.a
        }
        zx3.a("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
