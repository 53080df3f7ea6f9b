/*
 * Describes one purchasable plan: its id, display text, price as formatted text and as a number
 * with a currency code, billing period and length in days, plus purchase flags that start cleared.
 * setPriceText replaces only the text, and priceAmount keeps the constructor's value, so the two
 * are not kept in step.
 */
package com.obdelix.lionvpn.models;

public class GoogleBillingProduct {
    public String productId;
    public String title;
    public String description;
    public String priceText;
    public String currencyCode;
    public String billingPeriod;
    public int durationDays;
    /**
     * Numeric price as given; nothing here ties it to currencyCode or priceText.
     */
    public double priceAmount;
    /** Rates of one US dollar in INR (Razorpay) and BDT (bKash), as the dashboard gives them; "" when it gives none. */
    public String dollarRateInd = "", dollarRateBd = "";

    public boolean purchased;
    public int purchaseState;

    public GoogleBillingProduct(String productId,
                                String title,
                                String description,
                                String priceText,
                                String currencyCode,
                                String billingPeriod,
                                int durationDays,
                                double priceAmount) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.priceText = priceText;
        this.currencyCode = currencyCode;
        this.billingPeriod = billingPeriod;
        this.durationDays = durationDays;
        this.priceAmount = priceAmount;

        // The constructor takes no purchase data, so any purchase state must be written to these
        // public fields after construction.
        this.purchased = false;
        this.purchaseState = 0;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public String getProductId() {
        return productId;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getTitle() {
        return title;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
