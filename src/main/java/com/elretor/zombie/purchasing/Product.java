package com.elretor.zombie.purchasing;

/**
 * A store's catalogue entry for a product id.
 */
public class Product {
    public enum Type { SINGLE, SUBSCRIPTION }

    public final String id;
    /** Localized, formatted price, e.g. "$1.99". */
    public final String price;
    /** Price in millionths of the currency unit, or null when the store gives none. */
    public final String priceAmountMicros;
    /** ISO 4217 code, or null when the store gives none. */
    public final String priceCurrencyCode;
    public final String description;

    /**
     * The Amazon store passes null for the amount and the currency code. The Google store passes
     * optString values, which are empty strings when absent.
     */
    public Product(String id, String price, String priceAmountMicros, String priceCurrencyCode, String description) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }
}
