package com.obdelix.lionvpn.push;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.eg3;
import unnamed.nn3;

public final class PushTokenService extends FirebaseMessagingService {

    /**
     * A null token throws; otherwise eg3.a.h gets this service and the token after super.r.
     */
    @Override
    public void r(String token) {
        token.getClass();
        super.r(token);
        eg3.a.h(this, token);
    }

    @Override
    public void p(nn3 message) {
        message.getClass();
        super.p(message);
    }
}
