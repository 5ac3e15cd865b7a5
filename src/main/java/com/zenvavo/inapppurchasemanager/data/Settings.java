/*
 * Keeps the purchase state in one private preferences file. Key names and the file name are string
 * resources, resolved through the given context on each call. The configuration and receipt are
 * kept as JSON text, legacy access as the email alone, and the two legacy flags as booleans. A
 * value that is missing or can't be parsed reads back as null or false.
 */
package com.zenvavo.inapppurchasemanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvavo.inapppurchasemanager.R;

import org.json.JSONException;

/**
 * What the purchase manager keeps: the configuration and its update date, the validated receipt
 * and the legacy flags, in their own preferences file.
 */
public class Settings {
    /**
     * Holds no fields, so every call works only through the preferences file.
     */
    private static Settings instance;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.file_preferences), Context.MODE_PRIVATE);
    }

    private String getString(Context context, int keyId) {
        return getPreferences(context).getString(context.getString(keyId), null);
    }

    /**
     * apply writes in the background. A null value removes the key, so it reads back as null.
     */
    private void putString(Context context, int keyId, String value) {
        getPreferences(context).edit().putString(context.getString(keyId), value).apply();
    }

    /**
     * The stored configuration, or null when none was stored or it can't be read.
     */
    public Configuration getConfiguration(Context context) {
        String json = getString(context, R.string.pref_in_app_purchase_manager_configuration);
        try {
            // Text that no longer parses counts as no configuration, and the error is not passed
            // on.
            return json == null ? null : Configuration.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * toJson can throw before anything is written. The update date follows in a second edit, set
     * to the time of storing, in milliseconds since the epoch.
     */
    public void setConfiguration(Context context, Configuration configuration) throws JSONException {
        putString(context, R.string.pref_in_app_purchase_manager_configuration, configuration.toJson());
        getPreferences(context).edit().putLong(
                context.getString(R.string.pref_in_app_purchase_manager_configuration_update_date),
                System.currentTimeMillis()).apply();
    }

    public Receipt getReceipt(Context context) {
        String json = getString(context, R.string.pref_in_app_purchase_manager_receipt);
        try {
            // Corrupt receipt text reads as no receipt, so access checks then treat the user as
            // not subscribed.
            return json == null ? null : Receipt.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setReceipt(Context context, Receipt receipt) throws JSONException {
        putString(context, R.string.pref_in_app_purchase_manager_receipt, receipt.toJson());
    }

    /**
     * The stored legacy access, or null when the user has none.
     */
    public ApplicationLegacyAccess getApplicationLegacyAccess(Context context) {
        // Access exists only while the email key is present.
        String email = getString(context, R.string.pref_in_app_purchase_application_legacy_access);
        return email == null ? null : new ApplicationLegacyAccess(email);
    }

    public void setApplicationLegacyAccess(Context context, ApplicationLegacyAccess access) {
        // Passing null removes the stored email, which is how the deletion screen revokes access.
        putString(context, R.string.pref_in_app_purchase_application_legacy_access,
                access == null ? null : access.getEmail());
    }

    public boolean hasLegacyInAppPurchase(Context context) {
        // Defaults to false when never set.
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_in_app_purchase_legacy_in_app_purchase), false);
    }

    public void setLegacyInAppPurchase(Context context, boolean purchased) {
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_in_app_purchase_legacy_in_app_purchase), purchased).apply();
    }

    /**
     * Read only here, and false unless the key holds true.
     */
    public boolean isLegacyUser(Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_in_app_purchase_legacy_user), false);
    }
}
