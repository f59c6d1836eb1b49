package com.norleren.gl.iab;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store reports as owned (in-app items and subscriptions), by SKU. */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The owned purchase of sku, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
