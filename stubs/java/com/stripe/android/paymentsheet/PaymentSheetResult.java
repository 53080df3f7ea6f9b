// Stand-in for Stripe: the outcome of a PaymentSheet.
package com.stripe.android.paymentsheet;

public abstract class PaymentSheetResult {
    /**
     * Stripe makes Completed and Canceled Kotlin singleton objects; in this stub each is a plain
     * class, so every new call makes another instance.
     */
    public static final class Completed extends PaymentSheetResult {}

    public static final class Canceled extends PaymentSheetResult {}

    public static final class Failed extends PaymentSheetResult {
        private final Throwable error;
        public Failed(Throwable error) { this.error = error; }
        public Throwable getError() { return error; }
    }
}
