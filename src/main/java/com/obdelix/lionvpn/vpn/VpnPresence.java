/*
 * Classifies the device's VPN state for a given Context. detect first looks for a running service
 * of this app whose class name matches a hint. Only when none is found does it ask
 * ConnectivityManager whether any network carries the VPN transport, so this app's own tunnel
 * reports OUR_VPN_RUNNING even though it would also count as a VPN transport. Both probes return
 * false when their system service is missing or anything throws, so a failed probe leads toward
 * NO_VPN.
 */
package com.obdelix.lionvpn.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VpnPresence {
    public static final VpnPresence INSTANCE = new VpnPresence();

    private static final List<String> OUR_VPN_SERVICE_HINTS;

    private VpnPresence() {
    }

    static {
        // The second hint uses the '$' form that getClassName gives for a nested class; e.g. a
        // service class a.b.V2RayVpnService matches the first hint by suffix.
        OUR_VPN_SERVICE_HINTS = CollectionsKt.listOf(new String[]{"V2RayVpnService", "GoBackend$VpnService"});
    }

    public static State detect(Context context) {
        return isOurVpnRunning(context) ? State.OUR_VPN_RUNNING : isAnyVpnTransportActive(context) ? State.OTHER_VPN_RUNNING : State.NO_VPN;
    }

    private static boolean isAnyVpnTransportActive(Context context) {
        Object result;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            Object systemService = context.getSystemService("connectivity");
            ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            boolean found = false;
            if (cm == null) return false;

            Network[] networks = cm.getAllNetworks();
            int length = networks.length;
            int i = 0;
            // Scans networks in order and stops at the first one with the VPN transport; networks
            // whose capabilities are null are skipped.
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
            result = found;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (result instanceof Result.Failure) result = Boolean.FALSE;
        return ((Boolean) result).booleanValue();
    }

    private static boolean isOurVpnRunning(Context context) {
        Object result;
        try {
            // "activity" is the value of Context.ACTIVITY_SERVICE.
            Object systemService = context.getSystemService("activity");
            ActivityManager am = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
            boolean found = false;
            if (am == null) return false;

            String ourPkg = context.getPackageName();
            // Integer.MAX_VALUE asks for as many running services as the system will report.
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
            if (list == null) return false;

            loop0: for (ActivityManager.RunningServiceInfo info : list) {
                // Only services from this app's own package are checked against the hints.
                if (Intrinsics.areEqual(info.service.getPackageName(), ourPkg)) {
                    for (String hint : OUR_VPN_SERVICE_HINTS) {
                        String className = info.service.getClassName();
                        // A hint matches when the class name ends with "." + hint, or
                        // when the class name equals the hint exactly.
                        if (StringsKt.endsWith(className, "." + hint, false) || Intrinsics.areEqual(info.service.getClassName(), hint)) {
                            found = true;
                            // The labelled break leaves both loops at the first match.
                            break loop0;
                        }
                    }
                }
            }

            result = found;
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        if (result instanceof Result.Failure) result = Boolean.FALSE;
        return ((Boolean) result).booleanValue();
    }

    public enum State {
        OUR_VPN_RUNNING,
        OTHER_VPN_RUNNING,
        NO_VPN;

        private static final EnumEntries<State> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<State> getEntries() {
            return $ENTRIES;
        }
    }
}
