/*
 * Shows a static terms screen with localized resources and edge-to-edge layout; its only
 * interaction is a back button that closes the activity.
 */
package com.obdelix.lionvpn.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;

public class TermsAndConditions extends AppCompatActivity {

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);

        setContentView(R.layout.activity_terms_and_conditions);

        // Pads the root by the system-bar insets so the text is not drawn under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        ImageView backButton = findViewById(R.id.btn_back);
        // The back arrow just finishes the activity.
        backButton.setOnClickListener(this::onBackClicked);
    }
}
