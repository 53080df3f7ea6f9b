/*
 * Shows the terms of use in a WebView, under a translated title, with two back controls that close
 * the screen. onCreate applies the helper's theme before inflating the layout and sets the root
 * view's insets listener. It then loads a fixed web address with JavaScript enabled.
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
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;

public class Terms extends AppCompatActivity {
    WebView webView;
    Helper helper;

    /**
     * Same as SplitTunneling's listener: pads the view from the a, b, c, d fields of the Insets
     * and returns insets unchanged.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets systemInsets = insets.d(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();

        setContentView(R.layout.activity_terms);
        ViewCompat.G(findViewById(R.id.main), Terms::applyInsets);
        TextView title = findViewById(R.id.app_bar_title);
        ImageView back = findViewById(R.id.back_button);
        FrameLayout back_icon = findViewById(R.id.background_image_back);

        title.setText(helper.getTranslatedText("terms_of_use","Terms of use"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping either the arrow or its background frame finishes the activity.
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.terms_webview);
        // JavaScript is switched on before loadUrl, so it is already enabled when the page first
        // loads.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("https://vpn-provider.example/terms/");

    }
}
