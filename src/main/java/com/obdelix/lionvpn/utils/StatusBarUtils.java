package com.obdelix.lionvpn.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

/** Status bar of the edge-to-edge screens: transparent, light icons over the app's dark pages. */
public final class StatusBarUtils {
    private StatusBarUtils() {}

    public static void applyStatusBarStyle(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
    }
}
