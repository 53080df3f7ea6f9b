// Stand-in for Razorpay's Checkout: no Razorpay checkout can be reached from here, so every payment it opens answers cancelled.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_CANCELED = 0;

    public static void preload(Context context) {}

    public void setKeyID(String keyId) {}

    public void setFullScreenDisable(boolean disable) {}

    /** The result goes to the activity, as Razorpay does, when it implements PaymentResultWithDataListener. */
    public void open(Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultWithDataListener)
            new Handler(Looper.getMainLooper()).post(() -> ((PaymentResultWithDataListener) activity)
                    .onPaymentError(PAYMENT_CANCELED, "Payment cancelled: " + options.optString("description"), new PaymentData()));
    }
}
