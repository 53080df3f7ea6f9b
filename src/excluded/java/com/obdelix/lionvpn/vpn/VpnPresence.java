package com.obdelix.lionvpn.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;

import unnamed.cz0;
import unnamed.dz0;
import unnamed.ul4;
import unnamed.uz1;
import unnamed.v20;
import unnamed.xq3;
import unnamed.zq3;

public final class VpnPresence {
    public static final VpnPresence INSTANCE = new VpnPresence();

    public static final int $stable;

    /**
     * Compared against class names of running services in this package. Nested classes appear with
     * '$', as in GoBackend$VpnService.
     */
    private static final List<String> OUR_VPN_SERVICE_HINTS;

    private VpnPresence() {
    }

    static {
        $stable = 8;
        OUR_VPN_SERVICE_HINTS = v20.q(new String[]{"V2RayVpnService", "GoBackend$VpnService"});
    }

    /**
     * Our own service is checked first. While our tunnel is up, a VPN transport is also active,
     * yet the result is still OUR_VPN_RUNNING.
     */
    public final State detect(Context context) {
        context.getClass();
        return isOurVpnRunning(context) ? State.OUR_VPN_RUNNING : isAnyVpnTransportActive(context) ? State.OTHER_VPN_RUNNING : State.NO_VPN;
    }

    /**
     * A missing ConnectivityManager or any exception yields false. Networks with null capabilities
     * are skipped, and the scan stops at the first one with the VPN transport.
     */
    private final boolean isAnyVpnTransportActive(Context context) {
        Object result;
        try {
            Object systemService = context.getSystemService("connectivity");
            ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            boolean found = false;
            if (cm == null) return false;

            Network[] networks = cm.getAllNetworks();
            networks.getClass();
            int length = networks.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    Network network = networks[i];
                    i++;
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    // Transport 4 is TRANSPORT_VPN
                    if (networkCapabilities != null && networkCapabilities.hasTransport(4)) {
                        found = true;
                    } else continue;
                }
                break;
            }
            result = xq3.b(found);
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        if (xq3.g(result)) result = Boolean.FALSE;
        return ((Boolean) result).booleanValue();
    }

    /**
     * Returns false when ActivityManager is unavailable, the list is null, or anything throws.
     */
    private final boolean isOurVpnRunning(Context context) {
        Object result;
        try {
            Object systemService = context.getSystemService("activity");
            ActivityManager am = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            boolean found = false;
            if (am == null) return false;

            String ourPkg = context.getPackageName();
            // Integer.MAX_VALUE asks for every entry. From Android 8 this list holds only the
            // caller's own services, which is enough because only our package is matched.
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
            if (list == null) return false;

            loop0: for (ActivityManager.RunningServiceInfo info : list) {
                if (uz1.b(info.service.getPackageName(), ourPkg)) {
                    for (String hint : OUR_VPN_SERVICE_HINTS) {
                        String className = info.service.getClassName();
                        className.getClass();
                        // A hint matches when ul4.y holds for the class name and "." + hint, or
                        // when the class name equals the hint exactly.
                        if (ul4.y(className, "." + hint, false, 2, null) || uz1.b(info.service.getClassName(), hint)) {
                            found = true;
                            break loop0;
                        }
                    }
                }
            }

            result = xq3.b(found);
        } catch (Throwable t) {
            result = xq3.b(zq3.a(t));
        }
        if (xq3.g(result)) result = Boolean.FALSE;
        return ((Boolean) result).booleanValue();
    }

    public enum State {
        OUR_VPN_RUNNING,
        OTHER_VPN_RUNNING,
        NO_VPN;

        private static final cz0 $ENTRIES = dz0.a(values());

        public static cz0 getEntries() {
            return $ENTRIES;
        }
    }
}
