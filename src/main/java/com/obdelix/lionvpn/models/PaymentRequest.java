/*
 * Groups the data for one payment request as public fields with matching getters, filled once by
 * an eleven-argument constructor and never validated, so null strings or a zero or negative amount
 * pass through unchanged.
 */
package com.obdelix.lionvpn.models;

/**
 * Model class for payment requests
 */
public class PaymentRequest {
    public String orderId;
    public String customerEmail;
    public String currency;
    public String description;
    public String paymentMethod;
    public int amountCents;

    public String customerName;
    public String successUrl;
    public String cancelUrl;
    public String clientSecret;
    /**
     * A single String, so any structured data must be serialised before it is passed in.
     */
    public String metadata;

    /**
     * Parameters come in a different order from the fields, with customerName third and
     * amountCents seventh, so swapping two neighbouring String arguments still compiles.
     */
    public PaymentRequest(String orderId, String customerEmail, String customerName,
                          String currency, String description, String paymentMethod,
                          int amountCents, String successUrl, String cancelUrl, String clientSecret, String metadata) {
        this.orderId = orderId;
        this.customerEmail = customerEmail;
        this.customerName = customerName;
        this.currency = currency;
        this.description = description;
        this.paymentMethod = paymentMethod;
        this.amountCents = amountCents;
        this.successUrl = successUrl;
        this.cancelUrl = cancelUrl;
        this.clientSecret = clientSecret;
        this.metadata = metadata;
    }

    public String getDescription() {
        return description;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public int getAmountCents() {
        return amountCents;
    }
}
