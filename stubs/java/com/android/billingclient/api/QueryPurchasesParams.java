// Stand-in for Play Billing: the product type a purchases query asks for.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setProductType(String type) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
