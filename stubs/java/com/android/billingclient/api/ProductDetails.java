// Stand-in for Play Billing: a subscription product with one offer and one pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        // Every product gets exactly one offer with one pricing phase, so
        // getSubscriptionOfferDetails never gives null here, unlike Play Billing for one-time
        // products.
        offers = Collections.singletonList(new SubscriptionOfferDetails("offer-" + productId, formattedPrice));
    }

    public String getProductId() { return productId; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            phases = new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }
        public String getFormattedPrice() { return formattedPrice; }
    }
}
