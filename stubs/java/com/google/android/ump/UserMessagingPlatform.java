// Stand-in for com.google.android.ump.UserMessagingPlatform (UMP is not served): one consent state per app, no form to show.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation info;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new ConsentInformation();
        return info;
    }

    /** Consent is not required, so no form is shown and the listener hears no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** There are no privacy options to show when consent is not required. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(3, "Privacy options are not required"));
    }
}
