/*
 * Wraps a billing response code that isn't OK in an exception with a readable message. Most
 * callers pass a context and let the code choose a localized string resource. The two-argument
 * form with an explicit message is used for a product the store does not list. getCode keeps the
 * raw code for callers that need to tell failures apart.
 */
package com.zenvavo.inapppurchasemanager.errors;

import android.content.Context;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.zenvavo.inapppurchasemanager.R;

/**
 * A billing result other than OK, with its response code.
 */
public class BillingClientException extends Exception {
    /**
     * The raw BillingResponseCode, kept even when the message is custom.
     */
    private final int code;

    /**
     * Takes the message as given, with no resource lookup.
     */
    public BillingClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BillingClientException(Context context, int code) {
        // The code picks the string resource, so the message is in the device's language.
        this(code, context.getString(messageId(code)));
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes without their own case fall to the generic message, including ERROR, OK and any code
     * added later. For example, USER_CANCELED maps to error_billing_result_user_cancelled.
     */
    private static int messageId(int code) {
        switch (code) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return R.string.error_billing_result_billing_unavailable;
            case BillingResponseCode.DEVELOPER_ERROR:
                return R.string.error_billing_result_developer_error;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return R.string.error_billing_result_feature_not_supported;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return R.string.error_billing_result_item_already_owned;
            case BillingResponseCode.ITEM_NOT_OWNED:
                return R.string.error_billing_result_item_not_owned;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return R.string.error_billing_result_item_unavailable;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return R.string.error_billing_result_service_disconnected;
            case BillingResponseCode.SERVICE_TIMEOUT:
                return R.string.error_billing_result_service_timeout;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return R.string.error_billing_result_service_unavailable;
            case BillingResponseCode.USER_CANCELED:
                return R.string.error_billing_result_user_cancelled;
            default:
                return R.string.error_billing_result_error;
        }
    }
}
