package com.velmeza.v2ray.utils;

/**
 * V2rayConfigs.serviceMode defaults to VPN_MODE, so PROXY_MODE must be set explicitly.
 */
public enum V2rayConstants$SERVICE_MODES
    {
        VPN_MODE,
        PROXY_MODE;
    }
