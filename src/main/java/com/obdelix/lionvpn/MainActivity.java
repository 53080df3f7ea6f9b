package com.obdelix.lionvpn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.ui.AcceptPrivacyPolicy;
import com.obdelix.lionvpn.utils.PermissionHandler;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.vpn.VpnActionReceiver;

/**
 * Launcher (and its MainActivity* icon aliases): the first run goes to the privacy policy, later
 * runs to the Dashboard, which sends the user to the permission screen while notifications are
 * off. MainApplication calls onAppOpenAdClosed when an app-open ad over it ends.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A paused session handed over by VpnActionReceiver resumes once VPN consent is given.
        if (getIntent().hasExtra(VpnActionReceiver.EXTRA_RESUME_SERVER_ID) && !PermissionHandler.hasVpnPermission(this)) {
            PermissionHandler.requestVpnPermission(this);
            return;
        }
        resumePausedSession();
        GlobalViewModel viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        // While an app-open ad is on its way the route waits for onAppOpenAdClosed.
        if (!Boolean.TRUE.equals(viewModel.appOpenAdLoading.getValue())) onAppOpenAdClosed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PermissionHandler.REQUEST_VPN_PERMISSION) return;
        if (resultCode == RESULT_OK) resumePausedSession();
        onAppOpenAdClosed();
    }

    /** The receiver, now in a running process with consent, reconnects the paused server. */
    private void resumePausedSession() {
        long serverId = getIntent().getLongExtra(VpnActionReceiver.EXTRA_RESUME_SERVER_ID, -1L);
        if (serverId <= 0L) return;
        sendBroadcast(new Intent(VpnActionReceiver.ACTION_RESUME, null, this, VpnActionReceiver.class)
                .putExtra(VpnActionReceiver.EXTRA_SERVER_ID, serverId)
                .putExtra(VpnActionReceiver.EXTRA_PROTOCOL, getIntent().getStringExtra(VpnActionReceiver.EXTRA_RESUME_PROTOCOL)));
    }

    public void onAppOpenAdClosed() {
        if (isFinishing()) return;
        GlobalViewModel viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        boolean firstRun = Boolean.TRUE.equals(viewModel.firstLaunch.getValue());
        startActivity(new Intent(this, firstRun ? AcceptPrivacyPolicy.class : Dashboard.class).putExtras(getIntent()));
        finish();
    }
}
