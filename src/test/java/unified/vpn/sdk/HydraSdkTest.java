/*
 * Runs the unified VPN SDK with a Hydra transport against a local HTTP server that HydraPartnerApi
 * answers. It covers anonymous login, listing locations, a connect that reports traffic, a
 * disconnect, and a refused connect to one location. setUp starts the server on a free loopback
 * port, sets up the SDK's init provider, and configures background callbacks and the Hydra
 * transport before any SDK instance is made. Callback-style SDK calls are turned into
 * CompletableFutures so that each step can block with a timeout, and an SDK failure surfaces from
 * get() as an ExecutionException.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.obdelix.lionvpn.stub.HydraPartnerApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HydraSdkTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and sdk() reads the port back so the client URL
        // always matches it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HydraPartnerApi.register(server);
        server.start();
        // The SDK's init provider is set up before any UnifiedSdk call.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.BACKGROUND);
        UnifiedSdk.update(Collections.singletonList(HydraTransportConfig.create()), CompletableCallback.EMPTY);
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 closes the server at once, and each test's setUp then opens a new
        // one on a new port.
        server.stop(0);
    }

    private UnifiedSdk sdk(String carrier) {
        ClientInfo info = ClientInfo.newBuilder().addUrl("http://127.0.0.1:" + server.getAddress().getPort()).carrierId(carrier).build();
        // The instance key joins carrier and port: "lionvpn" with port 41234 gives "lionvpn41234",
        // so each test's new server port yields a new key.
        return UnifiedSdk.getInstance(carrier + server.getAddress().getPort(), info,
                UnifiedSdkConfig.newBuilder().callbackMode(UnifiedSdkConfig.CallbackMode.BACKGROUND).build());
    }

    /**
     * Adapts the SDK's success/failure callback to a future. A failure completes it exceptionally,
     * so get() throws an ExecutionException wrapping the VpnException.
     */
    private static <T> Callback<T> into(CompletableFuture<T> f) {
        return new Callback<T>() {
            @Override public void success(T result) { f.complete(result); }
            @Override public void failure(VpnException e) { f.completeExceptionally(e); }
        };
    }

    /**
     * The same adaptation for calls that report only completion or an error.
     */
    private static CompletableCallback done(CompletableFuture<Void> f) {
        return new CompletableCallback() {
            @Override public void complete() { f.complete(null); }
            @Override public void error(VpnException e) { f.completeExceptionally(e); }
        };
    }

    @Test
    public void logsInListsLocationsConnectsWithTrafficAndDisconnects() throws Exception {
        UnifiedSdk sdk = sdk("lionvpn");
        CompletableFuture<User> user = new CompletableFuture<>();
        sdk.getBackend().login(AuthMethod.anonymous(), into(user));
        // The anonymous login must yield a non-empty access token before the backend calls that
        // follow.
        assertFalse(user.get(20, TimeUnit.SECONDS).getAccessToken().isEmpty());

        CompletableFuture<AvailableLocations> locations = new CompletableFuture<>();
        sdk.getBackend().locations(ConnectionType.HYDRA_TCP, into(locations));
        List<Location> list = locations.get(20, TimeUnit.SECONDS).getLocations();
        // Only the first entry is checked, so this depends on the order in which the server lists
        // locations.
        assertEquals("us-new-york", list.get(0).getName());

        List<VpnState> states = new CopyOnWriteArrayList<>();
        CompletableFuture<Long> traffic = new CompletableFuture<>();
        // The listeners are registered on UnifiedSdk itself before start, so every state change
        // during the connect is recorded.
        UnifiedSdk.addVpnStateListener(new VpnStateListener() {
            @Override public void vpnStateChanged(VpnState state) { states.add(state); }
            @Override public void vpnError(VpnException e) { }
        });
        // The future completes on the first traffic report only; complete() on a finished future
        // does nothing, so later reports are ignored.
        UnifiedSdk.addTrafficListener((tx, rx) -> traffic.complete(tx + rx));

        CompletableFuture<Void> started = new CompletableFuture<>();
        SessionConfig session = new SessionConfig.Builder().withReason("m_ui").withTransport("hydra").withLocation("de-frankfurt").build();
        sdk.getVpn().start(session, done(started));
        started.get(20, TimeUnit.SECONDS);
        // A tx + rx total above zero shows that traffic was counted after the start.
        assertTrue(traffic.get(10, TimeUnit.SECONDS) > 0);
        assertEquals(VpnState.CONNECTED, state());

        CompletableFuture<Void> stopped = new CompletableFuture<>();
        sdk.getVpn().stop("m_ui", done(stopped));
        stopped.get(20, TimeUnit.SECONDS);
        assertEquals(VpnState.IDLE, state());
        // indexOf takes the first occurrence of each state, so this compares the order of their
        // first appearances.
        assertTrue(states.indexOf(VpnState.CONNECTING_CREDENTIALS) < states.indexOf(VpnState.CONNECTED));
    }

    /**
     * Reads the current VPN state through the callback API, waiting at most ten seconds.
     */
    private static VpnState state() throws Exception {
        CompletableFuture<VpnState> state = new CompletableFuture<>();
        UnifiedSdk.getVpnState(into(state));
        return state.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectingToALocationUnderMaintenanceFails() throws Exception {
        UnifiedSdk sdk = sdk("lionvpn");
        CompletableFuture<User> user = new CompletableFuture<>();
        sdk.getBackend().login(AuthMethod.anonymous(), into(user));
        user.get(20, TimeUnit.SECONDS);
        CompletableFuture<Void> started = new CompletableFuture<>();
        // A start to a location that the partner API refuses.
        sdk.getVpn().start(new SessionConfig.Builder().withTransport("hydra").withLocation("jp-tokyo").build(), done(started));
        try {
            started.get(20, TimeUnit.SECONDS);
            throw new AssertionError("connected");
        } catch (java.util.concurrent.ExecutionException e) {
            // The PartnerApiException sits two causes deep: the ExecutionException wraps the
            // VpnException passed to the callback, which in turn wraps it. Its content carries the
            // server's error code.
            assertEquals("INVALID_LOCATION", ((PartnerApiException) e.getCause().getCause()).getContent());
        }
        // The failed start leaves the SDK idle.
        assertEquals(VpnState.IDLE, state());
    }
}
