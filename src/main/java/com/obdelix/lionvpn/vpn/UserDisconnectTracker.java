/*
 * Holds one process-wide volatile flag for whether the user last asked to disconnect;
 * markUserConnect clears it, markUserDisconnect sets it and isUserDisconnected reads it.
 */
package com.obdelix.lionvpn.vpn;

public final class UserDisconnectTracker {
    private static volatile boolean userDisconnected;
    public static final UserDisconnectTracker INSTANCE = new UserDisconnectTracker();

    private UserDisconnectTracker() {
    }

    public static void markUserConnect() {
        userDisconnected = false;
    }
    public static void markUserDisconnect() {
        userDisconnected = true;
    }
    public static boolean isUserDisconnected() {
        return userDisconnected;
    }
}
