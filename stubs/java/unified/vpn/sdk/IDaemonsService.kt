// Stand-in for the AIDL-generated binder interface of the SDK's daemons service: only its in-process (same-process bind) part.
package unified.vpn.sdk

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IDaemonsService : IInterface {
    fun sendMessage(id: Int, params: Bundle, callback: DaemonCallback)

    abstract class Stub : Binder(), IDaemonsService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "unified.vpn.sdk.IDaemonsService"

            @JvmStatic
            fun asInterface(binder: IBinder): IDaemonsService =
                binder.queryLocalInterface(DESCRIPTOR) as? IDaemonsService ?: throw IllegalStateException("Daemons service runs in another process")
        }
    }
}
