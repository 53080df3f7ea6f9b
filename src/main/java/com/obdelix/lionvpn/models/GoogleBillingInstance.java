/*
 * Carries one billing plan as nine strings, from name and sku to day_count, usd and the two
 * dollar_rate values, exactly as they were passed in. Nothing is converted: price, day_count, usd
 * and the rates stay text, so any arithmetic on them needs the caller to parse them first. Getters
 * hand back the stored reference and setters replace it, with no checks.
 */
package com.obdelix.lionvpn.models;

public class GoogleBillingInstance {
    private String name;
    private String description;
    private String price;
    private String duration;
    /**
     * No equals or hashCode is defined, so two instances with the same sku stay distinct in
     * collections and compare by identity only.
     */
    private String sku;
    private String day_count;
    private String usd;
    private String dollar_rate_bd;
    private String dollar_rate_ind;


    /**
     * The nine String parameters are taken in the order name, description, price, duration, sku,
     * day_count, usd, dollar_rate_bd, dollar_rate_ind. Because the types are identical, a
     * misordered call compiles and quietly stores values in the wrong fields.
     */
    public GoogleBillingInstance(String name, String description, String price, String duration, String sku, String day_count,String usd, String dollar_rate_bd, String dollar_rate_ind) {
        this.name = name;
        this.description = description;
        this.price = price;
        this.duration = duration;
        this.sku = sku;
        this.day_count = day_count;
        this.usd = usd;
        this.dollar_rate_bd = dollar_rate_bd;
        this.dollar_rate_ind = dollar_rate_ind;
    }

    public String getDay_count() {
        return day_count;
    }

    public String getDescription() {
        return description;
    }

    public String getDollar_rate_bd() {
        return dollar_rate_bd;
    }

    public String getDollar_rate_ind() {
        return dollar_rate_ind;
    }

    public String getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getUsd() {
        return usd;
    }

    public void setDay_count(String day_count) {
        this.day_count = day_count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDollar_rate_bd(String dollar_rate_bd) {
        this.dollar_rate_bd = dollar_rate_bd;
    }

    public void setDollar_rate_ind(String dollar_rate_ind) {
        this.dollar_rate_ind = dollar_rate_ind;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }
}
