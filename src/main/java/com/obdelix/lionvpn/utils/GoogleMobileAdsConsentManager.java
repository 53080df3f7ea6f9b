/*
 * Wraps the User Messaging Platform consent flow. gatherConsent refreshes the consent information
 * and shows the form if one is required. It then reports completion through one listener callback
 * carrying a FormError, which is null on success. canRequestAds and isPrivacyOptionsRequired read
 * the state this flow updates, so they reflect the user's choice after gatherConsent completes.
 */
package com.obdelix.lionvpn.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleMobileAdsConsentManager {

    public final ConsentInformation consentInformation;

    /**
     * Uses the application context so the stored ConsentInformation does not keep an activity
     * alive.
     */
    public static GoogleMobileAdsConsentManager create(Context context) {
        return new GoogleMobileAdsConsentManager(context.getApplicationContext());
    }

    public GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public void gatherConsent(Activity activity,
                              OnConsentGatheringCompleteListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // Success and failure both end in the listener. An update error becomes a FormError with
        // the same code and message, so callers handle a single type.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        formError -> {
                            if (listener != null) {
                                listener.onConsentGatheringComplete(formError);
                            }
                        }),
                requestConsentError -> {
                    if (listener != null) {
                        listener.onConsentGatheringComplete(
                                new FormError(requestConsentError.getErrorCode(),
                                        requestConsentError.getMessage()));
                    }
                });
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Does not check isPrivacyOptionsRequired itself.
     */
    public void showPrivacyOptions(Activity activity,
                                   ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }

    public interface OnConsentGatheringCompleteListener {
        void onConsentGatheringComplete(FormError formError);
    }
}
