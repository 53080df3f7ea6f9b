/*
 * Support screen with three contact routes and a back button: an email chooser, an external link
 * opened in a viewing app, and an in-app chat activity. onCreate sets the layout and the inset
 * padding, gets a GlobalViewModel from the application object, and binds each button to a small
 * handler that calls one of the routines below. When no app can handle the email or link intent, a
 * short toast is shown instead of the exception propagating.
 */
package com.obdelix.lionvpn.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.utils.Utils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

public class ContactUs extends AppCompatActivity {

    public GlobalViewModel viewModel;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);

        setContentView(R.layout.activity_contact_us);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The cast requires the running application class to be MainApplication; any other class
        // would throw ClassCastException here.
        MainApplication app = (MainApplication) getApplication();
        viewModel = app.getViewModel(GlobalViewModel.class);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_email_support).setOnClickListener(this::onEmailClick);
        findViewById(R.id.btn_telegram_support).setOnClickListener(this::onTelegramClick);
        findViewById(R.id.btn_live_chat).setOnClickListener(this::onLiveChatClick);

    }

    public final void onLiveChatClick(View view) {
        openLiveChat();
    }

    private void onEmailClick(View view) {
        sendEmail();
    }

    private void onTelegramClick(View view) {
        openSupportLink();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that accept mail messages.
        emailIntent.setType("message/rfc822");

        String supportEmail = getString(R.string.support_email);

        // EXTRA_EMAIL takes a String array of recipients, even when there is only one address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

        try {
            // The send intent is wrapped in a chooser. If no app can take it, the toast in the
            // catch block is shown instead.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_using)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    public final void openSupportLink() {
        try {
            String supportLink = getString(R.string.support_telegram_url);

            // The link comes from a string resource and is checked with Utils.isSafeExternalUrl
            // before it is parsed. If the check rejects it, a toast is shown and no intent is
            // sent.
            if (!Utils.isSafeExternalUrl(supportLink)) {
                Toast.makeText(this, R.string.invalid_support_link, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportLink));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This catch covers the case where no installed app can handle the VIEW intent for the
            // link.
            Toast.makeText(this, R.string.no_browser_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    public final void openLiveChat() {
        // Uses an explicit intent to AIChatActivity inside this app. Unlike the other two routes,
        // this call has no catch around it.
        startActivity(new Intent(this, AIChatActivity.class));
    }
}
