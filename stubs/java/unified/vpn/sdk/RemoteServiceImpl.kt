// Stand-in for the binder connection to the SDK's VPN service process (AFVpnService), which cannot run here: it only names the context.
package unified.vpn.sdk

import android.content.Context

class RemoteServiceImpl(val context: Context)
