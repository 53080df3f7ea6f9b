/*
 * Checks that backend answers from the stub server land in GlobalViewModel. A dashboard load fills
 * servers and premium state, and a failing or unreachable server falls back to the cached
 * dashboard until the cache is cleared. IP info is read into observables, and feedback is posted
 * and validated. The view model and DashboardApiHelper are built directly on the Robolectric
 * Application, and each load runs off the main thread through TestApp.loadDashboard.
 */
package com.obdelix.lionvpn.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** App state from the backend: dashboard load into GlobalViewModel, cache fallback, feedback submit. */
@RunWith(RobolectricTestRunner.class)
public class DashboardStateTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    private GlobalViewModel vm;
    private DashboardApiHelper api;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly, not through the view-model factory, so no static factory state is
        // involved.
        vm = new GlobalViewModel(app);
        api = new DashboardApiHelper(app);
    }


    @Test
    public void dashboardFillsServersSettingsAndPremiumState() throws Exception {
        assertEquals("live", TestApp.loadDashboard(vm));
        long v2ray = vm.getServerList().stream().filter(s -> s.getServerType() == ServerType.V2RAY).count();
        // Three of the five stub servers are V2Ray; index 2 is the gaming one, carrying an allowed
        // package list.
        assertEquals(3, v2ray);
        assertEquals(5, vm.getServerList().size());
        Server gaming = vm.getServerList().get(2);
        assertTrue(gaming.isGaming());
        assertEquals("com.example.game", gaming.getAllowedPackages().get(0));
        assertFalse(vm.isPremiumUser());

        // Marking this device paid on the stub and reloading turns on premium and Google
        // verification and sets the product id.
        stub.server.setPaid(vm.observeDeviceId().getValue(), "monthly", 30);
        assertEquals("live", TestApp.loadDashboard(vm));
        assertTrue(vm.isPremiumUser());
        assertTrue(vm.isGoogleVerified());
        assertEquals("monthly", vm.observeProductId().getValue());
    }

    @Test
    public void serverDownOrFailingFallsBackToCachedDashboard() {
        assertEquals("live", TestApp.loadDashboard(vm));
        // A bad path keeps the server up but fails the request; clearing the list first makes sure
        // the five servers seen next came from the cache.
        System.setProperty("lionvpn.base.url", stub.server.url() + "/gone");
        vm.setServerList(null);
        assertEquals("cache", TestApp.loadDashboard(vm));
        assertEquals(5, vm.getServerList().size());
        // With the server stopped the load still answers from cache; only after clearAll does it
        // report an error.
        stub.server.stop();
        vm.setServerList(null);
        assertEquals("cache", TestApp.loadDashboard(vm));
        assertEquals(5, vm.getServerList().size());
        api.cache.clearAll();
        assertTrue(TestApp.loadDashboard(vm).startsWith("error:"));
    }

    @Test
    public void ipInfoComesFromStubServer() {
        vm.refreshIpInfo();
        // The stub answers IP info for the loopback address.
        TestApp.await(() -> "127.0.0.1".equals(vm.observeUserIp().getValue()));
        assertEquals("Localhost", vm.observeUserCity().getValue());
        assertEquals("Local network", vm.observeUserCountry().getValue());
    }

    /**
     * Turns either callback into "ok:" or "error:" plus its message; await keeps the main looper
     * running until one of them fires.
     */
    private String submitFeedback(int rating, String review) {
        AtomicReference<String> result = new AtomicReference<>();
        vm.submitFeedback(rating, review, "Ann", "ann@example.com", new GlobalViewModel.FeedbackCallback() {
            @Override public void onSuccess(String message) { result.set("ok:" + message); }
            @Override public void onError(String error) { result.set("error:" + error); }
        });
        TestApp.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void feedbackReachesBackend() {
        assertEquals("ok:Thank you for your feedback", submitFeedback(5, "Fast and stable"));
        assertEquals("Fast and stable", stub.server.feedback.get(0).optString("review"));
        assertEquals(vm.observeDeviceId().getValue(), stub.server.feedback.get(0).optString("device_id"));
        // The accepted review is also kept in feedbackList; a zero rating is rejected with the
        // backend's 1 to 5 range message.
        assertEquals(1, vm.feedbackList.getValue().size());
        assertEquals("error:rating_count must be 1 to 5", submitFeedback(0, "no stars"));
    }
}
