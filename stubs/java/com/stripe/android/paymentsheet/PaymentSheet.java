// Stand-in for Stripe's PaymentSheet: no Stripe sheet can be shown from here, so every presented payment answers Canceled.
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public class PaymentSheet {
    private final PaymentSheetResultCallback callback;

    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) { this.callback = callback; }

    public void presentWithPaymentIntent(String clientSecret, Configuration configuration) {
        // Always answers Canceled on the main thread, ignoring the client secret and
        // configuration, while Stripe shows its sheet and reports the customer's outcome.
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(new PaymentSheetResult.Canceled()));
    }

    public static class Address {
        public static class Builder {
            public Builder country(String country) { return this; }
            public Address build() { return new Address(); }
        }
    }

    public static class BillingDetails {
        public static class Builder {
            public Builder address(Address address) { return this; }
            public BillingDetails build() { return new BillingDetails(); }
        }
    }

    public static class GooglePayConfiguration {
        public enum Environment { Production }

        public GooglePayConfiguration(Environment environment, String countryCode) {}
    }

    public static class Configuration {
        public static class Builder {
            public Builder(String merchantDisplayName) {}
            public Builder defaultBillingDetails(BillingDetails details) { return this; }
            public Builder allowsDelayedPaymentMethods(boolean allows) { return this; }
            public Builder googlePay(GooglePayConfiguration config) { return this; }
            public Configuration build() { return new Configuration(); }
        }
    }
}
