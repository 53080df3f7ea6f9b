/*
 * Runs a purchase through Stripe's PaymentSheet and separately polls the app's billing server to
 * confirm it. startPayment stores the amount, currency, optional product id, day count and country
 * in fields, and createPaymentIntent posts them to the server. A successful reply fills
 * clientSecret and paymentIntentId, which presentPaymentSheet hands to the sheet on the UI thread.
 * The sheet's outcome arrives in onPaymentSheetResult, which reports to the stored callback and
 * then clears both fields. merchantName, read when the sheet is configured, is only set by
 * configure, and startVerification polls the verify endpoint on its own, with up to five retries
 * two seconds apart.
 */
package com.obdelix.lionvpn.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdelix.lionvpn.network.DecryptionInterceptor;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stripe PaymentSheet Helper
 *
 * - Configures PaymentSheet
 * - Creates PaymentIntent (amount + currency + optional product_id)
 * - Presents PaymentSheet UI
 * - Verifies payment via /billing/stripe-verify-payment/{id} with retries
 */
public class StripeHelper {

    private final ComponentActivity activity;
    private final OkHttpClient httpClient;

    private final String baseUrl;
    private final String authToken;

    private PaymentSheet paymentSheet;

    private String publishableKey;
    private String merchantName;

    /**
     * Set from the create-intent reply and reset to null after every sheet result, so
     * presentPaymentSheet refuses to show the sheet until a fresh intent has been created.
     */
    private String clientSecret;
    private String paymentIntentId;
    /**
     * Only the payment flow uses this field; verification carries its own callback through each
     * retry as a parameter.
     */
    private StripeCallback callback;
    private boolean paymentConfigured = false;

    // Pending payment params
    private int amountCents;
    private String currency;
    private String productId;
    private int days;
    private String countryCode;

    /**
     * Payment-flow results reach this through runOnUiThread or the sheet's result, except when
     * building the request body fails, which calls onError synchronously on the caller's thread.
     */
    public interface StripeCallback {
        void onCancel();
        void onError(String error);
        void onSuccess(String paymentIntentId);
    }

    public StripeHelper(@NonNull ComponentActivity activity, @NonNull String baseUrl, @NonNull String authToken) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.authToken = authToken;

        // Every server reply passes through DecryptionInterceptor before the callbacks below parse
        // it as JSON.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new DecryptionInterceptor())
                .build();

