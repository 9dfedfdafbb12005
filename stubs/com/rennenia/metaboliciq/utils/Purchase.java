/*
 * Stand-in for the in-app billing helper's purchase (no store here): a product id and its
 * purchase state (0 purchased).
 */
package com.rennenia.metaboliciq.utils;

public class Purchase {

    private final String sku;
    private final int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
