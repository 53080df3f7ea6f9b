/*
 * Shows the details of one manual payment gateway passed in through intent extras, lets the user
 * copy a text credential or save a QR image, and sends the typed transaction ID to the backend.
 * onCreate must run readIntentExtras before populateViews, because the views are filled from the
 * fields it sets. A tap on submit runs submitPayment, which checks the input and calls
 * startSubmission; that opens a progress dialog and runs sendPaymentRequest on a new thread. The
 * network thread posts exactly one of onSubmitResult, onSubmitFailed or onSubmitException back to
 * the main looper, and each of them dismisses the shared progressDialog. A successful result is
 * stored as a PaymentRequest in the GlobalViewModel and confirmed with a dialog whose done button
 * closes the screen.
 */
package com.obdelix.lionvpn.screens;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.PaymentRequest;
import com.obdelix.lionvpn.utils.ApiResponseDecryptor;
import com.obdelix.lionvpn.utils.Bridge;
import com.obdelix.lionvpn.utils.JWTUtil;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.utils.Utils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.Locale;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ManualPaymentSubmission extends AppCompatActivity {

    /**
     * Scoped to this activity by ViewModelProvider; sendPaymentRequest takes the HTTP client,
     * device info, device ID, country and region from it, and onSubmitResult records accepted
     * requests in it.
     */
    public GlobalViewModel viewModel;

    // Views
    public ImageView backButton;
    public ImageView gatewayImage;
    public ImageView copyCredentialButton;
    public ImageView credentialImage;
    public LinearLayout credentialBox;
    public LinearLayout qrCodeContainer;
    public LinearLayout saveQrCodeButton;
    public TextView titleText;
    public TextView gatewayNameView;
    public TextView credentialView;
    public TextView instructionView;
    public TextView productInfoView;
    public TextView paymentAmountView;
    public EditText transactionIdInput;
    public ImageView pasteButton;
    public Button submitButton;
    /**
     * Null until the first submission; startSubmission replaces it each time, and the three result
     * callbacks dereference it, so they depend on startSubmission having run first.
     */
    public ProgressDialog progressDialog;

    // Intent data
    public String gatewayId;
    public String gatewayName;
    public String credential;
    public String instruction;
    /**
     * Defaults to 0 when the extra is absent, and is then shown as "0 days" and used as the
     * fallback day count in onSubmitResult.
     */
    public int gatewayDays;
    public String gatewayImageUrl;
    public String productName;
    public String productPrice;
    /**
     * Defaults to 0.0 when absent; any value above 0 makes the screen show and send this formatted
     * number instead of the productPrice string.
     */
    public double productPriceUsd;

    @Override
    public void attachBaseContext(Context context) {
        // Wraps the base context with the saved language before any resource lookup, so getString
        // calls on this screen resolve in the app's chosen language.
        super.attachBaseContext(LanguageHelper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_manual_payment_submission);

        // Because EdgeToEdge draws under the system bars, the root view is padded by their sizes
        // on the left, top and right; the bottom padding is left at 0.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
            return insets;
        });

        viewModel = new ViewModelProvider(this).get(GlobalViewModel.class);

        // readIntentExtras fills the fields that populateViews reads, and initViews must find the
        // views before setupListeners and populateViews use them.
        readIntentExtras();
        initViews();
        setupListeners();
        populateViews();
    }

    @Override
    protected void onDestroy() {
        // A request still running finishes without this screen; its dialog must not outlive it.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    public final void readIntentExtras() {
        Intent intent = getIntent();
        // With no intent every extra field keeps its default, null or 0, and populateViews skips
        // the parts that test for null.
        if (intent == null) return;
        gatewayId = intent.getStringExtra("gateway_id");
        gatewayName = intent.getStringExtra("gateway_name");
        credential = intent.getStringExtra("gateway_credential");
        instruction = intent.getStringExtra("gateway_instruction");
        gatewayDays = intent.getIntExtra("gateway_days", 0);
        gatewayImageUrl = intent.getStringExtra("gateway_img");
        productName = intent.getStringExtra("product_name");
        productPrice = intent.getStringExtra("product_price");
        productPriceUsd = intent.getDoubleExtra("product_usd", 0.0);
    }

    private void initViews() {
        backButton = findViewById(R.id.ivBack);
        gatewayImage = findViewById(R.id.ivGatewayImage);
        copyCredentialButton = findViewById(R.id.ivCopyCredential);
        credentialImage = findViewById(R.id.ivCredentialImage);
        credentialBox = findViewById(R.id.credentialBox);
        qrCodeContainer = findViewById(R.id.qrCodeContainer);
        saveQrCodeButton = findViewById(R.id.btnSaveQrCode);
        titleText = findViewById(R.id.tvTitle);
        gatewayNameView = findViewById(R.id.tvGatewayName);
        credentialView = findViewById(R.id.tvCredential);
        instructionView = findViewById(R.id.tvInstruction);
        productInfoView = findViewById(R.id.tvProductInfo);
        paymentAmountView = findViewById(R.id.tvPaymentAmount);
        transactionIdInput = findViewById(R.id.etTransactionId);
        pasteButton = findViewById(R.id.ivPasteTransactionId);
        submitButton = findViewById(R.id.btnSubmitPayment);
    }

    private void setupListeners() {
        // findViewById returns null when an ID is not in the inflated layout, so each listener is
        // attached only when its view was found.
        if (backButton != null)
            backButton.setOnClickListener(this::onBackClicked);
        if (submitButton != null)
            submitButton.setOnClickListener(this::onSubmitClicked);
        if (copyCredentialButton != null)
            copyCredentialButton.setOnClickListener(this::onCopyCredentialClicked);
        if (pasteButton != null)
            pasteButton.setOnClickListener(this::onPasteClicked);
    }

    public final void populateViews() {
        if (gatewayName != null) gatewayNameView.setText(gatewayName);
        if (instruction != null) instructionView.setText(instruction);

        if (credential != null && !credential.isEmpty()) {
            if (isHttpUrl(credential)) {
                // Show QR code
                if (credentialBox != null) credentialBox.setVisibility(View.GONE);
                if (qrCodeContainer != null) qrCodeContainer.setVisibility(View.VISIBLE);

                if (credentialImage != null) {
                    Glide.with(this)
                            .load(credential)
                            .placeholder(R.drawable.icon_subscription)
                            .error(R.drawable.icon_subscription)
                            .into(credentialImage);
                }

                // Setup save QR button
                if (saveQrCodeButton != null) {
                    // The save button gets a listener only in this QR branch, so with a text
                    // credential it does nothing when tapped.
                    saveQrCodeButton.setOnClickListener(this::onSaveQrClicked);
                }
            } else {
                // Show text credential
                if (credentialBox != null) credentialBox.setVisibility(View.VISIBLE);
                if (qrCodeContainer != null) qrCodeContainer.setVisibility(View.GONE);
                if (credentialView != null) credentialView.setText(credential);
            }
        }

        if (productName != null) {
            // For example, 4.5 becomes "$4.50". This format uses the device's default locale, so
            // the decimal separator follows it, while submitPayment always sends a point.
            String displayPrice = productPriceUsd > 0
                    ? String.format("$%.2f", productPriceUsd)
                    : productPrice;
            // With "Basic", a price of 4.5 and 30 days this gives "Plan: Basic | Price: $4.50 |
            // Duration: 30 days".
            String info = "Plan: " + productName +
                    " | Price: " + displayPrice +
                    " | Duration: " + gatewayDays + " days";
            productInfoView.setText(info);
            paymentAmountView.setText(displayPrice);
        }

        if (gatewayImage != null) {
            // The gateway logo is loaded only when the URL is non-empty and passes
            // Utils.isSafeHttpsUrl; otherwise the subscription icon is shown.
            if (gatewayImageUrl != null && !gatewayImageUrl.isEmpty() && Utils.isSafeHttpsUrl(gatewayImageUrl)) {
                Glide.with(this)
                        .load(gatewayImageUrl)
                        .placeholder(R.drawable.icon_subscription)
                        .into(gatewayImage);
            } else {
                gatewayImage.setImageResource(R.drawable.icon_subscription);
            }
        }
    }

    public final boolean isHttpUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        String lower = value.toLowerCase().trim();
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    public final void saveQrImage() {
        if (credentialImage == null) return;

        credentialImage.setDrawingCacheEnabled(true);
        credentialImage.buildDrawingCache();
        // While the placeholder or error icon is shown there is no loaded bitmap to save.
        android.graphics.drawable.Drawable drawable = credentialImage.getDrawable();
        // Only a BitmapDrawable yields a bitmap; any other drawable type takes the failure branch
        // below.
        android.graphics.Bitmap bitmap = drawable instanceof android.graphics.drawable.BitmapDrawable
                ? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() : null;

        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.qr_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The app name is read from the carrier SDK's resources, the same string sent in the
        // app-name header.
        String appName = getString(unified.vpn.sdk.carrier.R.string.app_name);
        // Each character that is not an ASCII letter or digit becomes an underscore, so "My App"
        // and "Pay Now" give "My_App_Pay_Now_QR.png". A null gateway name falls back to "Payment".
        String safeAppName = appName.replaceAll("[^a-zA-Z0-9]", "_");
        String safeGatewayName = gatewayName != null
                ? gatewayName.replaceAll("[^a-zA-Z0-9]", "_")
                : "Payment";
        String fileName = safeAppName + "_" + safeGatewayName + "_QR.png";

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // MediaStore.Downloads and RELATIVE_PATH exist from API 29 on; the file is placed in
            // the shared Downloads folder without a storage permission.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            android.net.Uri uri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // If the insert or openOutputStream returns null, nothing is written and no toast is
            // shown.
            if (uri != null) {
                java.io.OutputStream fos = getContentResolver().openOutputStream(uri);
                if (fos != null) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    Toast.makeText(this, getString(R.string.qr_saved_to_downloads), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, getString(R.string.qr_save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBackClicked(View view) { finish(); }
    public final void onSubmitClicked(View view) { submitPayment(); }

    public final void onCopyCredentialClicked(View view) {
        if (credential == null || credential.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a description of the clip; the clipboard receives the credential
        // string itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("Payment Credential", credential));
        Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    public final void onSaveQrClicked(View view) { saveQrImage(); }

    /**
     * Runs on the main thread. Server values in data take priority, and local ones fill the gaps:
     * method_name falls back to gatewayName, transaction_id to the typed ID, days to gatewayDays
     * and status to "pending". A response with success true but no data object goes to the error
     * toast with the server message.
     */
    public final void onSubmitResult(boolean success, JSONObject data, String transactionId, String finalAmount, String message) {
        progressDialog.dismiss();
        if (success && data != null) {
            PaymentRequest paymentRequest = new PaymentRequest(
                    data.optString("id", ""),
                    data.optString("method_name", gatewayName),
                    credential,
                    data.optString("transaction_id", transactionId),
                    null,
                    finalAmount,
                    data.optInt("days", gatewayDays),
                    data.optString("status", "pending"),
                    null,
                    data.optString("created_at", ""),
                    ""
            );
            viewModel.addPaymentRequest(paymentRequest);
            // A screen closed or rotated mid-request can no longer show a dialog.
            if (!isDestroyed()) showSuccessDialog(message);
        } else {
            Toast.makeText(this, getString(R.string.payment_submit_error, message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the HTTP response has no body to parse.
     */
    public final void onSubmitFailed() {
        progressDialog.dismiss();
        Toast.makeText(this, getString(R.string.payment_submit_failed), Toast.LENGTH_SHORT).show();
    }

    public final void onSubmitException(Exception e) {
        progressDialog.dismiss();
        // An exception with no message is formatted into the error string as "null".
        Toast.makeText(this, getString(R.string.payment_submit_error, e.getMessage()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Closing both the dialog and the activity returns the user to the previous screen after a
     * successful submission.
     */
    public final void onSuccessDoneClicked(Dialog dialog, View v) { dialog.dismiss(); finish(); }

    /**
     * Only the first clip item is used, as plain text. When a clip exists but its first item has
     * no text, the field is unchanged and no toast appears; the empty-clipboard toast shows only
     * when there is no primary clip at all.
     */
    public final void onPasteClicked(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                CharSequence pasteData = clipData.getItemAt(0).getText();
                if (pasteData != null && transactionIdInput != null) {
                    transactionIdInput.setText(pasteData);
                    transactionIdInput.setSelection(transactionIdInput.getText().length());
                    Toast.makeText(this, getString(R.string.pasted_from_clipboard), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.clipboard_empty), Toast.LENGTH_SHORT).show();
        }
    }

    public final void submitPayment() {
        // Surrounding whitespace is removed before the empty check, so an input of only spaces is
        // rejected.
        String transactionId = transactionIdInput.getText().toString().trim();
        if (transactionId.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_transaction_id), Toast.LENGTH_SHORT).show();
            return;
        }
        // The amount sent has no currency sign. For example, 4.5 becomes "4.50". When the USD
        // price is 0 or less (0.0 is the default when the extra is absent), the raw productPrice
        // string is sent instead, and that may be null. The decimal separator is always a point,
        // whatever the app's language.
        String finalAmount = productPriceUsd > 0
                ? String.format(Locale.US, "%.2f", productPriceUsd)
                : productPrice;
        startSubmission(transactionId, finalAmount);
    }

    /**
     * The dialog cannot be cancelled, so the back key cannot close it while the request runs. The
     * plain thread is not tied to the activity's lifecycle.
     */
    public final void startSubmission(String transactionId, String finalAmount) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting payment request...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() -> sendPaymentRequest(transactionId, finalAmount)).start();
    }

    /**
     * Runs off the main thread, and any exception is routed to onSubmitException on the main
     * thread, including JSON, network and decryption errors.
     */
    public final void sendPaymentRequest(String transactionId, String finalAmount) {
        try {
            Bridge bridge = new Bridge();
            String apiURL = bridge.getAPIBaseURL() + "/billing/manual-payment";

            JSONObject json = new JSONObject();
            json.put("gateway_id", gatewayId);
            json.put("method_name", gatewayName);
            json.put("method_credential", credential);
            json.put("transaction_id", transactionId);
            // org.json's put with a null value removes the key, so screenshot_link is never in the
            // body, and gateway_id or amount are left out whenever they are null.
            json.put("screenshot_link", null);
            json.put("amount", finalAmount != null ? finalAmount : null);

            json.toString();

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), json.toString());
            JWTUtil jwtUtil = new JWTUtil();
            String jwtToken = jwtUtil.createToken(viewModel.buildDeviceInfo(), 300);
            // If the device ID, saved language, country or region is null, requireNonNull throws
            // and the user sees the error toast; only the device ID is actually sent.
            String deviceId = Objects.requireNonNull(viewModel.observeDeviceId().getValue());
            Objects.requireNonNull(LanguageHelper.getSavedLanguage(this));
            Objects.requireNonNull(viewModel.observeUserCountry().getValue());
            Objects.requireNonNull(viewModel.userRegion.getValue());

            Request request = new Request.Builder()
                    .url(apiURL)
                    .post(body)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + jwtToken)
                    .header("device-id", deviceId)
                    .header("Content-Type", "application/json")
                    .header("app-name", getApplication().getString(unified.vpn.sdk.carrier.R.string.app_name))
                    .build();

            // Try-with-resources closes the response. The outcome depends on the body's success
            // flag, not on the HTTP status, so an error status with a JSON body still reaches
            // onSubmitResult.
            try (Response response = viewModel.getHttpClient().newCall(request).execute()) {
                response.code();

                if (response.body() != null) {
                    String responseString = response.body().string();
                    // A body that is not valid JSON after decryption makes the JSONObject
                    // constructor throw, which ends in onSubmitException.
                    String decryptedResponse = ApiResponseDecryptor.decryptIfEncrypted(responseString);
                    JSONObject responseJson = new JSONObject(decryptedResponse);

                    boolean success = responseJson.optBoolean("success", false);
                    // When the server sends no message, this default text is used in the success
                    // dialog or in the error toast.
                    String message = responseJson.optString("message", "Payment request submitted");
                    JSONObject data = responseJson.optJSONObject("data");

                    // Views, toasts and dialogs must be used on the main thread, so the result is
                    // handed over through the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        onSubmitResult(success, data, transactionId, finalAmount, message);
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(this::onSubmitFailed);
                }
            }

        } catch (Exception e) {
            e.getMessage();
            new Handler(Looper.getMainLooper()).post(() -> onSubmitException(e));
        }
    }

    public final void showSuccessDialog(String message) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment_success);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog takes 90% of the screen width; on a 1080-pixel-wide display that is 972
            // pixels.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            dialog.getWindow().setAttributes(lp);
        }

        TextView messageView = dialog.findViewById(R.id.tv_message);
        // A null or empty server message leaves the text set in the dialog layout unchanged.
        if (messageView != null && message != null && !message.isEmpty()) {
            messageView.setText(message);
        }

        LinearLayout doneButton = dialog.findViewById(R.id.btn_done);
        if (doneButton != null) {
            // The dialog cannot be cancelled, so this button is the only way to close it, and it
            // also finishes the activity.
            doneButton.setOnClickListener(v -> onSuccessDoneClicked(dialog, v));
        }

        dialog.show();
    }
}
