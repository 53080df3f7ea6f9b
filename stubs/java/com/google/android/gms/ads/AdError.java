// Stand-in for the Google Mobile Ads SDK (play-services-ads 25.x is served without its play-services-ads-api AAR): an ad error.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message, domain;

    public AdError(int code, String message, String domain) { this.code = code; this.message = message; this.domain = domain; }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
