package com.obdelix.lionvpn.push;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

public final class PushTokenService extends FirebaseMessagingService {

    /**
     * A null token throws; otherwise the token goes to the app view model's FCM token (sent with the
     * next dashboard request) on the main thread, after super.onNewToken.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new Handler(Looper.getMainLooper()).post(() -> ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class).setUserFcm(token));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
