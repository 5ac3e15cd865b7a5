/*
 * Holds the purchases the API returned, each with product id, type and validity. It answers type
 * and product checks for access decisions, and filter builds the subset that gets stored. toJson
 * writes the same shape fromJson reads, so a stored receipt parses back unchanged.
 */
package com.zenvavo.inapppurchasemanager.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The purchases that the API validated, each with its product, type and whether it is valid.
 */
public class Receipt implements Serializable {

    public static class Item implements Serializable {
        /**
         * Package-private and final, so items are fixed once parsed.
         */
        final String productId;
        final String type;
        final boolean valid;

        Item(String productId, String type, boolean valid) {
            this.productId = productId;
            this.type = type;
            this.valid = valid;
        }
    }

    private final List<Item> items;

    private Receipt(List<Item> items) {
        this.items = items;
    }

    /**
     * True when the receipt holds a purchase of that type, a valid one when validOnly is set.
     */
    public boolean hasType(String type, boolean validOnly) {
        for (Item item : items) {
            // With validOnly false, validity is ignored. For example, an expired subscription
            // matches ("subs", false) but not ("subs", true).
            if (item.type.equals(type) && (item.valid || !validOnly)) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid(String productId) {
        for (Item item : items) {
            // One valid item is enough, even if other items of the same product are invalid.
            if (item.productId.equals(productId) && item.valid) {
                return true;
            }
        }
        return false;
    }

    /**
     * A receipt with only the purchases of the given products.
     */
    public Receipt filter(Collection<String> productIds) {
        // Keeps the original order. An empty id collection yields an empty receipt, for which
        // hasType and isValid return false.
        List<Item> kept = new ArrayList<>();
        for (Item item : items) {
            if (productIds.contains(item.productId)) {
                kept.add(item);
            }
        }
        return new Receipt(kept);
    }

    public static Receipt fromJson(String text) throws JSONException {
        JSONArray array = new JSONObject(text).getJSONArray("purchases");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Each entry needs productId, type and valid, or parsing throws JSONException.
            items.add(new Item(json.getString("productId"), json.getString("type"), json.getBoolean("valid")));
        }
        return new Receipt(items);
    }

    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Item item : items) {
            array.put(new JSONObject().put("productId", item.productId).put("type", item.type)
                    .put("valid", item.valid));
        }
        // Uses the "purchases" key, the same one fromJson reads.
        return new JSONObject().put("purchases", array).toString();
    }
}
