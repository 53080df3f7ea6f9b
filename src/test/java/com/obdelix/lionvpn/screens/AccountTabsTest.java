/*
 * Opens Dashboard at a chosen tab and checks what the Location, Profile and Subscription tabs show
 * or send against the server held by the TestApp.Stub rule. It also checks the path from the
 * drawer's feedback item to ContactUs, and from there to email and AIChatActivity. Each test
 * starts from TestApp.fresh() with the notification permission granted and providers prepared, so
 * Dashboard can be built. openTab selects the tab and drains the main looper so the tab's first
 * work has run. The lionvpn.ipinfo.url property redirects the IP lookup for one test and is
 * cleared after every test.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Location, Profile and Subscription tabs hosted in Dashboard, and the drawer's contact screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabsTest {
    /** The map's tile cache (osmdroid SqlTileWriter) finds no database, as tests use no SQLite; osmdroid then runs without a cache. */
    @Implements(SQLiteDatabase.class)
    public static class NoSqlite {
        @Implementation
        protected static SQLiteDatabase openOrCreateDatabase(File file, SQLiteDatabase.CursorFactory factory) {
            // Every open attempt fails, whatever file is asked for, and the message keeps the file
            // path for diagnosis.
            throw new SQLiteCantOpenDatabaseException("tests use no SQLite: " + file);
        }
    }

    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    /**
     * Set anew in setUp for each test; it is used to reach the GlobalViewModel and string
     * resources.
     */
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // granted during onboarding
        TestApp.providers(); // Dashboard opens on Home, which listens to the Hydra SDK
    }

    @After
    public void tearDown() {
        // Cleared unconditionally so the failing lookup URL set in the location test cannot carry
        // into later tests, which run against the default lookup.
        System.clearProperty("lionvpn.ipinfo.url");
    }

    /**
     * Builds a Dashboard through its whole setup lifecycle, switches to the tab at index, and
     * idles the main looper so work posted by the switch runs before the caller reads views. The
     * indices used here are 0 for Home, 2 for location, 3 for profile and 4 for subscription.
     */
    private static Dashboard openTab(int index) {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.selectTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /**
     * Casts the found view to TextView. A wrong id or a view of another type ends in an exception,
     * which fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = NoSqlite.class)
    public void locationShowsTheStubIpInfoAndKeepsTheFallbackWhenTheLookupFails() {
        View tab = openTab(2).getWindow().getDecorView();
        TestApp.await(() -> text(tab, R.id.tv_ip_value).equals("127.0.0.1"));
        assertEquals("Localhost", text(tab, R.id.tv_isp_value));
        assertEquals("Local network", text(tab, R.id.tv_country_value));

        // Pointing the lookup at a path the stub server does not serve makes the request fail, so
        // the newly opened tab must show its placeholder texts.
        System.setProperty("lionvpn.ipinfo.url", stub.server.url() + "/no-such-service");
        View failed = openTab(2).getWindow().getDecorView();
        SwipeRefreshLayout spinner = failed.findViewById(R.id.swipeRefreshLayout);
        // After the btn_support click, the test waits for the SwipeRefreshLayout to stop
        // refreshing before reading the fallback texts.
        failed.findViewById(R.id.btn_support).performClick();
        TestApp.await(() -> !spinner.isRefreshing());
        assertEquals("IP unavailable", text(failed, R.id.tv_ip_value));
        assertEquals("Unknown ISP", text(failed, R.id.tv_isp_value));
    }

    @Test
    public void profileEditReachesTheStubServer() throws Exception {
        Dashboard dashboard = openTab(3);
        GlobalViewModel vm = app.getViewModel(GlobalViewModel.class);
        dashboard.findViewById(R.id.edit_profile_button).performClick();
        // The edit button opens a dialog, and getLatestDialog takes it as the sheet holding the
        // name and email fields.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_full_name)).setText("Ada Lovelace");
        ((EditText) sheet.findViewById(R.id.et_email)).setText("ada@example.org");
        sheet.findViewById(R.id.btn_update_profile).performClick();
        TestApp.await(() -> !sheet.isShowing());
        // Reading the email back from stub.server.profiles, keyed by the device id, shows the
        // update reached the server. The name on the tab shows the screen took the new value.
        assertEquals("ada@example.org", stub.server.profiles.get(vm.observeDeviceId().getValue()).getString("email"));
        assertEquals("Ada Lovelace", text(dashboard.getWindow().getDecorView(), R.id.tv_user_name));
    }

    @Test
    public void subscriptionListsTheStubProductsAndConfirmUsesTheSelectedPlan() {
        Dashboard dashboard = openTab(4);
        RecyclerView plans = dashboard.findViewById(R.id.plansRecyclerView);
        // Both the adapter count and the laid-out child count must reach 2, because the lines
        // below read children 0 and 1 directly.
        TestApp.await(() -> plans.getAdapter().getItemCount() == 2 && plans.getChildCount() == 2);
        assertEquals("Monthly", text(plans.getChildAt(0), R.id.tvPlanName));
        assertEquals("$29.99", text(plans.getChildAt(1), R.id.tvPlanPrice));
        // Clicking the second plan (premium_yearly at $29.99) selects it. Any activity that click
        // starts is drained next, so the intent read after the confirm click is the confirm
        // button's own.
        plans.getChildAt(1).findViewById(R.id.cardPlanItem).performClick();
        shadowOf(dashboard).getNextStartedActivity();
        dashboard.findViewById(R.id.buttonConfirmSubscription).performClick();
        Intent order = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OrderConfirmation.class.getName(), order.getComponent().getClassName());
        assertEquals("premium_yearly", order.getStringExtra("product_sku"));
    }

    @Test
    public void drawerContactOffersEmailAndLiveChat() {
        Dashboard dashboard = openTab(0);
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // Calls the listener directly with the feedback item instead of opening the drawer. The
        // intent it starts is then used to build ContactUs.
        dashboard.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_feedback));
        Intent toContact = shadowOf(dashboard).getNextStartedActivity();
        ContactUs contact = Robolectric.buildActivity(ContactUs.class, toContact).setup().get();

        contact.findViewById(R.id.btn_email_support).performClick();
        // The started intent wraps the email intent in EXTRA_INTENT, and that intent's first
        // recipient must equal the support_email string.
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        contact.findViewById(R.id.btn_live_chat).performClick();
        assertEquals(AIChatActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }
}
