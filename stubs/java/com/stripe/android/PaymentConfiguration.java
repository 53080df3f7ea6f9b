// Stand-in for Stripe's PaymentConfiguration (the key is only passed on to Stripe's servers, which are not reached from here).
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {
    public static void init(Context context, String publishableKey) {}
}
