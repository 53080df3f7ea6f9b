/*
 * Starts V2RayVpnService with a truncated JSON config and checks that the service stops itself.
 * After the stop, both ServiceManager and the VPN state mirror must read disconnected. The nested
 * ShadowVpnBuilder replaces VpnService.Builder for this class and for VpnHandlersTest, which names
 * it in its own Config. setUp prepares the core environment and resets the shared connection state
 * before each run.
 */
package com.obdelix.lionvpn.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.data.VpnStateMirror;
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

/** V2RayVpnService's stop on a malformed core config (stand-in core and tunnel library); Home's connect/disconnect is in HomeServersTest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = V2RayVpnServiceTest.ShadowVpnBuilder.class)
public class V2RayVpnServiceTest {
    /** The host's VPN builder: establish() hands out a file descriptor (the system would hand out /dev/tun); address
     *  strings are taken as they are (the JVM lacks Android's InetAddress.parseNumericAddress); apps are checked
     *  against the installed packages (the framework's own check needs the system package service). */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The builder being shadowed. Each add method returns it, so the service's chained builder
         * calls keep working.
         */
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

        /**
         * getApplicationInfo throws NameNotFoundException for a package that is not installed, so
         * adding an unknown app makes the add call throw into the service.
         */
        private VpnService.Builder installed(String pkg) throws Exception {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temporary file gives a real descriptor that opens read-write, which is enough for
            // establish() to succeed.
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceManager.INSTANCE.initCoreEnv(app);
        // connectionState is a static field, so it is reset here to stop one test's state from
        // carrying into the next.
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    }


    @Test
    public void malformedCoreConfigStopsTheServiceDisconnected() throws Exception {
        // The JSON breaks off after the opening bracket, so the core config cannot be parsed.
        Intent start = new Intent(app, V2RayVpnService.class).setAction(V2RayVpnService.ACTION_START)
                .putExtra(V2RayVpnService.EXTRA_CONFIG_JSON, "{\"outbounds\": [");
        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, start).create().startCommand(0, 1);
        // The service stops itself after startCommand has returned, so the test waits before
        // checking.
        TestApp.await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ServiceManager.INSTANCE.isRunning());
        // Beyond the in-memory flag above, this checks the state that VpnStateMirror reads through
        // the application context.
        assertFalse(VpnStateMirror.INSTANCE.read(app).getConnected());
    }
}