        // PaymentSheet registers for activity results, which AndroidX allows only before the
        // activity is started, so the helper must be constructed before that point.
        createPaymentSheet();
    }

    // ---------------------------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------------------------

    /** Configure Stripe PaymentSheet with publishable key & merchant name. */
    public void configure(@NonNull String publishableKey, @NonNull String merchantName) {
        this.publishableKey = publishableKey;
        this.merchantName = merchantName;
        this.paymentConfigured = true;

        // The flag is raised first and lowered again if Stripe's init throws, so it ends true only
        // when init succeeded.
        try {
            PaymentConfiguration.init(activity, publishableKey);
        } catch (Exception e) {
            paymentConfigured = false;
        }
    }

    /** Start Stripe payment flow. */
    public void startPayment(int amountCents,
                             @NonNull String currency,
                             @Nullable String productId, int days, String cca2,
                             @NonNull StripeCallback callback) {

        // Each call replaces the stored parameters and callback, so a reply still in flight from
        // an earlier call reports to the newest callback.
        this.amountCents = amountCents;
        this.currency = currency;
        this.productId = productId;
        this.days = days;
        this.countryCode = cca2;
        this.callback = callback;

        createPaymentIntent();
    }

    // ---------------------------------------------------------------------------------------------
    // Internals (PaymentSheet + Server calls)
    // ---------------------------------------------------------------------------------------------

    private void createPaymentSheet() {
        paymentSheet = new PaymentSheet(activity, this::onPaymentSheetResult);
    }

    private void createPaymentIntent() {
        try {
            JSONObject body = new JSONObject();
            body.put("amount_cents", amountCents);
            body.put("currency", currency);

            // days is sent only when positive and product_id only when non-null; the country code
            // is never sent and is used only for the billing address.
            if (days > 0) {
                body.put("days", days);
            }

            if (productId != null) {
                body.put("product_id", productId);
            }

            // baseUrl is concatenated as is, so a trailing slash on it would produce a double
            // slash in the path.
            String url = baseUrl + "/billing/stripe-create-payment-intent";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + authToken)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                    .build();

            // enqueue delivers on an OkHttp background thread, which is why every outcome is
            // posted to the UI thread; the two intent fields are written on that background thread
            // before the post.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    activity.runOnUiThread(() -> onNetworkError(e));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        // The HTTP status code is not checked; the outcome rests on the JSON
                        // "success" flag. An empty body, a missing "data" object or a missing key
                        // throws JSONException and ends in onInvalidResponse.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        if (jsonResponse.optBoolean("success", false)) {
                            JSONObject data = jsonResponse.getJSONObject("data");

                            clientSecret = data.getString("clientSecret");
                            paymentIntentId = data.getString("paymentIntentId");

                            activity.runOnUiThread(() -> presentPaymentSheet());

                        } else {
                            String errorMsg = jsonResponse.optString("message", "Failed to create payment");
                            activity.runOnUiThread(() -> onServerMessage(errorMsg));
                        }

                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> onInvalidResponse());
                    }
                }
            });

        } catch (JSONException e) {
            if (callback != null) {
                callback.onError("Failed to create payment request");
            }
        }
    }

    private void presentPaymentSheet() {
        // Both guards report through the callback instead of throwing, because this runs inside a
        // runOnUiThread task.
        if (paymentSheet == null) {
            if (callback != null) callback.onError("PaymentSheet not initialized");
            return;
        }

        if (clientSecret == null) {
            if (callback != null) callback.onError("Payment not ready");
            return;
        }

        // The country is trimmed and upper-cased only if it is exactly two letters: " de " becomes
        // "DE", while null, "" or "USA" fall back to "US".
        String billingCountry = (countryCode != null && countryCode.trim().matches("[A-Za-z]{2}")) ?
                countryCode.trim().toUpperCase() : "US";

        PaymentSheet.BillingDetails billingDetails = new PaymentSheet.BillingDetails.Builder()
                .address(new PaymentSheet.Address.Builder().country(billingCountry).build())
                .build();

        // Google Pay runs in the production environment with the same country code as the billing
        // address.
        PaymentSheet.GooglePayConfiguration googlePay =
                new PaymentSheet.GooglePayConfiguration(PaymentSheet.GooglePayConfiguration.Environment.Production,
                        billingCountry);

        PaymentSheet.Configuration config =
                new PaymentSheet.Configuration.Builder(merchantName)
                        .defaultBillingDetails(billingDetails)
                        .allowsDelayedPaymentMethods(true)
                        .googlePay(googlePay)
                        .build();

        paymentSheet.presentWithPaymentIntent(clientSecret, config);
    }

    private void onPaymentSheetResult(PaymentSheetResult paymentSheetResult) {
        // Completed reports the id captured when the intent was created; the server has not
        // confirmed anything at this point, which is what startVerification is for.
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            if (callback != null) {
                callback.onSuccess(paymentIntentId);
            }

        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            if (callback != null) {
                callback.onCancel();
            }

        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            PaymentSheetResult.Failed failed = (PaymentSheetResult.Failed) paymentSheetResult;
            if (callback != null) {
                callback.onError(failed.getError().getLocalizedMessage());
            }
        }

        // Cleared after every result, including cancel and failure, so a new sheet needs a new
        // startPayment and intent.
        clientSecret = null;
        paymentIntentId = null;
    }

    private void onNetworkError(@NonNull IOException e) {
        if (callback != null) {
            callback.onError("Network error: " + e.getMessage());
        }
    }

    private void onServerMessage(@NonNull String message) {
        if (callback != null) {
            callback.onError(message);
        }
    }

    private void onInvalidResponse() {
        if (callback != null) {
            callback.onError("Invalid server response");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Verification
    // ---------------------------------------------------------------------------------------------

    public void startVerification(@NonNull String paymentId, @NonNull StripeCallback callback) {
        // Attempts run from 0 to 5, so there are at most six requests and five two-second waits
        // before the final error.
        verifyPaymentStatus(paymentId, callback, 0);
    }

    private void verifyPaymentStatus(@NonNull String paymentId,
                                     @NonNull StripeCallback callback,
                                     int attempt) {
        String url = baseUrl + "/billing/stripe-verify-payment/" + paymentId;

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + authToken)
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A transport failure is retried like any other unconfirmed state, until attempt
                // reaches 5.
                if (attempt < 5) {
                    retryVerifyAfterDelay(paymentId, callback, attempt);
                } else {
                    activity.runOnUiThread(() ->
                            callback.onError("Unable to verify payment. Please contact support."));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    JSONObject jsonResponse = new JSONObject(responseBody);

                    if (jsonResponse.optBoolean("success", false)) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        // Both conditions are required: a reply with status "succeeded" but
                        // is_premium_activated false falls to the final else branch and is
                        // retried.
                        boolean isPremiumActivated = data.optBoolean("is_premium_activated", false);
                        String status = data.optString("status", "");

                        if (isPremiumActivated && "succeeded".equals(status)) {
                            activity.runOnUiThread(() -> callback.onSuccess(paymentId));

                        } else if ("processing".equals(status) || "requires_capture".equals(status)) {
                            if (attempt < 5) {
                                retryVerifyAfterDelay(paymentId, callback, attempt);
                            } else {
                                activity.runOnUiThread(() ->
                                        callback.onError("Unable to verify payment. Please contact support."));
                            }

                        } else if ("requires_payment_method".equals(status) || "canceled".equals(status)) {
                            activity.runOnUiThread(() ->
                                    callback.onError("Payment was not completed"));

                        } else {
                            if (attempt < 5) {
                                retryVerifyAfterDelay(paymentId, callback, attempt);
                            } else {
                                activity.runOnUiThread(() ->
                                        callback.onError("Unable to verify payment. Please contact support."));
                            }
                        }

                    } else {
                        // A reply whose "success" flag is false or absent is treated as not yet
                        // confirmed and retried.
                        if (attempt < 5) {
                            retryVerifyAfterDelay(paymentId, callback, attempt);
                        } else {
                            activity.runOnUiThread(() ->
                                    callback.onError("Unable to verify payment. Please contact support."));
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing "data" object is also retried; only after
                    // attempt 5 does the user see the support message.
                    if (attempt < 5) {
                        retryVerifyAfterDelay(paymentId, callback, attempt);
                    } else {
                        activity.runOnUiThread(() ->
                                callback.onError("Unable to verify payment. Please contact support."));
                    }
                }
            }
        });
    }

    private void retryVerifyAfterDelay(@NonNull String paymentId,
                                       @NonNull StripeCallback callback,
                                       int attempt) {
        // The retry is posted to the main looper; the new request is enqueued from there while its
        // callbacks again run on an OkHttp thread. For example, attempt 2 schedules attempt 3
        // after 2000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                verifyPaymentStatus(paymentId, callback, attempt + 1), 2000);
    }
}
