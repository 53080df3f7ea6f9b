/*
 * Tells the remote service source to bind DaemonsService and turns the returned binder into an
 * IDaemonsService proxy through the stub.
 */
package unified.vpn.sdk

import android.app.Service
import android.os.IBinder

class DaemonMapper :
                RemoteServiceSource.RemoteServiceMapper<IDaemonsService> {

    override fun getService(): Class<out Service> {
        return DaemonsService::class.java
    }

    override fun map(binder: IBinder): IDaemonsService {
        return IDaemonsService.Stub.asInterface(binder)
    }
}
