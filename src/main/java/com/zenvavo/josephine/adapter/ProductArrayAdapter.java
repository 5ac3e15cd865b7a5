/*
 * Renders Play Billing SkuDetails as list rows showing price, description and an optional
 * free-trial line. getView inflates a row or reuses one, looks up the item, and asks
 * formatFreeTrialPeriod for a trial label unless the hideFreeTrial flag set at construction
 * suppresses it. A null or empty label hides the trial view.
 */
package com.zenvavo.josephine.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.zenvavo.josephine.R;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class ProductArrayAdapter extends ArrayAdapter<SkuDetails> {
    private final boolean hideFreeTrial;

    /**
     * Reads an ISO 8601 period such as "P3D" by position: index 1 gives the count and index 2 the
     * unit letter. So "P3D" yields "3" and "Day", which are passed into the free-trial string
     * resource. Returns null for null or empty input.
     */
    private String formatFreeTrialPeriod(String periodStr) {
        String formattedPeriodStr = null;
        if (!Util.nullOrEmpty(periodStr)) {
            String timePeriod = periodStr.substring(2, 3);
            String numUnits = periodStr.substring(1, 2);
            String timeUnit = "";
            switch (timePeriod) {
                case "D":
                    timeUnit = "Day";
                    break;
                case "W":
                    timeUnit = "Week";
                    break;
                // An "M" unit, like any unlisted letter, leaves timeUnit as the empty string.
                case "M":
                //fall through here for monthly
                default:
                    break;
                case "Y":
                    timeUnit = "Year";
                    break;
            }

            formattedPeriodStr = getContext().getString(
                    R.string.subscription_option_free_trial_string_full,
                    numUnits, timeUnit
            );
        }
        return formattedPeriodStr;
    }

    public ProductArrayAdapter(@NonNull Activity activity, @NonNull ArrayList<SkuDetails> productDetails, boolean hideFreeTrial) {
        super(activity, 0, productDetails);
        this.hideFreeTrial = hideFreeTrial;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_iap_custom, parent, false);
        }

        SkuDetails productDetails = getItem(position);
        String formattedFreeTrialPeriod = (hideFreeTrial ? null : formatFreeTrialPeriod(productDetails.getFreeTrialPeriod()));

        TextView textProductPrice = convertView.findViewById(R.id.iap_product_price);
        TextView textProductDesc = convertView.findViewById(R.id.iap_product_desc);
        TextView textProductFreeTrial = convertView.findViewById(R.id.iap_product_trial);

        textProductPrice.setText(productDetails.getPrice());
        textProductDesc.setText(productDetails.getDescription());
        textProductFreeTrial.setText(formattedFreeTrialPeriod);
        // GONE rather than INVISIBLE, so a row without a trial gives up its space. The visibility
        // must be set on every call, because recycled rows keep the previous item's visibility.
        textProductFreeTrial
                .setVisibility(Util.nullOrEmpty(formattedFreeTrialPeriod) ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
