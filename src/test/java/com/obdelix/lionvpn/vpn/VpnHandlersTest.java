/*
 * Drives the app's notification actions, network-triggered auto-connect and push-token path
 * against a freshly started MainApplication and the TestApp.Stub server. setUp records a user
 * connect, grants VPN consent and stores a device id. It then waits until the app has cached a
 * server list holding two distinct protocols before pre-warming the backend, and tearDown empties
 * that process-wide cache. The tests act through system surfaces: they fire PendingIntents found
 * on posted notifications, call registered network callbacks directly, and read queued start
 * intents from the shadow application, since Robolectric records startService calls without
 * running the service.
 */
package com.obdelix.lionvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.data.AppConfig;
import com.obdelix.lionvpn.data.ServerConfig;
import com.obdelix.lionvpn.data.cache.AppCache;
import com.obdelix.lionvpn.data.model.VpnServer;
import com.obdelix.lionvpn.data.preferences.AppPreferences;
import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.push.PushTokenService;
import com.obdelix.lionvpn.utils.Storage;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** J6 notification actions, J7 auto-connect on a network change, J8 WireGuard from a stub peer, J23 push token → dashboard request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = V2RayVpnServiceTest.ShadowVpnBuilder.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // MainApplication starts after the stub server, as the app starts with its backend up
public class VpnHandlersTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        // The wifi test checks isUserDisconnected() after its Disconnect action, so each test
        // begins from a recorded user connect.
        UserDisconnectTracker.INSTANCE.markUserConnect();
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null); // the user has given the VPN consent
        new Storage(app).putString("device_id", "device-1");
        // MainApplication's start caches the stub's server list (both protocols) for the handlers.
        TestApp.await(() -> AppCache.Companion.get(app).loadServers() != null && AppCache.Companion.get(app).loadServers().getValue().getServers().stream()
                .map(VpnServer::getProtocol).distinct().count() == 2);
        // The backend is pre-warmed only after both protocols are cached, so the warm-up sees the
        // whole server list.
        PreWarmBackendKt.preWarmBackend(app);
    }

    @After
    public void tearDown() {
        AppCache.Companion.get(app).clearAll(); // the cache is a process singleton: each test's start fills it again
    }


    private Notification notification(int id) {
        // Reads a posted notification by id from the shadow NotificationManager; null means
        // nothing is posted under that id, which the tests use to show a notification was removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Finds an action button by the action of the intent saved in its PendingIntent, which the
     * shadow exposes. It fails the test when no button matches, so calling it without send() still
     * asserts that the button exists.
     */
    private static PendingIntent action(Notification n, String action) {
        for (Notification.Action a : n.actions)
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) return a.actionIntent;
        throw new AssertionError("no action " + action);
    }

    /**
     * Sets the auto-connect-on-Wi-Fi preference through its suspend setter, blocking until the
     * call returns. It then reports a Wi-Fi network to every callback the app registered, because
     * the shadow ConnectivityManager does not call them by itself.
     */
    private void autoConnect(boolean wifi) throws InterruptedException {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> AppPreferences.Companion.get(app).setAutoConnectWifi(wifi, c));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
            cb.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps);
    }

    @Test
    public void pauseStopsV2RayAndResumeReconnectsTheSameServer() throws Exception {
        ServerConfig amsterdam = (ServerConfig) V2RayConfigParser.INSTANCE.parseShareLink(
                "vless://2c9a5b1e-7d5f-4f3a-9b7e-0d7c1e6a4b21@127.0.0.1:10443?encryption=none&security=none&type=tcp#Amsterdam");
        ServiceManager.INSTANCE.initCoreEnv(app);
        // startVpnService only queues a start intent. The next line takes that intent and runs
        // create and startCommand by hand, so the test controls each service step. Server id 101
        // and the country are checked again on the resume intent later.
        ServiceManager.INSTANCE.startVpnService(app, amsterdam, new AppConfig(), Set.of(), false, "Netherlands", "nl", "Amsterdam", "vless", 101L, true, "nl", null);
        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Notification id 1 is the V2Ray one, and the wait ends once its title reads connected.
        TestApp.await(() -> notification(1) != null && "V2Ray — Connected".equals(notification(1).extras.getString(Notification.EXTRA_TITLE)));

        action(notification(1), VpnActionReceiver.ACTION_PAUSE_V2RAY).send();
        // Idling the main looper lets the receiver handle the pause broadcast and queue the stop
        // intent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.obdelix.lionvpn.STOP_VPN", stop.getAction());
        // The stop intent goes to the same service instance with a new start id, as the system
        // would deliver it.
        service.withIntent(stop).startCommand(0, 2);
        TestApp.await(() -> shadowOf(service.get()).isStoppedBySelf());

        // After the stop, the paused state is shown under notification id 2, whose Resume action
        // restarts the VPN.
        action(notification(2), VpnActionReceiver.ACTION_RESUME).send();
        Intent[] restart = new Intent[1];
        // Polls until a started-service intent appears; restart[0] keeps the first one found, so
        // later polls do not consume another.
        TestApp.await(() -> restart[0] != null || (restart[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(V2RayVpnService.ACTION_START, restart[0].getAction());
        assertEquals(101L, restart[0].getLongExtra("extra_server_id", -1));
        assertEquals("Netherlands", restart[0].getStringExtra("extra_country"));
        // Resuming removes the paused notification.
        assertNull(notification(2));
    }

    @Test
    public void wifiAutoConnectBringsUpWireGuardFromAStubPeerAndItsNotificationDisconnects() throws Exception {
        // No server is named here, so the id 201 asserted below is the auto-connect handler's own
        // choice.
        autoConnect(true);
        // Notification id 3 belongs to the WireGuard tunnel.
        TestApp.await(() -> WireGuardManager.INSTANCE.getState().getValue() == Tunnel.State.UP && notification(3) != null);
        assertEquals(Long.valueOf(201), WireGuardManager.INSTANCE.getActiveServerId());

        action(notification(3), VpnActionReceiver.ACTION_PAUSE_WG); // the tunnel's notification offers Pause and Disconnect
        action(notification(3), VpnActionReceiver.ACTION_DISCONNECT_WG).send();
        TestApp.await(() -> WireGuardManager.INSTANCE.getState().getValue() == Tunnel.State.DOWN);
        assertNull(WireGuardManager.INSTANCE.getActiveServerId());
        assertNull(notification(3));
        // Disconnecting from the notification counts as a user disconnect.
        assertTrue(UserDisconnectTracker.INSTANCE.isUserDisconnected());
    }

    @Test
    public void networkChangeWithAutoConnectOffConnectsNothing() throws Exception {
        autoConnect(false);
        // Nothing can be awaited here, so the test sleeps and then drains the main looper, so that
        // any connect the callback started would have shown by now.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotEquals(Tunnel.State.UP, WireGuardManager.INSTANCE.getState().getValue());
    }

    @Test
    public void newPushTokenGoesWithTheNextDashboardRequest() throws Exception {
        GlobalViewModel vm = app.getViewModel(GlobalViewModel.class);
        // onNewToken is called directly on a created service, and idling lets its posted work
        // finish before the dashboard request goes out.
        Robolectric.buildService(PushTokenService.class).create().get().onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        new DashboardApiHelper(app).requestDashboard(vm);
        // The server records tokens by device id, so the token is looked up under the id the view
        // model reports.
        assertEquals("fcm-token-1", stub.server.fcmTokens.get(vm.observeDeviceId().getValue()));
    }
}
