// Stand-in for the Google Mobile Ads SDK: initialisation result.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
