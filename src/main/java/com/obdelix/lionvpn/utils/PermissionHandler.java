/*
 * Wraps the checks for VPN consent and the notification grant. The VPN request goes through the
 * system consent screen, and its result returns to the calling activity under
 * REQUEST_VPN_PERMISSION.
 */
package com.obdelix.lionvpn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** The VPN and notification grants the onboarding and the Dashboard check. */
public final class PermissionHandler {
    /** Request code of the VPN consent screen; PermissionActivity.onActivityResult matches it. */
    public static final int REQUEST_VPN_PERMISSION = 2;

    private PermissionHandler() {}

    public static boolean hasVpnPermission(Context context) {
        // prepare returns null once the user has accepted this app as the VPN, so null means the
        // permission is granted.
        return VpnService.prepare(context) == null;
    }

    public static void requestVpnPermission(Activity activity) {
        Intent intent = VpnService.prepare(activity);
        // When consent is already given, nothing is started and no activity result arrives.
        if (intent != null) activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION);
    }

    public static boolean hasNotificationPermission(Context context) {
        // Below Android 13 notifications need no runtime grant, so the check is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
