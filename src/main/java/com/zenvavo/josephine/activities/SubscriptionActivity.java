/*
 * Shows the configured subscription products, lets the user pick one and buy it, and closes the
 * screen once the user has application access. When a reload is pending, onResume asks the
 * purchase manager to validate the configured subscription identifiers. Validated products are
 * drawn on the main thread. A failed validation goes through onValidationFailed, which waits for a
 * network, retries after the policy's delay, or shows the error and flags another reload. Purchase
 * outcomes arrive as local broadcasts that are registered in onCreate and removed in onDestroy.
 * The legacy sign-in path ends back here through the result launcher.
 */
package com.zenvavo.josephine.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.inapppurchasemanager.errors.BillingClientException;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.adapter.ProductArrayAdapter;
import com.zenvavo.josephine.utility.Helper;
import com.zenvavo.josephine.utility.RetryPolicy;
import com.zenvavo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED; an OK result re-checks access and may close
     * the screen.
     */
    private final ActivityResultLauncher legacySignInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLegacySignInResult);
    /**
     * Starts at null, and onErrorChanged resets it to null after handling, so a stored error is
     * handled once.
     */
    private final MutableLiveData errorLiveData = new MutableLiveData<>(null);
    private BroadcastReceiver completeReceiver;
    private BroadcastReceiver pendingReceiver;
    private ListView productList;
    /**
     * Stays null until a row is tapped; pressedPurchase shows an alert instead of buying while it
     * is null.
     */
    private SkuDetails selectedSku;
    /**
     * Holds the list the adapter copy was built from, in the same order, so a row position indexes
     * straight into it; after onCreate it is never null.
     */
    private List products;
    private RetryPolicy retryPolicy;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts true so the first onResume validates; it is set true again whenever validation gives
     * up, so returning to the screen starts a fresh attempt.
     */
    private boolean needsReload = true;

    private void onLegacySignInResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            finishIfSubscribed();
        }
    }

    private void onProductSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedSku = (SkuDetails) products.get(position);
    }

    /**
     * Ignores the null values the field starts with and is reset to, so only real errors reach
     * handleError.
     */
    private void onErrorChanged(@Nullable Exception error) {
        if (error != null) {
            handleError(error);
            errorLiveData.setValue(null);
        }
    }

    private void showCurrentProducts() {
        populateProducts(products);
    }

    private void showProducts(@Nullable List<SkuDetails> values) {
        populateProducts(values);
    }

    /**
     * Invoked by the purchase manager with either products or an error. Only the success path is
     * posted with runOnUiThread, because views may only be touched on the main thread; the error
     * path runs on whichever thread delivered the result.
     */
    private void onProductsValidated(@NonNull final SubscriptionActivity.ValidationCallback callback, List validatedProducts, @Nullable Exception e) {
        if (e != null) {
            callback.onError(e);
        } else {
            runOnUiThread(() -> showProducts(validatedProducts));
        }
    }

    private void retryValidation(Configuration configuration) {
        validateProducts(configuration);
    }

    /**
     * Chooses one of three outcomes. If the device is offline, the error is shown and validation
     * restarts when a network appears, without using a retry. BILLING_UNAVAILABLE is shown at once
     * and flags a reload. Any other error is retried while the policy allows, and once it is used
     * up the error is shown and a reload is flagged for the next onResume.
     */
    private void onValidationFailed(Configuration configuration, Exception e) {
        if (!Util.isNetworkAvailable(this)) {
            setError(e);
            waitForNetwork(configuration);
        } else if (e instanceof BillingClientException billingException) {
            if (billingException.getCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                needsReload = true;
                setError(e);
            } else if (retryPolicy.retry()) {
                // Posting to the main looper runs the retry on the main thread, whatever thread
                // reported the failure.
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    retryValidation(configuration);
                }, retryPolicy.getCurrentTimeoutMS());
            } else {
                needsReload = true;
                setError(e);
            }
        } else if (retryPolicy.retry()) {
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                retryValidation(configuration);
            }, retryPolicy.getCurrentTimeoutMS());
        } else {
            needsReload = true;
            setError(e);
        }
    }

    private void onLegacyTermsAccepted(DialogInterface dialog, int which) {
        startLegacySignIn();
    }

    private void finishIfSubscribed() {
        if (InAppPurchaseHelper.hasApplicationAccess(this)) {
            finish();
        }
    }

    /**
     * Cancelled purchases and items already owned end silently, and a generic billing ERROR is
     * replaced by the payment message. Any other error is shown as it is. A result without an
     * error closes the screen only if access is now granted; otherwise a message is shown and the
     * list is redrawn.
     */
    private void onReceiptBroadcast(Receipt receipt, Exception error) {
        if (error != null) {
            if (error instanceof BillingClientException) {
                var bce = ((BillingClientException) error);
                if (bce.getCode() == BillingClient.BillingResponseCode.USER_CANCELED ||
                        bce.getCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    return;
                } else if (bce.getCode() == BillingClient.BillingResponseCode.ERROR) {
                    setError(new Exception(getString(R.string.screen_subscription_error_payment)));
                    return;
                }
            }
            setError(error);
        } else {
            if (!InAppPurchaseHelper.hasApplicationAccess(this)) {

                setError(getString(R.string.screen_subscription_error_no_subscription));
                runOnUiThread(() -> showCurrentProducts());
            } else {
                finish();
            }
        }
    }

    private void showPendingError() {
        setError(getString(R.string.screen_subscription_error_transaction_pending));
    }

    private void openUrl(String url) {
        startActivity(Util.getURLIntent(url));
    }

    /**
     * The request asks for an internet-capable network over Wi-Fi or cellular. onAvailable is
     * called on a connectivity thread, not the main thread.
     */
    private void waitForNetwork(Configuration configuration) {
        NetworkRequest request = new NetworkRequest.Builder().
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).
                build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Unregistering first means a second network coming up does not start another
                // validation.
                unregisterNetworkCallback();
                validateProducts(configuration);
            }
        };
        var cm = getSystemService(ConnectivityManager.class);
        cm.registerNetworkCallback(request, networkCallback);
    }

    private void purchaseProduct(SkuDetails sku) {
        InAppPurchaseManager.getInstance(this).requestProductPayment(this, sku);
    }

    /**
     * Only the names of the products listed under the subscription purchase type are sent for
     * validation. An empty configuration sends an empty identifier list.
     */
    private void validateSubscriptions(Configuration configuration, SubscriptionActivity.ValidationCallback callback) {
        List<Product> configProducts = configuration.getProductListing(Const.PurchaseType.Subscription.apiName);
        List<String> productIdentifiers = new ArrayList<>();

        for (var product : configProducts) {
            productIdentifiers.add(product.getName());
        }

        InAppPurchaseManager.getInstance(this).requestProductValidation(
                Const.PurchaseType.Subscription,
                productIdentifiers,
                (validatedProducts, e) ->
                        onProductsValidated(callback, validatedProducts, e)
        );
    }

    /**
     * Bundles the configuration into the error callback so that a retry or a network wait can
     * validate the same configuration again.
     */
    private void validateProducts(Configuration configuration) {
        validateSubscriptions(configuration, (e) ->

                onValidationFailed(configuration, e)
        );

    }

    /**
     * Null becomes an empty list, so products is never null. The adapter gets its own ArrayList
     * copy. A user who has subscribed before gets the text for no trial on both the rows and the
     * button.
     */
    private void populateProducts(List skuDetailsValues) {
        products = (skuDetailsValues == null) ? Collections.emptyList() : skuDetailsValues;
        final var ineligibleForTrialPeriod = InAppPurchaseHelper.hasSubscribed(SubscriptionActivity.this);
        var adapter = new ProductArrayAdapter(this, new ArrayList(products), ineligibleForTrialPeriod);

        productList.setAdapter(adapter);

        updateSubscribeButtonText(ineligibleForTrialPeriod);
    }

    /**
     * Because the dialog cannot be cancelled, only its two buttons close it; Cancel only dismisses
     * it.
     */
    private void showLegacyTermsDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.legacy_user_terms_dialog_title))
                .setMessage(getString(R.string.legacy_user_terms_dialog_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button, (dialog, which) ->

                        onLegacyTermsAccepted(dialog, which)
                ).setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false).show();
    }

    private void startLegacySignIn() {
        Intent intent = new Intent(getBaseContext(), ApplicationLegacyAccessSignInActivity.class);
        legacySignInLauncher.launch(intent);
    }

    /**
     * Called both from onAvailable and onDestroy; it returns at once when no callback is
     * registered.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback == null) {
            return;
        }
        var cm = getSystemService(ConnectivityManager.class);
        cm.unregisterNetworkCallback(networkCallback);
        // A callback may only be unregistered once
        networkCallback = null;
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task, so back leaves
        // the app rather than returning to an earlier screen.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        productList = findViewById(R.id.iap_options_list);
        // Draws an empty list and sets the button text before validation returns, and makes
        // products non-null before any row can be tapped.
        populateProducts(null);

        productList.setOnItemClickListener((parent, view, position, id) -> onProductSelected(parent, view, position, id));

        pendingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showPendingError();
            }
        };

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either extra may be absent and come back null; onReceiptBroadcast treats a null
                // error as a completed transaction.
                var receipt = (Receipt) intent.getSerializableExtra("RECEIPT");
                var error = (Exception) intent.getSerializableExtra("ERROR");
                onReceiptBroadcast(receipt, error);

            }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // These action strings must match the ones the purchase manager broadcasts, or no outcome
        // reaches this screen.
        broadcastManager.registerReceiver(pendingReceiver, new IntentFilter("TRANSACTION_PENDING"));
        broadcastManager.registerReceiver(completeReceiver, new IntentFilter("TRANSACTION_COMPLETE"));
        // The observer is bound to this activity's lifecycle, so it is removed automatically on
        // destroy.
        errorLiveData.observe(this, error -> onErrorChanged((Exception) error));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(pendingReceiver);
        broadcastManager.unregisterReceiver(completeReceiver);
        // Removing the network callback here stops a pending wait from validating after the
        // activity is gone.
        unregisterNetworkCallback();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            // Replaces any policy left over from an earlier load before validation starts again.
            retryPolicy = new RetryPolicy(2500L, 5, 1.0F);
            validateProducts(Helper.getInAppPurchaseManagerConfiguration(this));
        }
    }

    public void pressedPrivacy(View v) {
        openUrl(getString(R.string.privacy_url));
    }

    public void pressedPurchase(View v) {
        if (selectedSku != null) {
            purchaseProduct(selectedSku);
        } else {
            Helper.showAlert(this, getString(R.string.subscription_product_not_selected_alert_title), getString(R.string.subscription_product_not_selected_alert_message));
        }
    }

    public void pressedTerms(View v) {
        openUrl(getString(R.string.terms_url));
    }

    public void pressedVerifyLegacy(View v) {
        if (!Util.isNetworkAvailable(this)) {
            setError(getString(R.string.alert_message_network_offline_base));
        } else {
            showLegacyTermsDialog();
        }
    }

    public void pressedVerifyReceipt(View v) {
        InAppPurchaseManager.getInstance(this).requestReceiptValidation();
    }

    @Override
    protected void setError(@NonNull Exception error) {
        // Billing-unavailable errors, including those from onValidationFailed, are swapped for a
        // localized message; all others pass to the base class unchanged.
        if (error instanceof BillingClientException && ((BillingClientException) error).getCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            var originalMessage = getString(R.string.screen_subscription_error_billing_unavailable);
            super.setError(new Exception(originalMessage));
        } else {
            super.setError(error);
        }
    }

    /**
     * value is true when the user is not eligible for a trial, and it picks the button label and
     * the instruction wording together.
     */
    public void updateSubscribeButtonText(boolean value) {
        Button button = findViewById(R.id.subscribe_button);
        button.setText(value ? R.string.subscribe_button_text_not_eligible_for_trial : R.string.subscribe_button_text_eligible_for_trial);

        TextView txvInstructions = findViewById(R.id.txt_instructions);

        String buttonText = getString(value ? R.string.subscription_instructions_button_text_not_eligible_for_trial : R.string.subscription_instructions_button_text_eligible_for_trial);

        // Masking drops the alpha byte so that only RGB stays as hex; for example, 0xFF3366CC
        // becomes "3366cc".
        String rawColorValue = Integer.toHexString(getColor(R.color.subscription_theme_color) & 0x00FFFFFF);
        // The colour and the button wording fill the two format arguments of the instructions
        // string, which is then rendered as HTML.
        String instructions = getString(R.string.subscription_instructions, rawColorValue, buttonText);

        txvInstructions.setText(Html.fromHtml(instructions));
    }

    /**
     * Carries only failures; successful validation goes straight to showProducts.
     */
    interface ValidationCallback {
        public void onError(Exception e);
    }
}
