package com.velmeza.v2ray.interfaces;

import com.velmeza.v2ray.utils.V2rayConstants;

/** What the statistics broadcasts report: connection and core state and the current speeds (bytes/s). */
public interface StateListener {
    V2rayConstants.CONNECTION_STATES getConnectionState();

    V2rayConstants.CORE_STATES getCoreState();

    long getUploadSpeed();

    long getDownloadSpeed();
}
