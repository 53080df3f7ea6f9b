// TEMPORARY stand-in for the project's MainApplication (src/excluded/.../MainApplication.java waits for MainActivity, LanguageHelper and HydraVpnManager); delete this file when the real one joins the build.
package com.obdelix.lionvpn;

import android.app.Application;

import com.obdelix.lionvpn.utils.AdManager;

public class MainApplication extends Application {
    public AdManager adManager;

    public AdManager getAdManager() { return adManager; }
}
