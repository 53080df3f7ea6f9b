/*
 * Drives the launcher under Robolectric and checks where it routes. A fresh install goes through
 * the privacy policy, then the Dashboard's hand-over to the permission screen and VPN consent, and
 * ends at the Dashboard. A pending app-open ad holds the route until the ad ends. A resume
 * hand-off asks for VPN consent, broadcasts a resume and opens the Dashboard. Each test starts
 * from TestApp.fresh, and launch() reports which activity the launcher started next.
 */
package com.obdelix.lionvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.screens.PermissionActivity;
import com.obdelix.lionvpn.ui.AcceptPrivacyPolicy;
import com.obdelix.lionvpn.vpn.VpnActionReceiver;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/** J1/J2: the launcher routes the first run through onboarding and later runs to the Dashboard; J22: app-open ad close; J6: a cold resume hand-off. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainApplication app;
    private GlobalViewModel viewModel;

    @Before
    public void setUp() {
        // fresh() clears AndroidX's static view-model factory first; without it getViewModel would
        // build the GlobalViewModel against an earlier test's Application.
        app = TestApp.fresh();
        viewModel = app.getViewModel(GlobalViewModel.class);
    }

    /**
     * Builds and fully sets up a new MainActivity and returns the intent it started, or null when
     * it started none, as the ad test expects while the ad is loading.
     */
    private Intent launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughOnboardingThenDashboard() {
        Intent first = launch();
        assertEquals(AcceptPrivacyPolicy.class.getName(), first.getComponent().getClassName());
        AcceptPrivacyPolicy policy = Robolectric.buildActivity(AcceptPrivacyPolicy.class, first).setup().get();
        policy.findViewById(R.id.btn_accept).performClick();
        Intent toDashboard = shadowOf(policy).getNextStartedActivity();

        // Notifications are still off: the Dashboard hands over to the permission screen.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, toDashboard).setup().get();
        // Finishing, together with a started PermissionActivity, shows the Dashboard gave way
        // instead of staying on screen.
        assertTrue(dashboard.isFinishing());
        Intent toPermissions = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), toPermissions.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        PermissionActivity onboarding = Robolectric.buildActivity(PermissionActivity.class, toPermissions).setup().get();
        View cont = onboarding.findViewById(R.id.continueButton);
        // Continue stays hidden while VPN consent is pending (non-null prepare result), even with
        // notifications already granted.
        assertEquals(View.GONE, cont.getVisibility());
        onboarding.findViewById(R.id.grantVpnButton).performClick();
        Intent consent = shadowOf(onboarding).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null); // the user accepted the system's VPN consent
        // The prepare result is cleared before RESULT_OK is delivered, so the screen's recheck
        // finds consent given and reveals Continue.
        shadowOf(onboarding).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        assertEquals(Dashboard.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());

        // The next start skips onboarding.
        assertEquals(Dashboard.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void appOpenAdCloseContinuesTheRoute() {
        // After resetFirstLaunch the route ends at the Dashboard rather than the policy screen, so
        // only the loading flag holds the launcher back and launch() returns null.
        viewModel.resetFirstLaunch();
        viewModel.setAppOpenAdLoading(true);
        assertNull("waits for the ad", launch());

        // A second launcher gets an empty started-activity queue, so the Dashboard start asserted
        // below can only come from the ad flow ending.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.initAdManager();
        app.showAppOpenAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // load, show and close, or give up
        // The loading flag must be false whether the ad showed and closed or failed, since either
        // path continues the route.
        assertEquals(Boolean.FALSE, viewModel.appOpenAdLoading.getValue());
        assertEquals(Dashboard.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pausedSessionHandedToTheLauncherAsksConsentThenResumes() {
        viewModel.resetFirstLaunch();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        Intent handOff = new Intent(app, MainActivity.class)
                .putExtra(VpnActionReceiver.EXTRA_RESUME_SERVER_ID, 101L).putExtra(VpnActionReceiver.EXTRA_RESUME_PROTOCOL, "V2RAY");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, handOff).setup().get();
        // With consent pending, the launcher asks for it before resuming anything.
        Intent consent = shadowOf(launcher).getNextStartedActivityForResult().intent;

        ShadowVpnService.setPrepareResult(null); // the user accepts
        shadowOf(launcher).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        // The newest broadcast is read. It must be the resume action, with the server id moved
        // from EXTRA_RESUME_SERVER_ID on the hand-off to EXTRA_SERVER_ID. The -1 default would
        // fail the 101 check if the extra were absent.
        Intent resume = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(VpnActionReceiver.ACTION_RESUME, resume.getAction());
        assertEquals(101L, resume.getLongExtra(VpnActionReceiver.EXTRA_SERVER_ID, -1L));
        assertEquals(Dashboard.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
