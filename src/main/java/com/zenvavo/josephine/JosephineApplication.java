/*
 * Ties in-app purchase receipt validation to the process lifecycle, and loads the app's fonts once
 * at startup. onCreate registers a local broadcast receiver and a process lifecycle observer. On
 * each foreground entry with subscriptions enabled, the validation flag is cleared and the
 * purchase manager is configured from a fetched configuration, a resource configuration or a
 * forced error. Validation is then requested, and a "TRANSACTION_COMPLETE" broadcast sets the flag
 * back to true for observers of getIsReceiptValidationComplete.
 */
package com.zenvavo.josephine;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.inapppurchasemanager.SimplePurchaseListener;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Receipt;
import com.zenvavo.josephine.data.Settings;
import com.zenvavo.josephine.utility.Helper;

import timber.log.Timber;

public class JosephineApplication extends Application {
    /**
     * Only applyConfiguration assigns this. validateReceipt dereferences it, so validation must
     * run after a configuration is applied, which the completion-listener chain ensures.
     */
    private InAppPurchaseManager.PurchaseListener purchaseListener;

    private Typeface font;
    private Typeface bFont;
    private Typeface biFont;
    private Typeface labelFont;

    /**
     * Starts false, is reset to false at each qualifying foreground entry so observers see
     * validation as pending, and becomes true when a validation broadcast arrives. setValue must
     * be called on the main thread.
     */
    private final MutableLiveData<Boolean> receiptValidationComplete = new MutableLiveData<>(false);

    private LifecycleObserver createLifecycleObserver() {
        return new DefaultLifecycleObserver() {

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                onAppEnteredForeground();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                onAppEnteredBackground();
            }
        };
    }

    private void initPurchasing(CompletionListener completionListener) {
        InAppPurchaseManager inAppPurchaseManager = InAppPurchaseManager.getInstance(this);
        inAppPurchaseManager.setEnvironment(Const.Environment.Production);

        // With the forced-error setting at All, no configuration request goes out.
        // applyConfiguration gets a null configuration, so it falls back to resources, and the
        // forced exception is passed along.
        if (Settings.getInstance().getApiForcedError(this) == GLOBAL.ApiForcedError.All) {
            applyConfiguration(null, Helper.getApiForcedError(this), completionListener);
            return;
        }
        // The request is asynchronous, so completionListener runs only once this callback reaches
        // applyConfiguration.
        InAppPurchaseHelper.requestConfiguration(this, (configuration, exception) -> onConfigurationRequested(completionListener, configuration, exception));
    }

    private void onConfigurationRequested(CompletionListener completionListener, Configuration configuration, Exception exception) {
        applyConfiguration(configuration, exception, completionListener);
    }

    private void onAppEnteredBackground() {
        Timber.d("onAppEnteredBackground()");
    }

    private void onAppEnteredForeground() {
        Timber.d("onAppEnteredForeground()");

        // Automation-testing builds and apps without subscriptions skip validation entirely, so
        // the flag keeps its previous value, which is false on first start.
        if (Helper.hasSubscriptions(this) && !Helper.isBuildAutomationTesting()) {
            receiptValidationComplete.setValue(false);
            initPurchasing(this::validateReceipt);
        }
    }

    private void applyConfiguration(Configuration configuration, Exception exception, CompletionListener completionListener) {
        // The exception is only printed and never stops setup, so a failed request still falls
        // back to the resource configuration below.
        if (exception != null) {
            exception.printStackTrace();
        }

        if (configuration == null) {
            configuration = Helper.getInAppPurchaseManagerConfigurationFromResources(this);
        }

        Product legacyAccessProduct = Helper.getLegacyAccessProduct(this);
        purchaseListener = new SimplePurchaseListener(configuration, legacyAccessProduct);
        InAppPurchaseManager.getInstance(this).setPurchaseListener(purchaseListener);
        // The listener is set just above, so validateReceipt, run here as the completion, finds
        // purchaseListener assigned.
        completionListener.onComplete();
    }

    private void validateReceipt() {
        if (Settings.getInstance().getApiForcedError(this) == GLOBAL.ApiForcedError.All) {
            Exception exception = Helper.getApiForcedError(this);
            // Reports the forced error straight to the listener with a null receipt, instead of
            // asking the manager.
            purchaseListener.onReceiptValidationComplete(this, null, exception);
            return;
        }
        InAppPurchaseManager.getInstance(this).requestReceiptValidation();
    }

    /**
     * Marks validation done whatever the outcome. The receipt and exception are not inspected, so
     * a failed validation also sets true.
     */
    private void onReceiptValidated(Receipt receipt, Exception exception) {
        receiptValidationComplete.setValue(true);
    }

    private void registerReceiptReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getSerializableExtra returns null for an absent extra. That is harmless here,
                // because the handler ignores both values.
                Receipt receipt = (Receipt) intent.getSerializableExtra("RECEIPT");
                Exception exception = (Exception) intent.getSerializableExtra("ERROR");
                onReceiptValidated(receipt, exception);
            }
        };
        // Only LocalBroadcastManager holds the receiver, so it stays registered for the life of
        // the process and hears only in-process broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("TRANSACTION_COMPLETE"));
    }

    public Typeface getBFont() {
        return bFont;
    }

    public Typeface getBIFont() {
        return biFont;
    }

    public Typeface getFont() {
        return font;
    }

    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return receiptValidationComplete;
    }

    public Typeface getLabelFont() {
        return labelFont;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering before the lifecycle observer is added means the receiver is in place before
        // the first foreground validation can broadcast.
        registerReceiptReceiver();

        LifecycleObserver lifecycleObserver = createLifecycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        font = Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf");
        biFont = Typeface.createFromAsset(getAssets(), "fonts/ArialBoldItalic.ttf");
        bFont = Typeface.createFromAsset(getAssets(), "fonts/ArialBold.ttf");
        labelFont = Typeface.createFromAsset(getAssets(), "fonts/ArialBoldItalic.ttf");
    }

    interface CompletionListener {
        void onComplete();
    }
}
