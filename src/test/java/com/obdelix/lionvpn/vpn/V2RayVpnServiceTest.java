package com.obdelix.lionvpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.data.VpnStateMirror;
import com.velmeza.v2ray.V2rayController;
import com.velmeza.v2ray.utils.V2rayConfigs;
import com.velmeza.v2ray.utils.V2rayConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;

/** Home's V2Ray connect/disconnect through V2rayController → ServiceManager → V2RayVpnService (stand-in core and tunnel library). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = V2RayVpnServiceTest.ShadowVpnBuilder.class)
public class V2RayVpnServiceTest {
    /** The host's VPN builder: establish() hands out a file descriptor (the system would hand out /dev/tun); address
     *  strings are taken as they are (the JVM lacks Android's InetAddress.parseNumericAddress); apps are checked
     *  against the installed packages (the framework's own check needs the system package service). */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) { return builder; }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) { return builder; }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) { return builder; }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String pkg) throws Exception { return installed(pkg); }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws Exception { return installed(pkg); }

        private VpnService.Builder installed(String pkg) throws Exception {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceManager.INSTANCE.initCoreEnv(app);
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    }


    private String title() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private Object lastStateSentToHome() {
        Object state = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("V2RAY_SERVICE_STATICS_INTENT".equals(i.getAction())) state = i.getSerializableExtra("CONNECTION_STATE_EXTRA");
        return state;
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        ArrayList<String> packages = new ArrayList<>();
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.browser";
        shadowOf(app.getPackageManager()).installPackage(other);
        packages.add(other.packageName);
        V2rayController.startService(Robolectric.buildActivity(android.app.Activity.class).get(), "Amsterdam",
                "vless://2c9a5b1e-7d5f-4f3a-9b7e-0d7c1e6a4b21@127.0.0.1:10443?encryption=none&security=none&type=tcp#Amsterdam", packages);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTING, V2rayController.getConnectionState());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(V2RayVpnService.ACTION_START, start.getAction());

        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, start).create().startCommand(0, 1);
        TestApp.await(() -> "V2Ray — Connected".equals(title()));
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, lastStateSentToHome());
        assertTrue(ServiceManager.INSTANCE.isRunning());
        VpnStateMirror.Snapshot mirror = VpnStateMirror.INSTANCE.read(app);
        assertTrue(mirror.getConnected());
        assertEquals("Amsterdam", mirror.getCountry());
        assertEquals("V2Ray — Connected", title());

        V2rayController.stopService(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestApp.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, lastStateSentToHome());
        assertFalse(ServiceManager.INSTANCE.isRunning());
        assertFalse(VpnStateMirror.INSTANCE.read(app).getConnected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void malformedShareLinkIsRefusedWithTheParserError() {
        try {
            V2rayController.startService(Robolectric.buildActivity(android.app.Activity.class).get(), "X",
                    "vless://127.0.0.1:10443?security=none", new ArrayList<>());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Missing UUID in VLESS link", e.getMessage());
        }
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void malformedCoreConfigStopsTheServiceDisconnected() throws Exception {
        Intent start = new Intent(app, V2RayVpnService.class).setAction(V2RayVpnService.ACTION_START)
                .putExtra(V2RayVpnService.EXTRA_CONFIG_JSON, "{\"outbounds\": [");
        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, start).create().startCommand(0, 1);
        TestApp.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ServiceManager.INSTANCE.isRunning());
        assertFalse(VpnStateMirror.INSTANCE.read(app).getConnected());
    }
}
