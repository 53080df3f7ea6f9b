/*
 * Starts the app through TestApp.firstRun with stub.server primed for this device, then checks
 * three results of the start. A newer version yields an update dialog whose button opens the store
 * page. A ban blocks drawer navigation and shows the ban reason. Returning from the background
 * shows one more app-open ad. setUp resets the app, reads the device id that the server's maps are
 * keyed by, and prepares providers.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J2/J3/J22 on the start's route: the dashboard answer's update and ban, and the app-open ad on returning to the app. */
@RunWith(RobolectricTestRunner.class)
public class DashboardStartTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    private MainApplication app;
    /**
     * Key for stub.server.newVersions and bans, so the server's answer applies to this device.
     */
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        deviceId = app.getViewModel(GlobalViewModel.class).observeDeviceId().getValue();
        TestApp.providers();
    }


    /**
     * Returns the first shown dialog that contains viewId, or null. The tests use it both to wait
     * for a dialog and to read from it.
     */
    private static Dialog shown(int viewId) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(viewId) != null).findFirst().orElse(null);
    }

    @Test
    public void newerVersionInTheAnswerOffersTheStorePage() {
        stub.server.newVersions.put(deviceId, 86);
        Activity dashboard = TestApp.firstRun().get();
        TestApp.await(() -> shown(R.id.update) != null);
        assertEquals("Update available", ((TextView) shown(R.id.update).findViewById(R.id.titleDebugger)).getText().toString());
        shown(R.id.update).findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.obdelix.lionvpn", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannedUserGetsTheBanPopupInsteadOfADrawerEntry() {
        stub.server.bans.put(deviceId, "Abuse reported");
        Activity dashboard = TestApp.firstRun().get();
        TestApp.await(() -> Boolean.TRUE.equals(app.getViewModel(GlobalViewModel.class).userBanned.getValue()));
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_terms, 0);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Abuse reported", ((TextView) shown(R.id.dialogue_message).findViewById(R.id.dialogue_message)).getText().toString());
    }

    @Test
    public void returnFromTheBackgroundShowsAnAppOpenAd() {
        ActivityController<? extends Activity> dashboard = TestApp.firstRun();
        TestApp.await(() -> app.getAdManager() != null);
        // Five seconds of main-looper time are idled away first, so Home's own ad is already
        // counted before the baseline is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // Home's own app-open ad at its start
        dashboard.pause().stop(); // the user leaves the app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The baseline is taken after leaving the app; coming back must raise appOpenShowCount by
        // exactly one.
        int shown = app.getAdManager().appOpenShowCount;
        dashboard.start().resume(); // and comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown + 1, app.getAdManager().appOpenShowCount);
    }
}
