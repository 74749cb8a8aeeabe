package com.pririvan.totalk.googlepay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    /**
     * Map of SKU -> SkuDetails.
     */
    public Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Map of purchases.
     */
    public Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Package-private, so inventories are built only in this package and filled through
     * addSkuDetails and addPurchase.
     */
    Inventory() {
    }

    /**
     * Returns the listing details for an in-app product.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns whether or not there exists a purchase of the given product.
     */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /**
     * Return whether or not details about the given product are available.
     */
    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server!
     */
    public void erasePurchase(String sku) {
        // An unknown SKU is ignored.
        if (purchaseMap.containsKey(sku)) purchaseMap.remove(sku);
    }

    /**
     * Returns a list of all owned product IDs.
     */
    List<String> getOwnedSkus() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<>(purchaseMap.keySet());
    }

    /**
     * Returns a list of the owned product IDs of the given type.
     */
    List<String> getPurchaseTokensForSku(String itemType) {
        List<String> result = new ArrayList<>();
        // Returns SKUs, not purchase tokens, of purchases whose item type equals itemType. A
        // purchase with a null item type would throw here.
        for (Purchase p : purchaseMap.values()) if (p.getItemType().equals(itemType)) result.add(p.getSku());
        return result;
    }

    List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
        purchaseMap.put(p.getSku(), p);
    }
}
