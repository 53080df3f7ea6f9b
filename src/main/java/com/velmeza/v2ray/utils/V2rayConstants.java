/*
 * Groups the V2Ray enums: the connection and core states that StateListener reports, the commands
 * a service accepts, and whether it runs in VPN or proxy mode.
 */
package com.velmeza.v2ray.utils;

public final class V2rayConstants {

    public enum CONNECTION_STATES {
            CONNECTED,
            CONNECTING,
            DISCONNECTED;
        }

    public enum CORE_STATES {
        RUNNING,
        IDLE,
        STOPPED;
    }

    public enum SERVICE_COMMANDS
        //service commands
        {
            START_SERVICE,
            STOP_SERVICE,

            MEASURE_DELAY,

            RECONNECT_SERVICE;
        }

    public enum SERVICE_MODES
        {
            VPN_MODE,
            PROXY_MODE;
        }

}
