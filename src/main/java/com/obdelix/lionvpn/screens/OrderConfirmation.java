/*
 * Shows the plan chosen on the previous screen and offers several ways to pay for it: a Google
 * Play subscription, Razorpay, bKash, Stripe cards and a list of manual gateways. onCreate copies
 * the plan from the launching intent into static fields, wires each payment button and opens the
 * Play billing connection, whose product query later replaces the shown price with the store's
 * formatted price. Every automatic route ends in activatePremium, which asks the backend to verify
 * the subscription and only then applies it and restarts at MainActivity. bKash runs as a chain of
 * HomeViewModel calls (grant token, create, execute, query) that share state through static
 * Constants fields, with the execute step started when Constants.liveData becomes true.
 */
package com.obdelix.lionvpn.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.razorpay.Checkout;
import com.razorpay.ExternalWalletListener;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.obdelix.lionvpn.MainActivity;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.ManualGatewayAdapter;
import com.obdelix.lionvpn.bkashpayment.BkashPaymentMethod;
import com.obdelix.lionvpn.bkashpayment.Constants;
import com.obdelix.lionvpn.bkashpayment.HomeViewModel;
import com.obdelix.lionvpn.bkashpayment.model.response.CreatePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.ExecutePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.GrantTokenResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.QueryPaymentResponse;
import com.obdelix.lionvpn.helpers.ConfigRazorPay;
import com.obdelix.lionvpn.models.ManualGateway;
import com.obdelix.lionvpn.models.PaymentRequest;
import com.obdelix.lionvpn.models.StripeConfig;
import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.utils.Bridge;
import com.obdelix.lionvpn.utils.JWTUtil;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StripeHelper;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the Razorpay listener interfaces so that a Checkout opened from this activity reports
 * back to onPaymentSuccess, onPaymentError and onExternalWalletSelected here.
 */
public class OrderConfirmation extends AppCompatActivity implements PaymentResultWithDataListener, ExternalWalletListener {
    private static final String TAG = "OrderConfirmation";
    /**
     * Plan values are static and are overwritten by every onCreate, so they always hold the most
     * recently opened plan. Numbers are kept as strings and parsed at pay time: SUB_USD comes from
     * a double extra (4.99 becomes "4.99"), and SUB_DAYS from an int extra, giving "0" when the
     * extra is missing. The string extras are null when absent.
     */
    public static String SKU = "", SUB_NAME = "", SUB_PRICE = "", SUB_USD = "", SUB_DESCRIPTION = "", SUB_DURATION = "", SUB_DAYS = "",
            SUB_DOLLAR_RATE_IND = "", SUB_DOLLAR_RATE_BD = "";
    /**
     * Plan id passed to Stripe. This is separate from SKU, which is the Play product id used by
     * productQuery.
     */
    private String productId;
    GlobalViewModel globalViewModel;

    /**
     * Set once in onCreate from the payment request list and checked by onGatewayClick to block a
     * second manual request.
     */
    private boolean havePendingManual = false;

    private BillingClient billingClient;
    /**
     * Filled by two asynchronous product queries; launchPurchaseFlow reads only element 0.
     */
    List<ProductDetails> productDetailsList;

