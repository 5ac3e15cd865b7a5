/*
 * Static helpers used across the app. The purchase configuration comes from Settings when one is
 * stored, and is otherwise parsed from a JSON raw resource. The product helpers read its listings
 * by purchase type. The rest build the forced-error exception, compare the build type, show a
 * one-button alert and give a short vibration at default strength.
 */
package com.zenvavo.josephine.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.zenvavo.inapppurchasemanager.Const;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Product;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.josephine.BuildConfig;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * App-wide helpers: the purchase configuration, alerts and haptic feedback.
 */
public class Helper {
    /**
     * Length of the haptic pulse, in milliseconds.
     */
    private static final long VIBRATION_MS = 20;

    /**
     * The error that the forced-error setting stands for.
     */
    public static Exception getApiForcedError(Context context) {
        return new Exception(context.getString(R.string.error_api_forced));
    }

    /**
     * The configuration that ships with the app, in res/raw.
     */
    public static Configuration getInAppPurchaseManagerConfigurationFromResources(Context context) {
        // Utility.readAll reads the whole resource as UTF-8 text.
        try (InputStream in = context.getResources().openRawResource(R.raw.in_app_purchase_configuration)) {
            return Configuration.fromJson(new Utility().readAll(in));
        } catch (IOException | org.json.JSONException e) {
            // Read and parse failures are rethrown unchecked, so callers get no configuration
            // object in that case rather than a partial one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored configuration, else the one from resources.
     */
    public static Configuration getInAppPurchaseManagerConfiguration(Context context) {
        Configuration configuration = Settings.getInstance().getConfiguration(context);
        // While nothing is stored, each call opens and parses the resource again.
        return configuration != null ? configuration : getInAppPurchaseManagerConfigurationFromResources(context);
    }

    /**
     * The configured in-app product that grants legacy access, or null.
     */
    public static Product getLegacyAccessProduct(Context context) {
        List<Product> products = getInAppPurchaseManagerConfiguration(context)
                .getProductListing(Const.PurchaseType.InApp.apiName);
        // When several in-app products are configured, only the first is taken.
        return products.isEmpty() ? null : products.get(0);
    }

    public static boolean hasSubscriptions(Context context) {
        // True when at least one subscription product is listed, from the same stored-or-resource
        // configuration.
        return !getInAppPurchaseManagerConfiguration(context)
                .getProductListing(Const.PurchaseType.Subscription.apiName).isEmpty();
    }

    public static boolean isBuildAutomationTesting() {
        // The constant is on the left of equals, so the comparison cannot throw.
        return GLOBAL.BuildType.DEBUG_AUTOMATION_TESTING.equals(BuildConfig.BUILD_TYPE);
    }

    public static void showErrorAlert(Context context, Exception exception) {
        showAlert(context, context.getString(R.string.error_alert_title), exception.getLocalizedMessage());
    }

    public static void showAlert(Context context, String title, String message) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * A short vibration where the device has a vibrator.
     */
    public static void vibrateIfNeeded(Context context) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // Devices without a vibrator, or with no such service, get no feedback and no error.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
