package com.velmeza.v2ray.utils;

/**
 * V2rayConfigs.connectionState starts as DISCONNECTED until a state change replaces it.
 */
public enum V2rayConstants$CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED;
    }
