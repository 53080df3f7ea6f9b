/*
 * Declares native methods from the library that the static block loads once, when the class is
 * first initialized.
 */
package com.obdelix.lionvpn.utils;

public class Bridge {
    static {
        System.loadLibrary("encryptionlib");
    }

    public native String getAPIBaseURL();
    public native String aesDecrypt(String cipherText);

    public native boolean isDebuggerAttached();
    public native boolean isHooked();
    public native boolean isDeviceRooted();
    public native boolean isDeviceSecure();
    public native int getSecurityStatus();
}
