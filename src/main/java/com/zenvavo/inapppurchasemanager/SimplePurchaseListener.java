/*
 * Stores what a validated receipt grants and tells the app through a local broadcast. On success,
 * only purchases of products that the configuration lists as subscriptions are saved as the
 * receipt. The legacy in-app flag is set from the full receipt. Whether validation worked or
 * failed, one TRANSACTION_COMPLETE broadcast follows with the receipt and the error as extras.
 */
package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores what a validated receipt grants, the configured subscriptions and the legacy product,
 * and broadcasts TRANSACTION_COMPLETE with the receipt and the error.
 */
public class SimplePurchaseListener implements InAppPurchaseManager.PurchaseListener {
    private final Configuration configuration;
    private final Product legacyAccessProduct;

    public SimplePurchaseListener(Configuration configuration, Product legacyAccessProduct) {
        this.configuration = configuration;
        this.legacyAccessProduct = legacyAccessProduct;
    }

    @Override
    public void onReceiptValidationComplete(Context context, Receipt receipt, Exception exception) {
        // On an error or an empty result, nothing stored is changed, but the broadcast below still
        // goes out.
        if (exception == null && receipt != null) {
            List<String> granting = new ArrayList<>();
            // For example, if the configuration lists monthly as a subscription and the receipt
            // holds monthly and unlock, the stored receipt keeps only monthly.
            for (Product product : configuration.getProductListing(Const.PurchaseType.Subscription.apiName)) {
                granting.add(product.getName());
            }
            Settings settings = Settings.getInstance();
            try {
                settings.setReceipt(context, receipt.filter(granting));
            } catch (Exception e) {
                // A failed save turns the broadcast into an error, but the legacy flag below is
                // still updated.
                exception = e;
            }
            // Reads the unfiltered receipt, since the legacy product is not among the subscription
            // names kept above. With no legacy product, the flag is set to false.
            settings.setLegacyInAppPurchase(context,
                    legacyAccessProduct != null && receipt.isValid(legacyAccessProduct.getName()));
        }
        Intent intent = new Intent("TRANSACTION_COMPLETE");
        // The extra carries the receipt as the API returned it, not the filtered copy that was
        // stored.
        intent.putExtra("RECEIPT", receipt);
        intent.putExtra("ERROR", exception);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
