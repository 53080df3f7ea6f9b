// Stand-in for com.google.android.ump.ConsentForm (UMP is not served): only its dismiss listener is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
