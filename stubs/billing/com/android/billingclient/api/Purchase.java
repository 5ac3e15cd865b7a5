/* Part of the billing client stand-in (see BillingClient): a purchase the store holds. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String sku;
    final String type;
    private final int purchaseState;

    Purchase(String sku, String type, int purchaseState) {
        this.sku = sku;
        this.type = type;
        this.purchaseState = purchaseState;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return "token-" + sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
