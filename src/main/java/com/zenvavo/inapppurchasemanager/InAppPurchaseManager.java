/*
 * Drives the store's billing client: checks product identifiers, opens the payment sheet and
 * gathers the store's purchases for validation by the API. A single shared instance is its own
 * PurchasesUpdatedListener. Each store call goes through connect, which runs the call right away
 * when the client is ready and starts a connection first otherwise. A finished payment comes back
 * through onPurchasesUpdated, which starts requestReceiptValidation. That method posts all store
 * purchases to the API's receipt path. Receipts and errors from payments and validation reach the
 * one PurchaseListener through notifyListener, while product checks answer their own listener.
 */
package com.zenvavo.inapppurchasemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * Talks to the store's billing client: lists products, starts payments, and has the purchases
 * that the store holds validated by the API. Validation results go to the purchase listener.
 */
public class InAppPurchaseManager implements PurchasesUpdatedListener {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static InAppPurchaseManager instance;

    private final Context context;
    /**
     * Built once with this object as its listener, so every payment result returns to
     * onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    private Const.Environment environment = Const.Environment.Production;
    /**
     * Null until set, and while it is null, receipts and errors are dropped.
     */
    private PurchaseListener purchaseListener;

    public interface PurchaseListener {
        void onReceiptValidationComplete(Context context, Receipt receipt, Exception exception);
    }

    public interface ProductValidationListener {
        void onProductsValidated(List<SkuDetails> products, Exception exception);
    }

    private InAppPurchaseManager(Context context) {
        this.context = context.getApplicationContext();
        // enablePendingPurchases lets the store report purchases that wait for payment, which
        // onPurchasesUpdated handles separately.
        billingClient = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Synchronized so that two threads can't both build a client. Only the first call's context is
     * used.
     */
    public static synchronized InAppPurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppPurchaseManager(context);
        }
        return instance;
    }

    public void setEnvironment(Const.Environment environment) {
        this.environment = environment;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * Either onReady or onError runs once per call, after startConnection when the client is not
     * yet ready.
     */
    private void connect(Runnable onReady, Consumer<Exception> onError) {
        // A connected client skips setup, so callers can call connect before every store call.
        if (billingClient.isReady()) {
            onReady.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    onReady.run();
                } else {
                    // Setup failures reach the caller's error path with the localized message for
                    // the response code.
                    onError.accept(new BillingClientException(context, result.getResponseCode()));
                }
            }

            // Nothing happens here; the next connect call sees isReady false and connects again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Lists the products from the store; a product the store does not list fails with
     * error_invalid_product.
     */
    public void requestProductValidation(Const.PurchaseType type, List<String> identifiers, ProductValidationListener listener) {
        // The type's apiName ("subs" or "inapp") selects which store catalog the query searches.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(identifiers).setType(type.apiName).build();
        connect(() -> billingClient.querySkuDetailsAsync(params, (result, details) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) {
                listener.onProductsValidated(null, new BillingClientException(context, result.getResponseCode()));
                return;
            }
            // Every requested identifier must be listed. For example, asking for [monthly, yearly]
            // when the store returns only monthly fails with yearly's name, and the caller gets no
            // list at all.
            for (String identifier : identifiers) {
                if (details.stream().noneMatch(sku -> sku.getSku().equals(identifier))) {
                    listener.onProductsValidated(null, new BillingClientException(BillingResponseCode.ITEM_UNAVAILABLE,
                            context.getString(R.string.error_invalid_product, identifier)));
                    return;
                }
            }
            // The listener gets the store's own list, in the order the store returned it.
            listener.onProductsValidated(details, null);
        }), e -> listener.onProductsValidated(null, e));
    }

    public void requestProductPayment(Activity activity, SkuDetails skuDetails) {
        connect(() -> {
            // OK here only means the payment sheet opened; the outcome of the payment arrives
            // later in onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            if (result.getResponseCode() != BillingResponseCode.OK) {
                notifyListener(null, new BillingClientException(context, result.getResponseCode()));
            }
        }, e -> notifyListener(null, e));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any non-OK code, user cancellation included, reaches the purchase listener as an error,
        // and the purchases list is not read.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            notifyListener(null, new BillingClientException(context, result.getResponseCode()));
            return;
        }
        // A single pending purchase stops the whole update: the app is told by local broadcast,
        // and nothing is validated until a later update.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TRANSACTION_PENDING"));
                return;
            }
        }
        // Validation sends everything the store holds, not just the purchases in this update.
        requestReceiptValidation();
    }

    /**
     * Posts the store's subscriptions and in-app purchases to the API; the validated receipt, or
     * the error, goes to the purchase listener.
     */
    public void requestReceiptValidation() {
        // The in-app query runs inside the subscriptions callback, so the post is built only once
        // both lists are in hand.
        connect(() -> billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subscriptions) ->
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inAppPurchases) -> {
                    try {
                        // Subscriptions come first in the array, then in-app purchases.
                        JSONArray posted = new JSONArray();
                        addPurchases(posted, subscriptions, BillingClient.SkuType.SUBS);
                        addPurchases(posted, inAppPurchases, BillingClient.SkuType.INAPP);
                        // Purchases are posted as {"purchases":[...]}, and a JSON answer in the
                        // same shape is read back as the Receipt.
                        ApiClient.request(context, "receipt", new JSONObject().put("purchases", posted),
                                ApiClient.DEFAULT_TIMEOUT_MS, (answer, exception) -> {
                                    if (exception != null) {
                                        notifyListener(null, exception);
                                        return;
                                    }
                                    try {
                                        notifyListener(Receipt.fromJson(answer.toString()), null);
                                    } catch (Exception e) {
                                        notifyListener(null, e);
                                    }
                                });
                    } catch (Exception e) {
                        // Catches JSONException from building the body; ApiClient reports network
                        // errors through its own callback.
                        notifyListener(null, e);
                    }
                })), e -> notifyListener(null, e));
    }

    /**
     * Each SKU becomes its own entry. For example, one purchase covering two SKUs posts two
     * objects with the same purchaseToken and purchaseState.
     */
    private static void addPurchases(JSONArray posted, List<Purchase> purchases, String type) throws Exception {
        for (Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                posted.put(new JSONObject().put("productId", sku).put("type", type)
                        .put("purchaseToken", purchase.getPurchaseToken())
                        .put("purchaseState", purchase.getPurchaseState()));
            }
        }
    }

    /**
     * Runs on whichever thread the calling callback used, and without a listener the call does
     * nothing.
     */
    private void notifyListener(Receipt receipt, Exception exception) {
        if (purchaseListener != null) {
            purchaseListener.onReceiptValidationComplete(context, receipt, exception);
        }
    }
}
