/*
 * Process-wide V2Ray state and reconnect settings kept in static fields that any code can read or
 * change, starting disconnected in VPN mode.
 */
package com.velmeza.v2ray.utils;

import com.velmeza.v2ray.model.V2rayConfigModel;

public abstract class V2rayConfigs {
    public static V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    public static V2rayConstants.SERVICE_MODES serviceMode = V2rayConstants.SERVICE_MODES.VPN_MODE;
    public static V2rayConfigModel config = new V2rayConfigModel();
    public static boolean autoReconnect = true;
    public static int maxReconnectAttempts = 3;
    public static long reconnectDelay = 3000;
}
