/*
 * Tells the binding layer to bind AFVpnService and turns the returned binder into an
 * IVpnControlService through its AIDL stub.
 */
package unified.vpn.sdk

import android.app.Service
import android.os.IBinder

internal class RemoteServiceImplMapper : RemoteServiceSource.RemoteServiceMapper<IVpnControlService> {
    override fun getService(): Class<out Service> {
        return AFVpnService::class.java
    }

    override fun map(binder: IBinder): IVpnControlService {
        return IVpnControlService.Stub.asInterface(binder)
    }
}
