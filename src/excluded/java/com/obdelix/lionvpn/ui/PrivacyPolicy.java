/*
 * Shows the privacy policy page in a WebView under a translated header. It pads the root view by
 * the system bar insets, and both the back icon and the frame around it close the screen. The page
 * loads from a fixed address with JavaScript turned on.
 */
package com.obdelix.lionvpn.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;

public class PrivacyPolicy extends AppCompatActivity {
    Helper helper;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout picks it up.
        helper = new Helper(this);
        helper.setTheme();

        setContentView(R.layout.activity_privacy_policy);
        ViewCompat.G(findViewById(R.id.main), (v, windowInset) -> {
            // 7 selects the system bars
            Insets systemBars = windowInset.d(7);
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return windowInset;
        });

        TextView headerTitle = findViewById(R.id.header_title);
        ImageView backButton = findViewById(R.id.back_button);
        FrameLayout back = findViewById(R.id.layout_back);

        headerTitle.setText(helper.getTranslatedText("privacy_policy", "Privacy Policy"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The surrounding frame also closes the screen, which gives a larger tap area than the
        // icon alone.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.web_view);
        // JavaScript is enabled before loadUrl, so the page's scripts already run on the first
        // load.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("https://docs.example/privacy-policy/");
    }
}
