/*
 * Declares the two server types, OPEN_VPN and V2RAY, as enum constants.
 */
package com.obdelix.lionvpn.enums;

public enum ServerType {
    OPEN_VPN,
    V2RAY,
}
