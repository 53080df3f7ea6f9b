/*
 * Shows one manual payment method next to the selected subscription, lets the user copy the
 * method's credential, and submits a transaction id plus the user's own credential for
 * verification. The method details come from public static fields on this class, and the
 * subscription text comes from static fields on OrderConfirmation, so both must be filled before
 * this screen starts. On submit, empty fields are rejected, a loading dialog is shown and an API
 * request is sent. Its callback posts to the main thread. A success records a local purchase entry
 * and opens Premium, and any failure shows a toast.
 */
package com.obdelix.lionvpn.ui;

import M6.N_2;
import M6.k_2;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.ManualPurchaseHistoryInstance;

import java.io.IOException;

import org.json.JSONArray;

public class ManualPayment extends AppCompatActivity {

    /**
     * These fields are shared across instances and read in onCreate. Each starts as an empty
     * string, so any value not set before launch shows as blank text.
     */
    public static String IMAGE_LINK = "", METHOD_NAME = "", CREDENTIAL = "", INSTRUCTION = "", STATUS = "", UPDATED_AT = "";
    Helper helper;
    ApiBuilder apiBuilder;
    ImageView logo;
    TextView name, credential, details, sub_price, sub_title, sub_description;
    EditText et_user_trx_id, et_user_credential;
    TextView btn_submit;
    LinearLayout btn_credential;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_manual_payment);

        ViewCompat.G(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        apiBuilder = new ApiBuilder(this);
        // init() runs here, before the client and request builder are used in the submit handler.
        apiBuilder.init();


        try {
            // Refills the shared method list from the cached JSON only when it is empty; a missing
            // or malformed cache is printed and otherwise ignored.
            if (ApiBuilder.manualPaymentMethodInstances.isEmpty()) {
                String cache = helper.getString("processManualPaymentMethods");
                JSONArray jsonObject1 = new JSONArray(cache);
                ApiBuilder.processManualPaymentMethods(jsonObject1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        TextView header_title = findViewById(R.id.header_title);
        ImageView header_back = findViewById(R.id.header_back);
        FrameLayout header_close = findViewById(R.id.header_close);

        header_title.setText(helper.getTranslatedText("manual_payment", "Manual Payment"));
        header_back.setOnClickListener(view -> finish());
        header_close.setOnClickListener(view -> finish());


        logo = findViewById(R.id.iv_flag_icon);
        name = findViewById(R.id.tv_language_name);
        sub_price = findViewById(R.id.sub_price);
        sub_description = findViewById(R.id.sub_description);
        sub_title = findViewById(R.id.sub_title);
        details = findViewById(R.id.tv_payment_instruction);
        credential = findViewById(R.id.tv_credential_text);
        btn_credential = findViewById(R.id.btn_copy_credential);
        et_user_trx_id = findViewById(R.id.et_trx_id);
        et_user_credential = findViewById(R.id.et_credential);
        btn_submit = findViewById(R.id.btn_submit);

        // These values are read once here, so changes to OrderConfirmation after the screen opens
        // are not shown.
        sub_price.setText(OrderConfirmation.SUB_PRICE);
        sub_title.setText(OrderConfirmation.SUB_NAME);
        sub_description.setText(OrderConfirmation.SUB_DESCRIPTION);

        h5.n_2.d().e(IMAGE_LINK).a(logo);

        name.setText(METHOD_NAME);
        details.setText(INSTRUCTION);
        credential.setText(CREDENTIAL);

        // Copies the static CREDENTIAL for the method, not the text the user types into the
        // credential field.
        btn_credential.setOnClickListener(view -> copyToClipboard(CREDENTIAL));


        TextView header_payment_instruction = findViewById(R.id.header_payment_instruction);
        TextView header_credential = findViewById(R.id.header_credential);
        TextView form_submission = findViewById(R.id.form_submission);

        header_payment_instruction.setText(helper.getTranslatedText("instruction", "Instruction"));
        header_credential.setText(helper.getTranslatedText("txt_credentials", "Credentials"));
        form_submission.setText(helper.getTranslatedText("form_submission", "Form submission"));
        et_user_credential.setHint(helper.getTranslatedText("txt_credentials", "Credentials"));
        et_user_trx_id.setHint(helper.getTranslatedText("trx_id", "Transaction ID"));
        btn_submit.setHint(helper.getTranslatedText("btn_submit", "Submit"));

        // Reads both fields at tap time; nothing is trimmed before it is checked or sent.
        btn_submit.setOnClickListener(view -> {
            String new_user_credential = et_user_credential.getText().toString();
            String new_user_trx_id = et_user_trx_id.getText().toString();

            // Only the first empty field gets focus and an error, with the credential checked
            // before the transaction id. A value of only spaces is not empty and passes.
            if (new_user_credential.isEmpty()) {
                et_user_credential.requestFocus();
                et_user_credential.setError(helper.getTranslatedText("valid_credential", "Enter a valid credential!"));
            } else if (new_user_trx_id.isEmpty()) {
                et_user_trx_id.requestFocus();
                et_user_trx_id.setError(helper.getTranslatedText("valid_trx_id", "Enter a valid transaction id!"));
            } else {
                e5.a_2 loadingDialog = new e5.a_2(ManualPayment.this);

                // Build the loading dialog from its data-bound layout
                Dialog dialog = loadingDialog.a;
                Context dialogContext = loadingDialog.b;
                View dialogView = LayoutInflater.from(dialogContext).inflate(R.layout.dialog_loading, null, false);
                // The view is bound through DataBindingUtil and then cast below to the loading
                // layout's binding class, whose l field holds the progress bar.
                ViewDataBinding binding = DataBindingUtil.a.getDataBinder(null, dialogView, R.layout.dialog_loading);
                dialog.setContentView(binding.c);
                // A ColorDrawable of 0 is fully transparent, so the window draws nothing behind
                // the dialog layout's own content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                loadingDialog.b();
                f5.g_2 loadingBinding = (f5.g_2) binding;
                // Tints the indeterminate progress with colorPrimary, resolved from the dialog's
                // context.
                loadingBinding.l.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.c(dialogContext, R.color.colorPrimary)));
                loadingDialog.c();

                // The callbacks reach the loading dialog through this one-element array.
                final e5.a_2[] d = {loadingDialog};

                // Sends the device id, this method's name and credential, the user's transaction
                // id and credential, the status "verifying" and a message naming the subscription.
                // f() is given the callback below.
                k_2 call = apiBuilder.getApiClient().b(apiBuilder.submitManualPaymentRequest(helper.getDeviceId(), METHOD_NAME, CREDENTIAL, new_user_trx_id, new_user_credential, "verifying", "Your " + OrderConfirmation.SUB_NAME + " premium will be activated after verifying the payment. Please wait."));
                call.f(new M6.l_2() {
                    @Override
                    public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                        // Network failures and non-success responses end the same way: the dialog
                        // wrapper's a() is called and the same failure toast is shown.
                        ManualPayment.this.runOnUiThread(() -> {
                            d[0].a();
                            Toast.makeText(ManualPayment.this, helper.getTranslatedText("failed_to_activate_premium", "Failed to activate premium, Contact support!"), Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                        // Every branch hops to runOnUiThread before touching the dialog, toasts or
                        // activities.
                        if (response.A()) {
                            ManualPayment.this.runOnUiThread(() -> {
                                d[0].a();
                                Toast.makeText(ManualPayment.this, helper.getTranslatedText("thankyou_for_manual_purchase", "Thank you for purchase, your premium will be activated after verifying the payment!"), Toast.LENGTH_SHORT).show();
                                // Appends the same fields to the shared history list, with the
                                // literal "time" as the last value. It then opens Premium and
                                // finishes, so Back does not return to this form.
                                ApiBuilder.manualPurchaseHistoryInstances.add(new ManualPurchaseHistoryInstance(METHOD_NAME, CREDENTIAL, new_user_trx_id, new_user_credential, helper.getDeviceId(), "verifying", "Your " + OrderConfirmation.SUB_NAME + " premium will be activated after verifying the payment. Please wait.", "time"));
                                startActivity(new Intent(ManualPayment.this, Premium.class));
                                finish();
                            });
                        } else {
                            ManualPayment.this.runOnUiThread(() -> {
                                d[0].a();
                                Toast.makeText(ManualPayment.this, helper.getTranslatedText("failed_to_activate_premium", "Failed to activate premium, Contact support!"), Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        });

    }

    /**
     * Puts the text on the clipboard under the label "Copied Text" and confirms with a translated
     * toast.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, helper.getTranslatedText("text_copied", "Text copied to clipboard"), Toast.LENGTH_SHORT).show();
    }

}