    FrameLayout pay_with_razor, pay_with_bkash, google_play, pay_with_stripe;
    TextView sub_price, sub_description, sub_title;
    /**
     * Scoped to this activity; its LiveData observers drive each step of the bKash chain.
     */
    private HomeViewModel viewModel;
    RecyclerView listViewPaymentMethods;
    private StripeHelper stripeHelper;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);

        // Pad the root view by the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Keeps content out from under the status and navigation bars; the insets are returned
            // unconsumed, so child views still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Application-wide view model, so gateway lists, payment requests and Stripe config loaded
        // elsewhere are already available here.
        globalViewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);

        // The plan chosen in the Subscription tab (SubscriptionPlanAdapter): "product_sku" is the Play product id.
        Intent intent = getIntent();
        productId = intent.getStringExtra("product_id");
        SKU = intent.getStringExtra("product_sku");
        SUB_NAME = intent.getStringExtra("product_name");
        SUB_PRICE = intent.getStringExtra("product_price");
        SUB_DURATION = intent.getStringExtra("product_duration");
        // The description shown is the duration text; no separate description extra is read.
        SUB_DESCRIPTION = SUB_DURATION;
        SUB_DAYS = String.valueOf(intent.getIntExtra("product_day_count", 0));
        SUB_USD = String.valueOf(intent.getDoubleExtra("product_usd", 0.0));
        SUB_DOLLAR_RATE_IND = intent.getStringExtra("product_dollar_rate_ind");
        SUB_DOLLAR_RATE_BD = intent.getStringExtra("product_dollar_rate_bd");

        TextView manual_payment_method_text = findViewById(R.id.manual_payment_method_text);
        TextView automatic_payment_method_text = findViewById(R.id.automatic_payment_method_text);
        TextView order_confirmation_text = findViewById(R.id.order_confirmation_text);
        ImageView backButton = findViewById(R.id.back_button);
        FrameLayout closeButton = findViewById(R.id.closeButton);

        order_confirmation_text.setText(R.string.order_confirmation);
        manual_payment_method_text.setText(R.string.manual_payment_method);
        automatic_payment_method_text.setText(R.string.automatic_payment_method);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pay_with_razor = findViewById(R.id.pay_with_razor);
        pay_with_bkash = findViewById(R.id.pay_with_bkash);
        sub_price = findViewById(R.id.sub_price);
        sub_description = findViewById(R.id.sub_description);
        sub_title = findViewById(R.id.sub_title);
        google_play = findViewById(R.id.google_play);

        pay_with_stripe = findViewById(R.id.pay_with_stripe);
        listViewPaymentMethods = findViewById(R.id.listViewPaymentMethods);
        listViewPaymentMethods.setLayoutManager(new LinearLayoutManager(this));
        // Each emission of the gateway list replaces the adapter with a new one, and its clicks go
        // to onGatewayClick.
        globalViewModel.observeManualGatewayList().observe(this, gateways ->
                listViewPaymentMethods.setAdapter(new ManualGatewayAdapter(gateways, this::onGatewayClick)));
        // The static flag is read only once, at creation, so a later change does not show or hide
        // the button on this screen.
        if (ConfigRazorPay.RAZOR_PAY_STATUS) {
            pay_with_razor.setVisibility(View.VISIBLE);
        }else {
            pay_with_razor.setVisibility(View.GONE);
        }

        if (Constants.BKASH_STATUS) {
            pay_with_bkash.setVisibility(View.VISIBLE);
        } else {
            pay_with_bkash.setVisibility(View.GONE);
        }


        PendingPurchasesParams pbl = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        // Receives the outcome of launchBillingFlow. Every purchase in an OK result goes to
        // verifySubPurchase; cancellations and errors are only logged.
        PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> {
            Log.d(TAG, "onPurchasesUpdated called. Response code: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Log.d(TAG, "Purchase successful. Number of purchases: " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "Verifying purchase: " + purchase.getOrderId());
                    verifySubPurchase(purchase);
                }
            } else {
                Log.e(TAG, "Purchase failed or no purchases. Debug message: " + billingResult.getDebugMessage());
            }
        };

        billingClient = BillingClient.newBuilder(OrderConfirmation.this).setListener(purchasesListener).enablePendingPurchases(pbl).build();
        // Connecting is asynchronous; when setup finishes, onBillingSetupFinished runs
        // queryProductDetails.
        establishConnection();

        productDetailsList = new ArrayList<>();

        // Sent straight away, without waiting for setup. Its callback appends through
        // addProductDetails without clearing, while the setup-driven query clears the list first.
        // A result that is not OK adds nothing.
        billingClient.queryProductDetailsAsync(productQuery(), (billingResult, list) -> addProductDetails(billingResult, list));

        // Shows the price from the intent until Play product details arrive and replace it.
        sub_price.setText(SUB_PRICE);
        sub_title.setText(SUB_NAME);

        sub_description.setText(SUB_DESCRIPTION);

        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);

        pay_with_bkash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the USD price to the bKash amount with the BD rate, formatted to two
                // decimals; for example, "4.99" × "110" gives 548.9, which is stored as "548.90"
                // in Constants.amount.
                float dollar_value = Float.valueOf(SUB_USD);
                float new_value = dollar_value * Float.valueOf(SUB_DOLLAR_RATE_BD);

                Constants.amount = String.format("%.2f", new_value);

                ProgressDialog progressDialog = new ProgressDialog(OrderConfirmation.this);
                progressDialog.setCancelable(false);
                // Stored in Constants.pd so that the later response handlers and onDestroy can
                // dismiss it. It is not cancelable, so the user cannot back out while the token
                // call runs.
                Constants.pd = progressDialog;
                Constants.pd.show();

                hideKeyboard();

                grantBkashToken();
            }
        });

        // Reset before observing, because LiveData hands its current value to a new observer; a
        // true left over from an earlier payment would otherwise start executeBkashPayment at
        // once.
        Constants.liveData.setValue(false);
        Constants.liveData.observe(OrderConfirmation.this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (Boolean.TRUE.equals(aBoolean)) {
                    executeBkashPayment();
                    Constants.pd.show();
                    // Cleared after use, so a later observer, such as a new instance of this
                    // screen, does not see true and execute again.
                    Constants.liveData.setValue(false);
                }
            }
        });

        // Loads Razorpay checkout resources early, so opening Checkout in startPayment is quicker.
        Checkout.preload(getApplicationContext());

        pay_with_razor.setOnClickListener(v -> startPayment());

        // A manual request still waiting for review (or cancelled) blocks a new one.
        ArrayList<PaymentRequest> requests = globalViewModel.observePaymentRequestList().getValue();
        for (int i=0; i<requests.size(); i++) {
            // The status text is read from getSuccessUrl. Any one request whose value is "pending"
            // or "cancelled" sets the flag; any other value leaves it false.
            String status = requests.get(i).getSuccessUrl();
            if (status.equals("pending") || status.equals("cancelled")) {
                havePendingManual = true;
                break;
            }
        }

        google_play.setOnClickListener(v -> launchPurchaseFlow());

        // Card payments through Stripe when the dashboard enables them. The helper registers for
        // an activity result, so it is built here, before the activity starts.
        stripeHelper = new StripeHelper(this, new Bridge().getAPIBaseURL(),
                new JWTUtil().createToken(globalViewModel.buildDeviceInfo(), 300));
        // Each config emission sets the button's visibility; it is visible only when a config
        // exists and reports itself enabled.
        globalViewModel.observeStripeConfig().observe(this, config ->
                pay_with_stripe.setVisibility(config != null && config.isEnabled() ? View.VISIBLE : View.GONE));
        pay_with_stripe.setOnClickListener(v -> startStripePayment());
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, since there is then no window token to hide the
        // keyboard from.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens the manual submission screen with the gateway's fields and the plan. The price is sent
     * back as a double parsed from SUB_USD, unless a pending or cancelled request blocks it.
     */
    private void onGatewayClick(ManualGateway gateway) {
        if (havePendingManual) {
            toast(R.string.pending_purchase_error);
        } else {
            Intent intent = new Intent(OrderConfirmation.this, ManualPaymentSubmission.class);
            intent.putExtra("gateway_id", gateway.getId());
            intent.putExtra("gateway_name", gateway.getName());
            intent.putExtra("gateway_credential", gateway.getCredential());
            intent.putExtra("gateway_instruction", gateway.getInstruction());
            intent.putExtra("gateway_days", gateway.getDays());
            intent.putExtra("gateway_img", gateway.getImageLink());
            intent.putExtra("product_name", SUB_NAME);
            intent.putExtra("product_price", SUB_PRICE);
            intent.putExtra("product_usd", Double.parseDouble(SUB_USD));
            startActivity(intent);
        }
    }

    /**
     * Works in two stages. Once StripeHelper reports a successful payment, its intent id is sent
     * to startVerification, and premium is activated only when verification also succeeds. The
     * amount is in cents: Math.round(4.99 * 100) gives 499. A cancel during verification is
     * ignored.
     */
    private void startStripePayment() {
        StripeConfig config = globalViewModel.observeStripeConfig().getValue();
        stripeHelper.configure(config.getPublishableKey(), config.getMerchantName());
        stripeHelper.startPayment((int) Math.round(Double.parseDouble(SUB_USD) * 100), config.getDefaultCurrency(), productId,
                Integer.parseInt(SUB_DAYS), globalViewModel.observeUserCountryCode().getValue(), new StripeHelper.StripeCallback() {
                    @Override
                    public void onCancel() {
                        toast(R.string.payment_cancelled);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(OrderConfirmation.this, error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String paymentIntentId) {
                        stripeHelper.startVerification(paymentIntentId, new StripeHelper.StripeCallback() {
                            @Override
                            public void onCancel() {}

                            @Override
                            public void onError(String error) {
                                Toast.makeText(OrderConfirmation.this, error, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String id) {
                                activatePremium();
                            }
                        });
                    }
                });
    }


    /**
     * Opens Razorpay Checkout in INR. Any exception while building the options or opening
     * checkout, including a price string that fails to parse, is shown as a toast instead of
     * crashing.
     */
    public void startPayment() {
        Checkout checkout = new Checkout();
        checkout.setKeyID(ConfigRazorPay.API_KEY);
        checkout.setFullScreenDisable(true);

        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(R.string.app_name));
            options.put("description", SUB_NAME);
            options.put("send_sms_hash", true);
            options.put("allow_rotation", true);
            options.put("currency", "INR");

            float dollar_val_to_friendly = Float.parseFloat(SUB_USD);
            float ind_dollar_val = Float.parseFloat(SUB_DOLLAR_RATE_IND);
            // The amount is in the smallest currency unit, so it is multiplied by 100: a USD price
            // of "5.0" at an IND rate of "83" gives 41500.
            float final_price = dollar_val_to_friendly * ind_dollar_val * 100;

            // Formatted with no decimals, so Checkout receives a whole number of paise as text,
            // such as "41500".
            options.put("amount", String.format("%.0f", final_price));

            JSONObject preFill = new JSONObject();
            // Empty prefill values, so the user enters email and contact in the checkout form.
            preFill.put("email", "");
            preFill.put("contact", "");

            options.put("prefill", preFill);

            options.put("theme.hide_topbar", false);

            checkout.open(this, options);
        } catch(Exception e) {
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        // The backend learns of the payment from Razorpay; premium comes from its verified answer.
        Log.d(TAG, "Razorpay payment " + razorpayPaymentId);
        activatePremium();
    }

    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        // Shows a fixed failure message whatever code and response Razorpay returns. The try keeps
        // a dialog error from propagating.
        try {
            showAlertDialog(getString(R.string.razorpay_payment_failure));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a click listener and drops clicks that arrive within one second of the last accepted
     * click.
     */
    public static class SafeClickListener implements View.OnClickListener {

        private static final long DEBOUNCE_TIME = 1000; // 1 second
        private long lastClickTime = 0;
        private final View.OnClickListener action;

        public SafeClickListener(View.OnClickListener action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // Example: clicks at 5000, 5600 and 6200 ms of elapsed time. 5000 is accepted, 5600 is
            // dropped (600 < 1000), and 6200 is accepted, because the gap is measured from 5000
            // (1200 ms).
            if (SystemClock.elapsedRealtime() - lastClickTime < DEBOUNCE_TIME) {
                return; // Ignore multiple clicks within DEBOUNCE_TIME
            }
            // Updated only for accepted clicks; dropped clicks do not extend the window.
            lastClickTime = SystemClock.elapsedRealtime();
            action.onClick(v);
        }
    }


    @Override
    public void onExternalWalletSelected(String s, PaymentData paymentData) {}

    /**
     * On disconnect it reconnects at once by calling itself. Each successful setup runs
     * queryProductDetails again, which clears and refills the product list.
     */
    private void establishConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing client successfully set up");
                    queryProductDetails();
                } else {
                    Log.e(TAG, "Billing setup error: " + billingResult.getDebugMessage());
                    showBillingSetupError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                establishConnection();
            }
        });
    }

    private void showBillingSetupError() {
        toast(R.string.failed_to_setup_billing);
    }

    /**
     * Builds a one-product SUBS query from the static SKU, so it must run after onCreate has set
     * SKU.
     */
    private QueryProductDetailsParams productQuery() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SKU).setProductType(BillingClient.ProductType.SUBS).build();
        return QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
    }

    private void queryProductDetails() {
        billingClient.queryProductDetailsAsync(productQuery(), (billingResult, list) -> onProductDetailsQueried(billingResult, list));
    }

    private void onProductDetailsQueried(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
            // Cleared before adding, so repeated reconnects do not pile up duplicate products.
            this.productDetailsList.clear();
            this.productDetailsList.addAll(productDetailsList);
            Log.d(TAG, "Product details query successful. Products: " + productDetailsList.size());

            ProductDetails product = productDetailsList.get(0);

            // The displayed price is the formatted price of the first pricing phase of the first
            // offer of the first product.
            String originalPrice = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

            // Posted with runOnUiThread because views may only be changed on the main thread.
            runOnUiThread(() -> sub_price.setText(originalPrice));
        } else {
            Log.e(TAG, "Product details query failed. Error: " + billingResult.getDebugMessage());
            runOnUiThread(() -> showBillingSetupError());
        }
    }

    /**
     * Buys the first queried product with its first offer. Only an immediate launch failure is
     * handled here; the purchase result itself arrives later in the PurchasesUpdatedListener set
     * in onCreate.
     */
    private void launchPurchaseFlow() {
        if (productDetailsList.isEmpty()) {
            Log.e(TAG, "Product details list is empty");
            showBillingSetupError();
            return;
        }

        ProductDetails productDetails = productDetailsList.get(0);

        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        if (TextUtils.isEmpty(offerToken)) {
            // An empty offer token throws instead of showing a message.
            throw new IllegalArgumentException("offerToken can not be empty");
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails).setOfferToken(offerToken).build());
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

        BillingResult billingResult2 = billingClient.launchBillingFlow(this, purchaseParams);

        if (billingResult2.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Failed to launch purchase flow. Error: " + billingResult2.getDebugMessage());
            showBillingSetupError();
        }
    }

    /**
     * Only PURCHASED purchases proceed; pending or other states are only logged. An unacknowledged
     * purchase is acknowledged first and activated in onPurchaseAcknowledged, while an already
     * acknowledged one is activated directly.
     */
    private void verifySubPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> onPurchaseAcknowledged(purchase, billingResult));
            } else {
                Log.d(TAG, "Purchase already acknowledged");
                activatePremium(purchase);
            }
        } else {
            Log.w(TAG, "Purchase not in PURCHASED state. Current state: " + purchase.getPurchaseState());
        }
    }

    /**
     * A failed acknowledgement shows an error and skips activation.
     */
    private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase acknowledged successfully");
            activatePremium(purchase);
        } else {
            Log.e(TAG, "Error acknowledging purchase: " + billingResult.getDebugMessage());
            showErrorToast(getString(R.string.failed_to_activate_premium));
        }
    }

    private void showErrorToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs the Play order id, then runs the same backend verification used by every other route.
     */
    private void activatePremium(Purchase purchase) {
        Log.d(TAG, "activatePremium called for purchase: " + purchase.getOrderId());
        activatePremium();
    }

    /** Premium is set only from the backend's answer to /billing/verify-subscription, then the app restarts. */
    private void activatePremium() {
        new DashboardApiHelper(this).verifySubscriptionAsync(globalViewModel, new DashboardApiHelper.SubscriptionCallback() {
            @Override
            public void onSuccess(String jsonData) {
                try {
                    // Expects a top-level "data" object. Malformed JSON or a missing object falls
                    // into the catch and shows the failure toast.
                    JSONObject data = new JSONObject(jsonData).getJSONObject("data");
                    // A missing flag counts as false, so only an explicit true applies the
                    // subscription.
                    if (data.optBoolean("is_premium_user", false)) {
                        globalViewModel.applySubscription(data);
                        toast(R.string.premium_activated);
                        // Restarts only after applySubscription, so MainActivity starts with
                        // premium state already set.
                        restartApp();
                    } else {
                        toast(R.string.failed_to_activate_premium);
                    }
                } catch (Exception e) {
                    toast(R.string.failed_to_activate_premium);
                }
            }

            @Override
            public void onError(String errorMessage) {
                toast(R.string.failed_to_activate_premium);
            }
        });
    }

    /**
     * CLEAR_TOP with NEW_TASK brings MainActivity to the front and removes activities above it;
     * finish closes this screen as well.
     */
    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks owned subscriptions each time the screen resumes, to catch purchases completed
        // while it was in the background or whose listener callback was missed.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> handlePurchasesQueried(billingResult, purchases));
    }

    private void handlePurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // Already acknowledged purchases are skipped, so each resume does not call the
                // backend again for the same subscription.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    verifySubPurchase(purchase);
                }
            }
        } else {
            Log.e(TAG, "Failed to query purchases. Error: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Appends without clearing. It is used only by the query sent directly from onCreate.
     */
    private void addProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            this.productDetailsList.addAll(productDetailsList);
        }
    }

    /**
     * Starts the bKash chain. The observer is registered before the API call, so the token
     * response is delivered to onGrantTokenResponse.
     */
    private void grantBkashToken() {
        viewModel.getGrantTokenObserver().observe(OrderConfirmation.this, this::onGrantTokenResponse);
        viewModel.grantTokenApiCall();
    }

    private void onGrantTokenResponse(GrantTokenResponse grantTokenResponse) {
        if (grantTokenResponse != null) {
            try {
                // The id token is kept in Constants.sessionIdToken for the later bKash calls. Only
                // status code "0000" proceeds to createBkashPayment; any other code shows the
                // server's status message.
                Constants.sessionIdToken = grantTokenResponse.getIdToken();
                if (!"0000".equals(grantTokenResponse.getStatusCode())) {
                    Constants.pd.dismiss();
                    Toast.makeText(OrderConfirmation.this, grantTokenResponse.getStatusMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    createBkashPayment();
                    Constants.pd.dismiss();
                }
            } catch (Exception e) {
                // An exception here is only printed, so the progress dialog may stay open.
                e.printStackTrace();
            }
        } else {
            toast(R.string.refresh_failed);
            Constants.pd.dismiss();
        }
    }

    private void createBkashPayment() {
        viewModel.getCreatePaymentObserver().observe(OrderConfirmation.this, this::onCreatePaymentResponse);
        viewModel.createPaymentApiCall();
    }

    private void onCreatePaymentResponse(CreatePaymentResponse createPaymentResponse) {
        if (createPaymentResponse != null) {
            if ("0000".equals(createPaymentResponse.getStatusCode())) {
                // The payment id is saved in Constants.paymentIDBkash and also passed, with the
                // checkout URL, to BkashPaymentMethod, which handles the user's payment in its own
                // screen.
                Constants.paymentIDBkash = createPaymentResponse.getPaymentID();
                Constants.pd.dismiss();
                Intent intent = new Intent(OrderConfirmation.this, BkashPaymentMethod.class);
                intent.putExtra("bKashUrl", createPaymentResponse.getBkashURL());
                intent.putExtra("paymentID", createPaymentResponse.getPaymentID());
                startActivity(intent);
            } else {
                Toast.makeText(OrderConfirmation.this, createPaymentResponse.getStatusMessage(), Toast.LENGTH_SHORT).show();
                Constants.pd.dismiss();
            }
        } else {
            toast(R.string.refresh_failed);
            Constants.pd.dismiss();
        }
    }

    private void executeBkashPayment() {
        viewModel.getExecutePaymentObserver().observe(OrderConfirmation.this, this::onExecutePaymentResponse);

        viewModel.executePaymentApiCall();
    }

    /**
     * Any non-null execute response is passed on labelled "Successful", so activatePremium runs
     * and the backend's verification decides premium. A null response instead falls back to
     * queryBkashPayment to ask for the payment's state.
     */
    private void onExecutePaymentResponse(ExecutePaymentResponse executePaymentResponse) {
        if (executePaymentResponse != null) {
            Constants.pd.dismiss();

            showPaymentResult("Successful", executePaymentResponse.getTrxID(),
                    executePaymentResponse.getStatusCode());
        } else {
            toast(R.string.refresh_failed);

            queryBkashPayment();
        }
    }

    private void queryBkashPayment() {
        viewModel.getQueryPaymentObserver().observe(OrderConfirmation.this, this::onQueryPaymentResponse);
        viewModel.queryPaymentApiCall();
    }

    private void onQueryPaymentResponse(QueryPaymentResponse queryPaymentResponse) {
        if (queryPaymentResponse != null) {
            Constants.pd.dismiss();

            String transactionStatus = queryPaymentResponse.getTransactionStatus();
            // "Initiated" starts again from the token grant. "Completed" maps to "Payment
            // Successful", which activates premium through showPaymentResult. "Failed", "Canceled"
            // and any other status end in the failure toast.
            switch (transactionStatus) {
                case "Initiated":
                    grantBkashToken();
                    break;
                case "Completed":
                    showPaymentResult("Payment Successful", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                case "Failed":
                    showPaymentResult("Payment Failed", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                case "Canceled":
                    showPaymentResult("Payment Canceled", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                default:
                    showPaymentResult("Payment Status Unknown", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
            }
        } else {
            toast(R.string.refresh_failed);
        }
    }

    /**
     * Matches by substring, so both "Successful" and "Payment Successful" activate premium, while
     * "Payment Failed" does not. The message is only logged.
     */
    private void showPaymentResult(String status, String message, String statusCode) {
        if (status.contains("Successful")) {
            Log.d(TAG, "bKash payment " + message);
            activatePremium();
        } else {
            toast(R.string.failed_to_activate_premium);
        }
    }

    /**
     * Inflates a custom failure layout into an AlertDialog. The cross button and the retry button
     * both only dismiss the dialog.
     */
    private void showAlertDialog(String text_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmation.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.layout_alert_failed_razorpay, null);

        builder.setView(alertLayout);

        AlertDialog alertDialog = builder.create();

        // The window exists once create has run. A transparent background lets the layout's own
        // shape show instead of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        View close_btn = alertLayout.findViewById(R.id.btnCross);
        TextView retry_btn = alertLayout.findViewById(R.id.retry);
        TextView description = alertLayout.findViewById(R.id.description);
        TextView message = alertLayout.findViewById(R.id.message);

        description.setText(getString(R.string.razor_pay_issue_description));
        message.setText(text_name);
        retry_btn.setText(getString(R.string.retry));

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The progress dialog lives in a static field and belongs to this activity's window, so it
        // is dismissed here to keep it from outliving the activity.
        super.onDestroy();

        if (Constants.pd != null && Constants.pd.isShowing()) {
            Constants.pd.dismiss();
        }
    }
}
