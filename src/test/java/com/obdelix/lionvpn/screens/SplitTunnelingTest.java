/*
 * Checks split tunneling from one fake installed app through to the stored list. The package is
 * registered with Robolectric's package manager and given a launcher component. Then the
 * SplitTunneling activity is built, and the test waits for its adapter before clicking the single
 * row. The click must add the package to the view model's split-tunnel list and make the row's
 * blocked_status view visible.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Split tunneling: tapping an installed app stores its package in GlobalViewModel's split-tunnel list. */
@RunWith(RobolectricTestRunner.class)
public class SplitTunnelingTest {
    @Test
    public void tappedAppReachesSplitTunnelList() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "Example Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        LauncherAliases.addLauncher(RuntimeEnvironment.getApplication(), new ComponentName(browser.packageName, browser.packageName + ".Main"));

        SplitTunneling screen = Robolectric.buildActivity(SplitTunneling.class).setup().get();
        // The adapter may not be set yet when setup() returns, so the test polls for it before
        // counting rows.
        TestApp.await(() -> screen.adapter != null);
        // The package installed above is the only app this screen lists, which is why the count is
        // exactly 1.
        assertEquals(1, screen.adapter.getCount());
        View row = screen.adapter.getView(0, null, new FrameLayout(screen));
        row.findViewById(R.id.itemRoot).performClick();

        assertTrue(screen.viewModel.getSplitTunnelingApps().contains("org.example.browser"));
        // A fresh row is inflated after the click, so its visible blocked_status comes from the
        // stored list rather than from state left on the clicked view.
        assertEquals(View.VISIBLE, screen.adapter.getView(0, null, new FrameLayout(screen)).findViewById(R.id.blocked_status).getVisibility());
    }
}
