package com.zenvavo.inapppurchasemanager;

/**
 * Constants of the in-app purchase manager.
 */
public class Const {

    public enum Environment {
        Production
    }

    /**
     * The purchase types, each with the name the store and the API give it.
     */
    public enum PurchaseType {
        Subscription("subs"),
        InApp("inapp");

        public final String apiName;

        PurchaseType(String apiName) {
            this.apiName = apiName;
        }
    }
}
