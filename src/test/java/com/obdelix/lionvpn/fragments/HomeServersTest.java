/*
 * Exercises the Dashboard's Home and Servers tabs and LocationActivity against the stub server,
 * clicking views by their visible text. setUp gives each test a fresh Application with
 * notifications granted and resets provider and Hydra state. It then loads the dashboard config,
 * so server lists, ads and Hydra settings come from the stub before the Dashboard is built. The
 * tests pick servers, hit the upgrade dialog, connect and disconnect Hydra and V2Ray from the
 * switch, and run into the daily data cap. Waits go through TestApp.await, which spins the main
 * looper while background work finishes.
 */
package com.obdelix.lionvpn.fragments;

import static com.obdelix.lionvpn.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.data.preferences.AppPreferences;
import com.obdelix.lionvpn.data.preferences.AppSettings;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.screens.LocationActivity;
import com.obdelix.lionvpn.utils.HydraVpnManager;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.vpn.V2RayVpnService;
import com.obdelix.lionvpn.vpn.V2RayVpnServiceTest;
import com.obdelix.lionvpn.views.CupertinoSwitch;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

/** Dashboard's Home and Servers tabs against the stub server: select, premium gate, Hydra and V2Ray connect from the switch, daily cap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = V2RayVpnServiceTest.ShadowVpnBuilder.class)
public class HomeServersTest {
    /**
     * The rule starts a stub server per test and points lionvpn.base.url at it; stub.server is
     * also used to check the stored Hydra URL.
     */
    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    private GlobalViewModel vm;
    private Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        MainApplication app = TestApp.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // granted during onboarding
        TestApp.providers();
        // Clearing the static HydraVpnManager instance keeps an earlier test's manager from
        // carrying over into this one.
        HydraVpnManager.instance = null;
        vm = app.getViewModel(GlobalViewModel.class);
        // An earlier run stored the dashboard config (ad ids, both server lists, Hydra settings pointing at the stub server).
        TestApp.loadDashboard(vm);
        // The stored Hydra base URL must equal this test's stub URL, showing the load wrote the
        // config before the Dashboard reads it.
        assertEquals(stub.server.url(), MMKV.defaultMMKV().decodeString("hydra_base_url", ""));
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
    }


    /** Lays the screen out and clicks the nearest clickable ancestor of the first view showing text. */
    private void click(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out at 1080x4000 before searching makes lists create their rows and
        // gives isShown real bounds; a RecyclerView adds its children only during layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling afterwards runs posted work, such as fragment switches and dialogs, before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Matches exact text, only on shown views, depth-first in child order, so the first
        // visible match wins and hidden copies are skipped.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    private Server server(String id) {
        // get() throws if the id is absent from the loaded list, failing the test at once.
        return vm.getServerList().stream().filter(s -> s.getId().equals(id)).findFirst().get();
    }

    @Test
    public void serverPickedInServersShowsOnHomeAndPremiumOneAsksToUpgrade() {
        dashboard.selectTab(1);
        View root = dashboard.getWindow().getDecorView();
        // A country is clicked before its city, since the city row is shown only after that.
        click(root, "United States");
        click(root, "New York");
        // New York is gated for a free user: instead of being selected, it opens the upgrade
        // dialog.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertNotNull(upgrade.findViewById(R.id.btnUpgrade));
        upgrade.dismiss();

        click(root, "Netherlands");
        click(root, "Amsterdam");
        // Picking a free city selects server 101 and returns the holder to Home, whose labels show
        // country and city.
        assertEquals("101", vm.observeSelectedServer().getValue().getId());
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof Home);
        assertEquals("Netherlands", text(R.id.tv_location_name));
        assertEquals("Amsterdam", text(R.id.tv_location_details));
    }

    @Test
    public void locationActivityPicksAServerAndCloses() {
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class).setup().get();
        View root = picker.getWindow().getDecorView();
        click(root, "Netherlands");
        click(root, "Amsterdam");
        assertEquals("101", vm.observeSelectedServer().getValue().getId());
        // The picker finishes itself once a server is chosen.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void hydraListRefreshedInServersThenSwitchConnectsWithTimer() {
        dashboard.selectTab(1);
        View root = dashboard.getWindow().getDecorView();
        // After OpenVPN is chosen, the refresh fetches the Hydra list; the new server must appear
        // in the list and its JSON in the cache.
        click(root, "OpenVPN");
        dashboard.findViewById(R.id.btnRefreshAlways).performClick();
        await(() -> vm.getServerList().stream().anyMatch(s -> s.getId().equals("hydra_fr-paris")));
        assertTrue(MMKV.defaultMMKV().decodeString("cache_hydra_servers_json", "").contains("fr-paris"));
        click(root, "France");
        click(root, "Paris");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The allowance is sampled before connecting so the end-of-session charge can be compared.
        double allowance = vm.getRemainingBandwidth();
        CupertinoSwitch vpnSwitch = dashboard.findViewById(R.id.my_switch);
        vpnSwitch.performClick();
        // The timer must read exactly 00:00:02. Each await pass advances the looper clock 200 ms,
        // so the timer ticks in simulated time and passes through that value.
        await(() -> Boolean.TRUE.equals(vm.getVpnConnectedLive().getValue()) && text(R.id.tv_connection_duration).equals("00:00:02"));
        assertEquals("Protected", text(R.id.tvProtectionStatus));
        assertEquals("OpenVPN", text(R.id.tv_protocol_type));
        assertTrue(dashboard.findViewById(R.id.time_block).isShown());
        // Some upload must be seen first, so the unchanged allowance proves live traffic is not
        // charged.
        await(() -> vm.uploadedBytes.getValue() > 0);
        assertEquals(allowance, vm.getRemainingBandwidth(), 0); // live traffic is shown; the session is counted once, at its end

        vpnSwitch.performClick();
        // Disconnect counts as done only when both the Hydra manager and the view model report it;
        // the extra second lets the status text and the charge land.
        await(() -> !HydraVpnManager.getInstance().isConnected() && Boolean.FALSE.equals(vm.getVpnConnectedLive().getValue()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Not protected", text(R.id.tvProtectionStatus));
        // The allowance drops only now, once the session has ended.
        assertTrue(vm.getRemainingBandwidth() < allowance);
    }

    @Test
    public void v2rayFromTheSwitchLeavesSplitTunnelAppsOutAndTheSwitchStopsIt() throws Exception {
        vm.setSplitTunnelingEnabled(true);
        vm.addSplitTunnelingApp("org.example.browser");
        vm.setSelectedServer(server("101"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CupertinoSwitch vpnSwitch = dashboard.findViewById(R.id.my_switch);
        vpnSwitch.performClick();
        Intent start = shadowOf(dashboard.getApplication()).getNextStartedService();
        assertEquals(101L, start.getLongExtra("extra_server_id", -1));
        // No allowed-apps list is put on the start intent, while the stored settings, read from
        // the first value of the settings flow, keep split tunnelling on with the browser app.
        assertEquals(null, start.getStringArrayListExtra(V2RayVpnService.EXTRA_ALLOWED_APPS));
        AppSettings settings = (AppSettings) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> FlowKt.first(AppPreferences.Companion.get(dashboard).getSettings(), c));
        assertTrue(settings.getSplitTunnelEnabled() && settings.getSplitTunnelApps().contains("org.example.browser"));

        // Robolectric records startService without running it, so the service is driven by hand
        // with the captured intent; start id 1 here, 2 for the stop.
        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, start).create().startCommand(0, 1);
        await(() -> "Protected".equals(text(R.id.tvProtectionStatus)));
        vpnSwitch.performClick();
        Intent stop = shadowOf(dashboard.getApplication()).getNextStartedService();
        assertEquals(V2RayVpnService.ACTION_STOP, stop.getAction());
        // The stop intent goes to the same service controller, so the running service handles
        // ACTION_STOP.
        service.withIntent(stop).startCommand(0, 2);
        await(() -> "Not protected".equals(text(R.id.tvProtectionStatus)));
    }

    @Test
    public void exhaustedDailyBandwidthShowsCapDialogAndRewardedAdAddsData() {
        // The daily reset runs first so it cannot overwrite the zero set next.
        vm.resetDailyBandwidthIfNeeded();
        vm.setRemainingBandwidth("0");
        vm.setSelectedServer(server("hydra_fr"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((CupertinoSwitch) dashboard.findViewById(R.id.my_switch)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog cap = ShadowDialog.getLatestDialog();
        assertEquals("Daily limit reached", ((TextView) cap.findViewById(R.id.tv_title)).getText().toString());
        // With zero data the press is refused: the cap dialog shows, the switch stays off and the
        // VPN is not active.
        assertFalse(((CupertinoSwitch) dashboard.findViewById(R.id.my_switch)).isChecked());
        assertFalse(vm.isVpnActive());

        View watch = cap.findViewById(R.id.btn_watch_ads);
        assertEquals("Watch an ad for 256 MB", ((TextView) ((ViewGroup) watch).getChildAt(0)).getText().toString());
        watch.performClick();
        // The rewarded ad adds 256 MB to a zero balance, so the remaining allowance becomes
        // exactly 256.
        await(() -> vm.getRemainingBandwidth() == 256);
    }
}
