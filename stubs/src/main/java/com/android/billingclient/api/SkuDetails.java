// Stand-in for Play Billing's SkuDetails: a product on sale with its price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    /** priceCurrencyCode is an ISO 4217 code ("EUR"); 4990000 micros = 4.99. */
    public SkuDetails(String sku, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
