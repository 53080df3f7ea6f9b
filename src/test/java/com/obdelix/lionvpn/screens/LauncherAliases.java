package com.obdelix.lionvpn.screens;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Registers the seven MainActivity* launcher aliases with Robolectric's PackageManager (the manifest gets them with MainActivity). */
final class LauncherAliases {
    static final String[] NAMES = {"Default", "Calculator", "AppLock", "Calendar", "Clock", "Documents", "Note"};

    static void install(Context context) throws Exception {
        for (String name : NAMES) {
            ComponentName alias = new ComponentName(context.getPackageName(), "com.obdelix.lionvpn.MainActivity" + name);
            // As the manifest will declare them: only the Default alias enabled.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(alias).enabled = name.equals("Default");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(alias, launcher);
        }
    }
}
