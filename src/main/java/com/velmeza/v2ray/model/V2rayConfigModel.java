package com.velmeza.v2ray.model;

/** Settings of the next V2Ray start that Home fills in (V2rayConfigs.config): the flag shown in the notification and the premium state. */
public class V2rayConfigModel {
    public byte[] flagBytes;
    public boolean premium;
}
