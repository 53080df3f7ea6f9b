/*
 * Saves the servers tab order under KEY_SERVERS_TAB_ORDER. The captured list is turned into a
 * single value by e30.z0 before the write, following the same create, invoke and invokeSuspend
 * chain as the other writers.
 */
package com.obdelix.lionvpn.data.preferences

import unnamed.dc1
import unnamed.e30
import unnamed.he0
import unnamed.hr4
import unnamed.j45
import unnamed.up2
import unnamed.wz1
import unnamed.zq3
import unnamed.zx3

class ServersTabOrderWriter(@JvmField val order: List<*>, completion: he0?) : hr4(2, completion), dc1 {
    @JvmField
    var label: Int = 0

    @JvmField
    var receiver: Any? = null

    override fun create(value: Any?, completion: he0): he0 {
        // The copy shares the same list reference; it does not get a new list.
        val copy = ServersTabOrderWriter(order, completion)
        copy.receiver = value
        return copy
    }

    fun invokeWith(preferences: up2, completion: he0): Any? =
        (create(preferences, completion) as ServersTabOrderWriter).invokeSuspend(j45.a)

    override fun invoke(preferences: Any?, completion: Any?): Any? = invokeWith(preferences as up2, completion as he0)

    override fun invokeSuspend(result: Any?): Any? {
        val editor = this.receiver as up2
        wz1.f()
        // The body only runs from its initial state
        if (label == 0) {
            zq3.b(result)
            // The list goes to e30.z0 with "," and fixed further arguments, and that result, not
            // the list, is stored.
            editor.j(AppPreferences.KEY_SERVERS_TAB_ORDER, e30.z0(order, ",", null, null, 0, null, null, 62, null))
            return j45.a
        }
        zx3.a("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
