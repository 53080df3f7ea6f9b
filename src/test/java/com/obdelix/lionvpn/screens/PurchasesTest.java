/*
 * Walks the purchase flows. clickPlan loads the dashboard data, renders its Google billing plans
 * in a SubscriptionPlanAdapter list and clicks one; open builds OrderConfirmation from the
 * resulting intent. From there, the tests cover a manual gateway payment up to the server's stored
 * record and ManualPaymentHistory. They also cover input refusals, a German-locale submission
 * closed mid-request, a failed QR save, and the Play, Stripe, Razorpay and bKash paths, where only
 * a paid server answer makes the user premium. BillingClient's test store is reset after each
 * test.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.obdelix.lionvpn.MainActivity;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.SubscriptionPlanAdapter;
import com.obdelix.lionvpn.bkashpayment.BkashPaymentMethod;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Plans → OrderConfirmation → manual payment (stub server, history) and Play purchase (stand-in store, verify path). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();
    /**
     * A fresh application per test from setUp; its string resources are what toasts and dialogs
     * are compared against.
     */
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
    }

    @After
    public void tearDown() {
        // Clearing the test store after every test keeps a paying store set by one test from
        // reaching the next.
        BillingClient.setTestStore(null, null, false);
    }


    /** Loads the dashboard, clicks the plan at position in a SubscriptionPlanAdapter list of its plans and returns the intent it started. */
    private Intent clickPlan(int position) {
        GlobalViewModel vm = app.getViewModel(GlobalViewModel.class);
        // Loads the dashboard reply into the view model so getGoogleBillingList has plans to
        // render.
        TestApp.loadDashboard(vm);
        // A bare Activity hosts the list, so the intent started by the plan click can be read from
        // this host alone.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubscriptionPlanAdapter adapter = new SubscriptionPlanAdapter();
        adapter.setPlans(vm.getGoogleBillingList());
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        // An exact 1080x1920 measure and layout creates the row views; without it,
        // getChildAt(position) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(position).findViewById(R.id.cardPlanItem).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    private static OrderConfirmation open(Intent intent) {
        OrderConfirmation screen = Robolectric.buildActivity(OrderConfirmation.class, intent).setup().get();
        // Idles the main looper after setup so work posted while the screen was created has run
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void planClickOpensOrderConfirmationWithThatProduct() {
        // Position 1 is the yearly plan. Its intent carries product_sku premium_yearly and a
        // product_day_count of 365, and the built screen shows its title and the $29.99 price.
        Intent intent = clickPlan(1);
        assertEquals(OrderConfirmation.class.getName(), intent.getComponent().getClassName());
        assertEquals("premium_yearly", intent.getStringExtra("product_sku"));
        assertEquals(365, intent.getIntExtra("product_day_count", 0));
        OrderConfirmation screen = open(intent);
        assertEquals("Premium Yearly", ((TextView) screen.findViewById(R.id.sub_title)).getText().toString());
        assertEquals("$29.99", ((TextView) screen.findViewById(R.id.sub_price)).getText().toString());
    }

    @Test
    public void manualPaymentFromAGatewayReachesTheServerAndShowsInHistory() {
        // Plan 0 is the monthly plan, whose amount of 4.99 is what the server must store.
        OrderConfirmation order = open(clickPlan(0));
        RecyclerView gateways = order.findViewById(R.id.listViewPaymentMethods);
        gateways.measure(0, 0);
        gateways.layout(0, 0, 1080, 400);
        // The first gateway row is gw-bank, and its id must travel in the intent to
        // ManualPaymentSubmission.
        gateways.getChildAt(0).performClick();
        Intent toGateway = shadowOf(order).getNextStartedActivity();
        assertEquals("gw-bank", toGateway.getStringExtra("gateway_id"));

        ManualPaymentSubmission pay = Robolectric.buildActivity(ManualPaymentSubmission.class, toGateway).setup().get();
        ((EditText) pay.findViewById(R.id.etTransactionId)).setText(" TXN-1001 ");
        pay.findViewById(R.id.btnSubmitPayment).performClick();
        // Waits for the progress dialog to close, which marks the end of the request, before
        // reading the result dialog and the server's record.
        TestApp.await(() -> !pay.progressDialog.isShowing());
        assertEquals("Payment request submitted",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        // stub.server.payments maps each key to a list of stored JSON records; the first record of
        // the first entry is the one checked.
        List<org.json.JSONObject> stored = stub.server.payments.values().iterator().next();
        assertEquals("TXN-1001", stored.get(0).optString("transaction_id"));
        assertEquals("4.99", stored.get(0).optString("amount"));

        ManualPaymentHistory history = Robolectric.buildActivity(ManualPaymentHistory.class).setup().get();
        RecyclerView rows = history.findViewById(R.id.rvPaymentHistory);
        // The history lists exactly the one submitted payment, so the empty-state container stays
        // hidden.
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 400);
        assertEquals("TXN-1001", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTransactionId)).getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.emptyStateContainer).getVisibility());
    }

    @Test
    public void emptyTransactionIdIsRefused() {
        Intent intent = new Intent(app, ManualPaymentSubmission.class).putExtra("gateway_id", "gw-bank").putExtra("product_name", "Premium Monthly");
        // A whitespace-only id must stop at the toast, before any progress dialog is created (so
        // it stays null) and before any request reaches the server.
        ManualPaymentSubmission pay = Robolectric.buildActivity(ManualPaymentSubmission.class, intent).setup().get();
        ((EditText) pay.findViewById(R.id.etTransactionId)).setText("   ");
        pay.findViewById(R.id.btnSubmitPayment).performClick();
        assertEquals(app.getString(R.string.enter_transaction_id), ShadowToast.getTextOfLatestToast());
        assertNull(pay.progressDialog);
        assertTrue(stub.server.payments.isEmpty());
    }

    @Test
    public void submissionInACommaLanguageClosedMidRequestSendsAPointAmountAndIsStillStored() {
        // German writes decimals with a comma. The stored amount is checked below to be 4.99 with
        // a point, so the amount sent must not follow the locale's number format.
        app.getSharedPreferences("language_prefs", 0).edit().putString("app_language", "de").commit(); // picked in Settings
        Intent intent = new Intent(app, ManualPaymentSubmission.class).putExtra("gateway_id", "gw-bank").putExtra("product_usd", 4.99);
        ActivityController<ManualPaymentSubmission> screen = Robolectric.buildActivity(ManualPaymentSubmission.class, intent).setup();
        ManualPaymentSubmission pay = screen.get();
        ((EditText) pay.findViewById(R.id.etTransactionId)).setText("TXN-2");
        pay.findViewById(R.id.btnSubmitPayment).performClick();
        // Destroying the screen before the reply arrives still has to leave the result in the view
        // model's paymentRequestList and on the server, with the dialog closed.
        screen.pause().stop().destroy(); // the user leaves before the reply
        TestApp.await(() -> pay.viewModel.paymentRequestList.getValue().size() == 1);
        assertEquals("4.99", stub.server.payments.values().iterator().next().get(0).optString("amount"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savingAQrWhoseImageHasNotLoadedSaysItFailed() {
        // The credential points at a path the stub server does not serve, so no QR image has
        // loaded when save is pressed.
        Intent intent = new Intent(app, ManualPaymentSubmission.class).putExtra("gateway_id", "gw-qr")
                .putExtra("gateway_credential", stub.server.url() + "/qr/missing.png");
        ManualPaymentSubmission pay = Robolectric.buildActivity(ManualPaymentSubmission.class, intent).setup().get();
        pay.findViewById(R.id.btnSaveQrCode).performClick();
        assertEquals(app.getString(R.string.qr_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPurchaseWithoutAPaidAnswerLeavesTheUserFree() {
        // In the first pass the store is set up not to pay, so the purchase must leave the user
        // free.
        BillingClient.setTestStore("premium_monthly", "$4.99", false);
        OrderConfirmation screen = open(clickPlan(0));
        screen.findViewById(R.id.google_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.globalViewModel.isPremiumUser());

        // The store takes the money, but the backend has no paid state: verification keeps the user free.
        BillingClient.setTestStore("premium_monthly", "$4.99", true);
        screen.findViewById(R.id.google_play).performClick();
        TestApp.await(() -> app.getString(R.string.failed_to_activate_premium).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.globalViewModel.isPremiumUser());
        // Failed activation starts no activity, unlike the paid path, which moves on to
        // MainActivity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void stripePaymentFromTheDashboardConfigEndsCancelledAndLeavesTheUserFree() {
        OrderConfirmation screen = open(clickPlan(0));
        // Reloads the dashboard reply into this screen's own view model; its config is what makes
        // the Stripe button visible.
        TestApp.loadDashboard(screen.globalViewModel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pay_with_stripe).getVisibility());
        screen.findViewById(R.id.pay_with_stripe).performClick();
        // The Stripe flow here ends in the payment_cancelled toast, and premium stays off.
        TestApp.await(() -> app.getString(R.string.payment_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.globalViewModel.isPremiumUser());
    }

    @Test
    public void razorpayAndBkashFromTheDashboardConfigEndCancelledAndLeaveTheUserFree() throws Exception {
        OrderConfirmation order = open(clickPlan(0));
        assertEquals(View.VISIBLE, order.findViewById(R.id.pay_with_razor).getVisibility());
        assertEquals(View.VISIBLE, order.findViewById(R.id.pay_with_bkash).getVisibility());
        order.findViewById(R.id.pay_with_razor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Razorpay's failure appears in a dialog's message view with the razorpay_payment_failure
        // text.
        assertEquals(app.getString(R.string.razorpay_payment_failure), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        order.findViewById(R.id.pay_with_bkash).performClick();
        // The bKash start is awaited because it may happen later; its intent is then used to build
        // BkashPaymentMethod.
        TestApp.await(() -> shadowOf(order).peekNextStartedActivity() != null);
        BkashPaymentMethod bkash = Robolectric.buildActivity(BkashPaymentMethod.class, shadowOf(order).getNextStartedActivity()).setup().get();
        // The web view's part: load the checkout page, follow it to where it returns, report that page finished.
        WebView page = bkash.findViewById(R.id.webView);
        // Opening the last loaded URL and reading the response code makes HttpURLConnection follow
        // redirects. The URL reached afterwards is the return page reported as finished.
        HttpURLConnection checkout = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        checkout.getResponseCode();
        shadowOf(page).getWebViewClient().onPageFinished(page, checkout.getURL().toString());
        // The dialog title is the bkash_payment and canceled strings joined directly, with no
        // separator.
        assertEquals(app.getString(R.string.bkash_payment) + app.getString(R.string.canceled),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tv)).getText().toString());
        assertFalse(order.globalViewModel.isPremiumUser());
    }

    @Test
    public void paidAnswerTurnsPremiumOnThroughTheVerifyPath() throws Exception {
        BillingClient.setTestStore("premium_monthly", "$4.99", true);
        OrderConfirmation screen = open(clickPlan(0));
        assertEquals("$4.99", ((TextView) screen.findViewById(R.id.sub_price)).getText().toString());
        // Records this device on the server as paid for premium_monthly, so the verification after
        // the store purchase finds a paid state.
        stub.server.setPaid(screen.globalViewModel.observeDeviceId().getValue(), "premium_monthly", 30);
        screen.findViewById(R.id.google_play).performClick();
        // Premium turns on only after the verify path sees the server's paid answer. The product
        // id and the move to MainActivity are checked after that.
        TestApp.await(() -> screen.globalViewModel.isPremiumUser());
        assertEquals("premium_monthly", screen.globalViewModel.observeProductId().getValue());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
