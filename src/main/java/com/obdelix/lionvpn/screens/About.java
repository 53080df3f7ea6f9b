/*
 * Shows the about screen. It applies the saved language to the context, draws edge to edge with
 * padding for the system bars, and fills the version label from the shared view model's version
 * code; the back button closes the screen.
 */
package com.obdelix.lionvpn.screens;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

/** About screen (Profile's About link): app name and version, with the privacy, terms and refund pages. */
public class About extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_about);
        // Unlike the chat screen, the keyboard inset is not added, so only the status and
        // navigation bars shift the content.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        GlobalViewModel viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_label, viewModel.getVersionCode()));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
