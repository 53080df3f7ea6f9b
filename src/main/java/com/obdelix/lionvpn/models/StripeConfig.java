/*
 * Holds payment provider settings whose defaults apply before any setter runs: disabled, a display
 * name, a description, a merchant name, country US and a lower-case currency; only publishableKey
 * starts null.
 */
package com.obdelix.lionvpn.models;

public class StripeConfig {
    public String publishableKey;
    public boolean enabled = false;
    public String displayName = "Stripe";
    public String description = "Pay securely with your card";
    public String merchantName = "VPN Premium";
    public String defaultCountry = "US";
    public String defaultCurrency = "usd";

    // Getters and Setters
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getPublishableKey() { return publishableKey; }
    public void setPublishableKey(String publishableKey) { this.publishableKey = publishableKey; }

    /**
     * displayName, description and defaultCountry have setters but no getters here; they are read
     * from the public fields.
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setDescription(String description) { this.description = description; }

    public String getMerchantName() { return merchantName; }
    public void setMerchantName(String merchantName) { this.merchantName = merchantName; }

    public void setDefaultCountry(String defaultCountry) { this.defaultCountry = defaultCountry; }

    public String getDefaultCurrency() { return defaultCurrency; }
    public void setDefaultCurrency(String defaultCurrency) { this.defaultCurrency = defaultCurrency; }

    @Override
    public String toString() {
        // The key shows as *** when set, so this string never contains it; description and
        // defaultCountry are left out.
        return "StripeConfig{" +
                "isEnabled=" + enabled +
                ", publishableKey='" + (publishableKey != null ? "***" : "null") + '\'' +
                ", displayName='" + displayName + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", defaultCurrency='" + defaultCurrency + '\'' +
                '}';
    }
}
