/*
 * Shows the privacy policy prompt and sends the user on to Dashboard from any of its three
 * controls, finishing itself each time. It gets the shared GlobalViewModel from MainApplication
 * and calls resetFirstLaunch on it. The premium control also passes a "premium" extra holding the
 * string "true".
 */
package com.obdelix.lionvpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

public class AcceptPrivacyPolicy extends AppCompatActivity {

    GlobalViewModel viewModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model comes from the Application, so the first-launch state changed here is
        // shared with other screens that ask MainApplication for GlobalViewModel.
        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_accept_privacy_policy);



        // Pads the root by the system-bar insets on every side and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        // The first launch is marked done as soon as this screen opens, even if the user leaves
        // without pressing a button. Each button marks it again before leaving.
        viewModel.resetFirstLaunch();
        TextView btn_accept = findViewById(R.id.btn_accept);
        TextView btn_premium = findViewById(R.id.btn_premium);
        ImageView btn_close = findViewById(R.id.btn_close);

        btn_premium.setOnClickListener(view -> {
            viewModel.resetFirstLaunch();
            // The extra is the string "true", not a boolean, so a reader must fetch it in its
            // string form.
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class).putExtra("premium", "true"));
            finish();
        });
        btn_accept.setOnClickListener(view -> {
            viewModel.resetFirstLaunch();
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class));
            finish();
        });
        // Closing behaves exactly like accepting: Dashboard opens without the premium extra.
        btn_close.setOnClickListener(view -> {
            viewModel.resetFirstLaunch();
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class));
            finish();
        });
    }
}
