/*
 * Pairs an installed app's fixed label, package name, icon and system flag with a single selection
 * flag that starts false.
 */
package com.obdelix.lionvpn.models;

import android.graphics.drawable.Drawable;

/** An installed app in the split-tunneling list, with its selection state. */
public class AppInfo {
    public final String appName, packageName;
    public final Drawable icon;
    public final boolean systemApp;
    /**
     * This is the only mutable field, and it is read and written both directly and through the
     * accessors below.
     */
    public boolean selected;

    public AppInfo(String appName, String packageName, Drawable icon, boolean isSystemApp) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
        this.systemApp = isSystemApp;
    }

    public String getAppName() { return appName; }
    public String getPackageName() { return packageName; }
    public Drawable getIcon() { return icon; }
    public boolean isSystemApp() { return systemApp; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
