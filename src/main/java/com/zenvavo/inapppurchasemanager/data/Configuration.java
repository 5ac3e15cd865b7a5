/*
 * Holds the products the API offers, each tagged with its purchase type's API name. Settings
 * stores it as JSON, and fromJson reads it back, so toJson writes the same "products" shape that
 * fromJson expects.
 */
package com.zenvavo.inapppurchasemanager.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The purchase configuration that the API serves: the products on offer, by purchase type.
 */
public class Configuration implements Serializable {
    private final List<Product> products;

    public Configuration(List<Product> products) {
        this.products = products;
    }

    /**
     * The products whose purchase type has the given API name, in configuration order.
     */
    public List<Product> getProductListing(String apiName) {
        // Builds a new list each call, so changes to the result don't reach the configuration.
        List<Product> listing = new ArrayList<>();
        for (Product product : products) {
            // Exact, case-sensitive match. A type no product has yields an empty list.
            if (product.getType().equals(apiName)) {
                listing.add(product);
            }
        }
        return listing;
    }

    public static Configuration fromJson(String text) throws JSONException {
        // Throws JSONException when "products" is missing or any entry lacks "name" or "type"; it
        // never returns a partial configuration.
        JSONArray array = new JSONObject(text).getJSONArray("products");
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            products.add(Product.fromJson(array.getJSONObject(i)));
        }
        return new Configuration(products);
    }

    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Product product : products) {
            array.put(product.toJson());
        }
        // Wraps the array in the same {"products":[...]} object fromJson reads.
        return new JSONObject().put("products", array).toString();
    }
}
