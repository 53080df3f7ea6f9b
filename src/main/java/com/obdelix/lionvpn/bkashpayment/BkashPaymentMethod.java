/*
 * Shows a payment page in a WebView, loading the URL passed in the "bKashUrl" intent extra, and
 * watches each finished page URL for a status marker. A URL containing "status=success" sets
 * Constants.liveData to true and closes the activity. Failure or cancel markers hide the WebView
 * and show a bottom dialog whose two buttons both close the activity. The WebViewClient shows the
 * progress bar when a page starts, and the WebChromeClient updates it and hides it at 100. Both
 * callbacks and showAlertDialog read the webView and progressBar fields, which onCreate assigns
 * before loading anything.
 */
package com.obdelix.lionvpn.bkashpayment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;

public class BkashPaymentMethod extends AppCompatActivity {


    private android.app.AlertDialog alert;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkash_payment);
        // Pad the main layout by the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.bkashMainLayout),
                (view, windowInsetsCompat) -> {
                    // Padding the root by the system bar insets keeps the content clear of the
                    // status and navigation bars; the insets are returned unchanged.
                    Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(
                            insets.left,
                            insets.top,
                            insets.right,
                            insets.bottom);
                    return windowInsetsCompat;
                }
        );

        // Start of appBar Code Block
        TextView appBarTitleTV = findViewById(R.id.appbar_title_tv);
        ImageView appBarBackBtn = findViewById(R.id.back_btn);
        FrameLayout backBtnLayout = findViewById(R.id.backBtnOuterLayout);
        appBarTitleTV.setText("Bkash Payment");
        // The back icon and its surrounding frame both close the activity, so a tap on either area
        // goes back.
        appBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // End of appBar Code Block


        Intent intent = getIntent();
        // If the extra is absent this is null and no page is loaded, leaving an empty WebView.
        String bKashUrl = intent.getStringExtra("bKashUrl");

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);


        // set webViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The markers are tested in order, so a URL containing both "status=success" and
                // "status=failure" counts as success; a URL with none of the three does nothing.
                if (url != null) {
                    if (url.contains("status=success")) {
                        // Sets Constants.liveData to true for whatever observes it, then closes so
                        // the caller sees the result.
                        Constants.liveData.setValue(true);
                        finish();
                    } else if (url.contains("status=failure")) {
                        showAlertDialog(getString(R.string.failure));
                    } else if (url.contains("status=cancel")) {
                        showAlertDialog(getString(R.string.canceled));
                    }
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The null check keeps page starts from failing if the layout has no progressBar
                // view.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }


            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView; returning true tells the WebView the
                // app handled the navigation itself.
                view.loadUrl(url);
                return true;
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    // The bar is hidden only on exactly 100; pages that stop earlier leave it
                    // visible.
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });


        if (bKashUrl != null) {
            webView.loadUrl(bKashUrl);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

    }

    /**
     * Assigned in onCreate and read later by the WebView callbacks and showAlertDialog.
     */
    private WebView webView;
    private ProgressBar progressBar;

    private void showAlertDialog(String bkashPaymantStatus) {

        // Hiding the WebView keeps the finished page from showing behind the dialog.
        webView.setVisibility(View.GONE);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.alert_bottom_dialog, null);
        builder.setView(dialogView);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();


        dialogView.findViewById(R.id.close).setOnClickListener(view -> {
            alertDialog.dismiss();
            finish();
        });


        TextView title = dialogView.findViewById(R.id.title_tv);
        TextView btn = dialogView.findViewById(R.id.more_info_btn);
        TextView descriptionTV = dialogView.findViewById(R.id.category_description_tv);

        descriptionTV.setText(getString(R.string.bkash_payment_issue_description));
        btn.setText(getString(R.string.retry));
        // The status string is appended with no separator, e.g. the bkash_payment text directly
        // followed by the canceled text.
        title.setText(getString(R.string.bkash_payment) + bkashPaymantStatus);
        // Like the close control, this dismisses the dialog and finishes the activity; it starts
        // no new page load.
        btn.setOnClickListener(view -> {
            alertDialog.dismiss();
            finish();
        });


    }

}
