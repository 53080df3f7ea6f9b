// Stand-in for Play Billing's BillingClient: no Play Store billing service here, so setup answers BILLING_UNAVAILABLE and nothing is sold unless a test sets a store with setTestStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private static String testProductId, testPrice;
    private static boolean testPays;
    /** Purchases made in this process, by purchase token. */
    private static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** A test's own call: offer one product at a price; pays=true approves the next purchases of it, false cancels them. null resets. */
    public static void setTestStore(String productId, String formattedPrice, boolean pays) {
        testProductId = productId;
        testPrice = formattedPrice;
        testPays = pays;
        if (productId == null) purchases.clear();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored in this stub, whereas Play Billing uses it to reach the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        /**
         * The pending-purchase settings are ignored in this stub.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult available() {
        return testProductId != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is not available on this device");
    }

    public void startConnection(BillingClientStateListener l) { MAIN.post(() -> l.onBillingSetupFinished(available())); }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        BillingResult r = available();
        List<ProductDetails> found = new ArrayList<>();
        if (r.getResponseCode() == BillingResponseCode.OK)
            for (QueryProductDetailsParams.Product p : params.products)
                if (p.productId.equals(testProductId)) found.add(new ProductDetails(p.productId, testPrice));
        MAIN.post(() -> l.onProductDetailsResponse(r, found));
    }

    /** Opens no purchase screen: the test store's answer reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult r = available();
        if (r.getResponseCode() != BillingResponseCode.OK) return r;
        ProductDetails d = params.productDetailsParams.get(0).productDetails;
        if (!d.getProductId().equals(testProductId)) return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        if (!testPays) {
            MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase cancelled"), null));
        } else {
            Purchase p = new Purchase(d.getProductId(), "GPA." + System.nanoTime(), "token-" + System.nanoTime());
            purchases.add(p);
            MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(p)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * The acknowledgement is recorded only in this process's list, unlike Play Billing, which
     * sends it to the Play Store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        synchronized (purchases) {
            for (Purchase p : purchases)
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    r = new BillingResult(BillingResponseCode.OK, "");
                }
        }
        BillingResult result = r;
        MAIN.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    /**
     * The query's product type is ignored here: every purchase made in this process is returned,
     * whereas Play Billing returns the owned purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        BillingResult r = available();
        List<Purchase> owned = r.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(purchases) : new ArrayList<>();
        MAIN.post(() -> l.onQueryPurchasesResponse(r, owned));
    }
}
