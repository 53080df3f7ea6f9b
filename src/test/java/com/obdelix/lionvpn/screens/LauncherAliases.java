package com.obdelix.lionvpn.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

/** Launcher activities for Robolectric's PackageManager: the seven MainActivity* aliases (the manifest gets them with MainActivity), other apps. */
final class LauncherAliases {
    static final String[] NAMES = {"Default", "Calculator", "AppLock", "Calendar", "Clock", "Documents", "Note"};

    static void install(Context context) {
        // As the manifest will declare them: only the Default alias enabled.
        for (String name : NAMES)
            addLauncher(context, new ComponentName(context.getPackageName(), "com.obdelix.lionvpn.MainActivity" + name)).enabled = name.equals("Default");
    }

    static ActivityInfo addLauncher(Context context, ComponentName component) {
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
        return info;
    }
}
