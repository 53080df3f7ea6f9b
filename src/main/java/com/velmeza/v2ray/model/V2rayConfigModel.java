package com.velmeza.v2ray.model;

import java.io.Serializable;

/**
 * Settings of the next V2Ray start (V2rayConfigs.config): Home sets the flag and premium state; the
 * proxy service gets the core config, its notification texts and the statistics switches.
 */
public class V2rayConfigModel implements Serializable {
    public byte[] flagBytes;
    public boolean premium;
    public String fullJsonConfig;
    public String remark = "";
    public String applicationName = "";
    public int applicationIcon;
    public String launchActivity;
    public boolean enableTrafficStatics = true;
    public boolean enableTrafficStaticsOnNotification;
}
