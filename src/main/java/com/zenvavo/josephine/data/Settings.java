/*
 * Central accessor for app settings, reached through a lazily created singleton. Each getter and
 * setter takes a Context and works on the default SharedPreferences. Most keys come from string
 * resources, while two, "HapticFeedback" and "LegacyMode", are written as literals. Dates are
 * stored as epoch milliseconds, so an unset date reads back as the epoch itself. Setters use
 * apply, which updates the in-memory values at once and queues the disk write asynchronously. Some
 * getters return fixed or resource values without reading stored preferences.
 */
package com.zenvavo.josephine.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.zenvavo.josephine.BuildConfig;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;

import java.util.Date;

public class Settings {
    private static Settings instance;

    /**
     * Fetched on every call rather than held in a field.
     */
    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Settings getInstance() {

        if (instance == null) {
            instance = new Settings();
        }

        return instance;
    }

    public GLOBAL.ApiForcedError getApiForcedError(@NonNull Context context) {
        // Reads only the resource default, never a stored value. The resource string must exactly
        // match an ApiForcedError constant name, or valueOf throws IllegalArgumentException.
        return GLOBAL.ApiForcedError.valueOf(context.getString(R.string.pref_api_forced_error_default));
    }

    public Date getExpirationDateForLastShownExpirationWarning(@NonNull Context context) {
        // A missing key gives 0 milliseconds, that is, a Date at the epoch.
        return new Date(
                getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning), 0));
    }

    public Date getExpirationDateForLastShownGracePeriodWarning(@NonNull Context context) {
        return new Date(
                getPreferences(context).getLong(context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning), 0));
    }

    public long getLegacyAccessSignUpTimeOut(@NonNull Context context) {
        // Comes from an integer resource, not from SharedPreferences.
        return context.getResources().getInteger(R.integer.pref_legacy_access_sign_up_time_out_default);
    }

    public int getRatingPromptCount(@NonNull Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_rating_request_prompt_count), 0);
    }

    public Date getRatingPromptDate(@NonNull Context context) {
        return new Date(
                getPreferences(context).getLong(context.getString(R.string.pref_rating_request_prompt_date), 0));

    }

    public GLOBAL.SubscriptionMigrationPhase getSubscriptionMigrationPhase(@NonNull Context context) {
        // Always Default; the Context argument is not used.
        return GLOBAL.SubscriptionMigrationPhase.Default;
    }

    /**
     * A stored HapticFeedback value wins; otherwise the boolean resource default is used.
     */
    public boolean hasHapticFeedback(@NonNull Context context) {
        return getPreferences(context).getBoolean(
                "HapticFeedback",
                context.getResources().getBoolean(R.bool.pref_haptic_feedback_default)
        );
    }

    /**
     * The key is formatted with the version name, making the flag per version.
     */
    public boolean hasResetPreferencesForThisVersion(@NonNull Context context) {
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, BuildConfig.VERSION_NAME),
                false);
    }

    public boolean hasShownWelcomeForThisVersion(@NonNull Context context) {
        // Like the reset flag, the key embeds VERSION_NAME. After a version change the new key is
        // absent, so this reads false until setHasShownWelcomeForThisVersion is called.
        return getPreferences(context).getBoolean(
                context.getString(R.string.pref_has_shown_welcome_for_version_format, BuildConfig.VERSION_NAME),
                false);
    }

    public boolean isLegacyMode(@NonNull Context context) {
        // Same pattern as hasHapticFeedback, with its own key and resource default.
        return getPreferences(context).getBoolean(
                "LegacyMode",
                context.getResources().getBoolean(R.bool.pref_legacy_mode_default)
        );
    }

    public void setExpirationDateForLastShownExpirationWarning(@NonNull Context context, @NonNull Date date) {
        // Stores getTime(), the millisecond count that the matching getter turns back into a Date.
        getPreferences(context).edit().putLong(
                context.getString(R.string.pref_expiration_date_for_last_shown_expiration_warning),
                date.getTime()
        ).apply();
    }

    public void setExpirationDateForLastShownGracePeriodWarning(@NonNull Context context, @NonNull Date date) {
        getPreferences(context).edit().putLong(
                context.getString(R.string.pref_expiration_date_for_last_shown_grace_period_warning),
                date.getTime()
        ).apply();
    }

    public void setHapticFeedback(@NonNull Context context, boolean hapticFeedback) {
        getPreferences(context).edit().putBoolean("HapticFeedback", hapticFeedback).apply();
    }

    public void setHasResetPreferencesForThisVersion(@NonNull Context context, boolean hasResetDialogBeenShown) {
        // Must format the key the same way as hasResetPreferencesForThisVersion, or the flag
        // written here would never be read.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_has_shown_reset_dialog_for_version_format, BuildConfig.VERSION_NAME),
                hasResetDialogBeenShown
        ).apply();
    }

    public void setHasShownWelcomeForThisVersion(@NonNull Context context, boolean hasShown) {
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_has_shown_welcome_for_version_format, BuildConfig.VERSION_NAME),
                hasShown
        ).apply();
    }

    public void setLegacyAccessSignUpTimeOut(@NonNull Context context, long time) {
        getPreferences(context).edit().putLong(
                context.getString(R.string.pref_legacy_access_sign_up_time_out),
                time
        ).apply();
    }

    public void setLegacyMode(@NonNull Context context, boolean legacyMode) {
        getPreferences(context).edit().putBoolean("LegacyMode", legacyMode).apply();
    }

    public void setRatingPromptCount(@NonNull Context context, int count) {
        // Count and date are stored under separate keys and written by separate apply calls.
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_rating_request_prompt_count),
                count
        ).apply();
    }

    public void setRatingPromptDate(@NonNull Context context, @NonNull Date date) {
        getPreferences(context).edit().putLong(
                context.getString(R.string.pref_rating_request_prompt_date),
                date.getTime()
        ).apply();
    }

}
