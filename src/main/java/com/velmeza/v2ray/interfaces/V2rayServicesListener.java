package com.velmeza.v2ray.interfaces;

import android.app.Service;

/** The service a V2rayCoreExecutor runs for: it is told when the core is up or has gone down. */
public interface V2rayServicesListener {
    boolean isAllowed(int fd);

    Service getService();

    void stopService();

    void onConnected();

    void onDisconnected();
}
