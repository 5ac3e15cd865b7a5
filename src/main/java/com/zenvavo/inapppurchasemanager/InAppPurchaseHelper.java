package com.zenvavo.inapppurchasemanager;

import android.content.Context;

import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.data.Settings;

/**
 * Fetches the purchase configuration and answers what the stored receipt and legacy flags grant.
 */
public class InAppPurchaseHelper {

    public interface ConfigurationListener {
        void onConfigurationRequested(Configuration configuration, Exception exception);
    }

    /**
     * Fetches the configuration from the API and stores it; the listener gets it, or the error.
     */
    public static void requestConfiguration(Context context, ConfigurationListener listener) {
        Context appContext = context.getApplicationContext();
        ApiClient.request(appContext, "configuration", null, ApiClient.DEFAULT_TIMEOUT_MS, (result, exception) -> {
            if (exception != null) {
                listener.onConfigurationRequested(null, exception);
                return;
            }
            try {
                Configuration configuration = Configuration.fromJson(result.toString());
                Settings.getInstance().setConfiguration(appContext, configuration);
                listener.onConfigurationRequested(configuration, null);
            } catch (Exception e) {
                listener.onConfigurationRequested(null, e);
            }
        });
    }

    /**
     * An active subscription, legacy access or the legacy in-app purchase.
     */
    public static boolean hasApplicationAccess(Context context) {
        Receipt receipt = Settings.getInstance().getReceipt(context);
        boolean activeSubscription = receipt != null
                && receipt.hasType(Const.PurchaseType.Subscription.apiName, true);
        return activeSubscription || hasApplicationLegacyAccess(context) || hasLegacyInAppPurchase(context);
    }

    /**
     * True once the receipt holds any subscription purchase, valid or not.
     */
    public static boolean hasSubscribed(Context context) {
        Receipt receipt = Settings.getInstance().getReceipt(context);
        return receipt != null && receipt.hasType(Const.PurchaseType.Subscription.apiName, false);
    }

    public static boolean hasLegacyInAppPurchase(Context context) {
        return Settings.getInstance().hasLegacyInAppPurchase(context);
    }

    public static boolean isLegacyInstall(Context context) {
        return Settings.getInstance().isLegacyUser(context);
    }

    public static boolean hasApplicationLegacyAccess(Context context) {
        return Settings.getInstance().getApplicationLegacyAccess(context) != null;
    }
}
