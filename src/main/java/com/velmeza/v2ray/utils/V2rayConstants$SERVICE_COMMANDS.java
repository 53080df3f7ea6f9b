package com.velmeza.v2ray.utils;

/**
 * Ordinals follow declaration order, from START_SERVICE 0 to RECONNECT_SERVICE 3.
 */
public enum V2rayConstants$SERVICE_COMMANDS
    //service commands
    {
        START_SERVICE,
        STOP_SERVICE,

        MEASURE_DELAY,

        RECONNECT_SERVICE;
    }
