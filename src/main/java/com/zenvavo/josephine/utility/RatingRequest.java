/*
 * Decides, each time it is called, whether to show a dialog that asks for a rating. It uses a
 * prompt count and a last-prompt date kept in Settings. The checks run in order: the cap on
 * prompts, then an unset date, then the waiting period. The Rate button sends the address from a
 * string resource to an outside app; Later only closes the dialog.
 */
package com.zenvavo.josephine.utility;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenvavo.josephine.R;
import com.zenvavo.josephine.data.Settings;
import com.zenvavo.util.Util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating in the store, at most MAX_PROMPTS times and at least DAYS_BETWEEN days
 * apart. The first eligible call only records the date.
 */
public class RatingRequest {
    static final int MAX_PROMPTS = 3;
    static final long DAYS_BETWEEN = 30;

    public static void showRatingRequestIfEligible(Activity activity) {
        Settings settings = Settings.getInstance();
        int count = settings.getRatingPromptCount(activity);
        long last = settings.getRatingPromptDate(activity).getTime();
        long now = System.currentTimeMillis();
        if (count >= MAX_PROMPTS) {
            return;
        }
        // A stored time of zero means no date was recorded yet, so this call only starts the
        // waiting period.
        if (last == 0) {
            settings.setRatingPromptDate(activity, new Date(now));
            return;
        }
        // Example: a prompt 29 days ago returns here, while one 30 or more days ago goes on to the
        // dialog.
        if (now - last < TimeUnit.DAYS.toMillis(DAYS_BETWEEN)) {
            return;
        }
        // Count and date are written before the dialog shows, so every prompt counts toward the
        // cap whether the user rates, defers or dismisses.
        settings.setRatingPromptCount(activity, count + 1);
        settings.setRatingPromptDate(activity, new Date(now));
        new AlertDialog.Builder(activity).setTitle(R.string.rating_request_title)
                .setMessage(R.string.rating_request_message)
                .setPositiveButton(R.string.rating_request_rate_button, (dialog, which) ->
                        activity.startActivity(Util.getURLIntent(activity.getString(R.string.rating_request_url))))
                .setNegativeButton(R.string.rating_request_later_button, null)
                .show();
    }
}
