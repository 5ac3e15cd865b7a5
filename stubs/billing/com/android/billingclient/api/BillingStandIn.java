/*
 * Part of the billing client stand-in (see BillingClient): the store's catalogue, and the
 * purchases that only a test's own call records.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingStandIn {
    private static final String[][] CATALOGUE = {
            {"josephine.subscription.monthly", "subs", "$3.99", "Monthly subscription", "P7D"},
            {"josephine.subscription.yearly", "subs", "$29.99", "Yearly subscription", "P1W"},
            {"josephine.legacy", "inapp", "$49.99", "Josephine for life", ""},
    };
    private static final List<Purchase> purchases = new ArrayList<>();

    private BillingStandIn() {
    }

    static List<SkuDetails> catalogue() {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String[] row : CATALOGUE) {
                list.add(new SkuDetails(new JSONObject().put("productId", row[0]).put("type", row[1])
                        .put("price", row[2]).put("description", row[3]).put("freeTrialPeriod", row[4]).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    static synchronized List<Purchase> purchases(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(type)) {
                list.add(purchase);
            }
        }
        return list;
    }

    /**
     * For tests only: the store now holds this purchase (Purchase.PurchaseState) of a catalogue
     * product.
     */
    public static synchronized void recordPurchase(String sku, int purchaseState) {
        for (SkuDetails details : catalogue()) {
            if (details.getSku().equals(sku)) {
                purchases.add(new Purchase(sku, details.getType(), purchaseState));
            }
        }
    }
}
