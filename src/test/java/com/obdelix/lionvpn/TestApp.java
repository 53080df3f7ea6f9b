package com.obdelix.lionvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.startup.AppInitializer;

import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.screens.PermissionActivity;
import com.obdelix.lionvpn.stub.StubServer;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Each Robolectric test has a new Application, but AndroidX keeps the first one's view-model factory in a static. */
public final class TestApp {
    private TestApp() {}

    public static MainApplication fresh() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        try {
            set(ViewModelProvider.AndroidViewModelFactory.class, null, "sInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(app);
        return app;
    }

    /**
     * Plays the host at process start: creates each provider the manifest declares, as a device does before the launcher
     * runs. A new process has no startup or process-lifecycle state yet; AndroidX keeps earlier tests' in statics, and
     * the app's first start may have gone to an earlier test's process lifecycle.
     */
    public static void providers() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        try {
            set(AppInitializer.class, null, "sInstance", null);
            LifecycleOwner process = ProcessLifecycleOwner.get();
            set(process.getClass(), process, "registry", new LifecycleRegistry(process));
            set(process.getClass(), process, "startedCounter", 0);
            set(process.getClass(), process, "resumedCounter", 0);
            set(process.getClass(), process, "pauseSent", true);
            set(process.getClass(), process, "stopSent", true);
            process.getLifecycle().addObserver(app);
            app.firstStart = true;
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, Object target, String field, Object value) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The start's route on a first run: launcher, policy accepted, the Dashboard's hand-over to the permission screen, both permissions granted, Continue. */
    public static ActivityController<? extends Activity> firstRun() {
        ActivityController<? extends Activity> policy = follow(Robolectric.buildActivity(MainActivity.class).setup());
        policy.get().findViewById(R.id.btn_accept).performClick(); // the user accepts the policy
        ActivityController<? extends Activity> permissions = follow(follow(policy)); // the Dashboard hands over to the permission screen
        // The user grants both permissions and presses Continue.
        shadowOf(permissions.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(null);
        ((PermissionActivity) permissions.get()).refreshPermissionStatus();
        permissions.get().findViewById(R.id.continueButton).performClick();
        return follow(permissions);
    }

    /** Starts the activity that from started last, as the host does: from stops behind it, and is destroyed when finished. */
    public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        try {
            ActivityController<? extends Activity> to = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            from.stop();
            if (from.get().isFinishing()) from.destroy();
            return to;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The stub server on a free port for each test, the app's backend URL pointing at it. */
    public static final class Stub extends ExternalResource {
        public StubServer server;

        @Override protected void before() throws IOException {
            server = StubServer.start(0);
            System.setProperty("lionvpn.base.url", server.url());
        }

        @Override protected void after() {
            server.stop();
            System.clearProperty("lionvpn.base.url");
        }
    }

    /** Loads the dashboard the way the app does (off the main thread) and returns "live", "cache" or "error:...". */
    public static String loadDashboard(GlobalViewModel vm) {
        AtomicReference<String> outcome = new AtomicReference<>();
        new Thread(() -> new DashboardApiHelper(RuntimeEnvironment.getApplication()).loadDashboard(vm, new DashboardApiHelper.DashboardCallback() {
            @Override public void onResult(String data, boolean isFromCache) { outcome.set(isFromCache ? "cache" : "live"); }
            @Override public void onError(String error) { outcome.set("error:" + error); }
        })).start();
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Runs the main looper, its clock going on, until done holds (background threads answer meanwhile), failing after 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
