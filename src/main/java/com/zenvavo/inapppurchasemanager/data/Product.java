/*
 * One configured product: its store name and the API name of its purchase type. Only Configuration
 * reads and writes its JSON.
 */
package com.zenvavo.inapppurchasemanager.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A product of the configuration: its store name and its purchase type's API name.
 */
public class Product implements Serializable {
    private final String name;
    /**
     * Holds the apiName of a Const.PurchaseType, which getProductListing compares it against.
     */
    private final String type;

    public Product(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    static Product fromJson(JSONObject json) throws JSONException {
        // Both keys are required, and a missing one throws JSONException.
        return new Product(json.getString("name"), json.getString("type"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("type", type);
    }
}
