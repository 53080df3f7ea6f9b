// Stand-in for Play Billing: a purchase made through the stand-in BillingClient.
package com.android.billingclient.api;


public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId, orderId, token;
    boolean acknowledged;

    Purchase(String productId, String orderId, String token) { this.productId = productId; this.orderId = orderId; this.token = token; }

    /**
     * Always PURCHASED here, while Play Billing can also report PENDING.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return acknowledged; }
    public String getPurchaseToken() { return token; }
    public String getOrderId() { return orderId; }
}
