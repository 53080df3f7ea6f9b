/*
 * Builds a JSON array report. Element 0 is an object of Build fields plus the Android ID, and
 * element 1 wraps the summary string from getSecurityInfo. Each collector creates its own Bridge,
 * which supplies the four native checks. Any JSON error collapses the result to "[]".
 */
package com.obdelix.lionvpn.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector {

    private final Context context;
    public final Bridge bridge;

    public DeviceInfoCollector(Context context) {
        this.context = context;
        this.bridge = new Bridge();
    }

    public String toJson() {
        try {
            JSONArray root = new JSONArray();

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("androidVersion", Build.VERSION.RELEASE);
            deviceInfo.put("sdkVersion", Build.VERSION.SDK_INT);
            // Joins two Build fields with a space, e.g. incremental "123" and display "ABC" give
            // "123 ABC".
            deviceInfo.put("buildNumber", Build.VERSION.INCREMENTAL + " " + Build.DISPLAY);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Settings.Secure.getString can return null; the placeholder keeps the key present.
            deviceInfo.put("deviceId", androidId != null ? androidId : "unknown");
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);
            deviceInfo.put("host", Build.HOST);
            deviceInfo.put("id", Build.ID);
            deviceInfo.put("type", Build.TYPE);
            deviceInfo.put("user", Build.USER);
            deviceInfo.put("bootloader", Build.BOOTLOADER);
            // Wrapping the ABI array keeps it a JSON array instead of the array's toString text.
            deviceInfo.put("supportedAbis", new JSONArray(Build.SUPPORTED_ABIS));

            root.put(deviceInfo);

            JSONObject securityInfo = new JSONObject();
            securityInfo.put("securityinfo", getSecurityInfo());

            root.put(securityInfo);

            return root.toString();

        } catch (JSONException e) {
            return "[]";
        }
    }
    /**
     * Root and device state always appear; debugger and hook appear only when detected. E.g. not
     * rooted, no debugger, hooked and secure gives "Rooted: No, Hooked: Detected, Device: Secure".
     */
    public final String getSecurityInfo() {
        StringBuilder result = new StringBuilder();

        try {
            boolean rooted = bridge.isDeviceRooted();
            result.append("Rooted: ").append(rooted ? "Yes" : "No");

            boolean debuggerAttached = bridge.isDebuggerAttached();
            if (debuggerAttached) {
                result.append(", Debugger: Detected");
            }

            boolean hooked = bridge.isHooked();
            if (hooked) {
                result.append(", Hooked: Detected");
            }

            boolean deviceSecure = bridge.isDeviceSecure();
            result.append(", Device: ").append(deviceSecure ? "Secure" : "Compromised");

            // The all-clear case replaces the detail text, so callers see one of three shapes:
            // this phrase, the detail list, or the failure text.
            if (!rooted && !debuggerAttached && !hooked && deviceSecure) {
                return "Device is secure";
            }

            return result.toString();

        } catch (Exception e) {
            return "Security check failed";
        }
    }
}
