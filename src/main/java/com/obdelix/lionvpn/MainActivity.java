package com.obdelix.lionvpn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.ui.AcceptPrivacyPolicy;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

/**
 * Launcher (and its MainActivity* icon aliases): the first run goes to the privacy policy, later
 * runs to the Dashboard, which sends the user to the permission screen while notifications are
 * off. MainApplication calls onAppOpenAdClosed when an app-open ad over it ends.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalViewModel viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        // While an app-open ad is on its way the route waits for onAppOpenAdClosed.
        if (!Boolean.TRUE.equals(viewModel.appOpenAdLoading.getValue())) onAppOpenAdClosed();
    }

    public void onAppOpenAdClosed() {
        if (isFinishing()) return;
        GlobalViewModel viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        boolean firstRun = Boolean.TRUE.equals(viewModel.firstLaunch.getValue());
        startActivity(new Intent(this, firstRun ? AcceptPrivacyPolicy.class : Dashboard.class).putExtras(getIntent()));
        finish();
    }
}
