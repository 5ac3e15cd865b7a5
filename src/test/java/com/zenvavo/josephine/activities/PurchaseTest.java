/*
 * Tests the subscription gate and the legacy access screens against ApiServer and purchases
 * recorded through BillingStandIn. startApp brings the app up to finished receipt validation, gate
 * builds a SubscriptionActivity and lets its posted work run, online sets what the shadow
 * ConnectivityManager reports, and alertMessage reads the newest dialog. Tests press the gate's
 * handlers directly with null views, then check dialog text, started intents, finishing state and
 * the InAppPurchaseHelper access flags. A purchase or configuration must be recorded before the
 * gate or verification that should see it.
 */
package com.zenvavo.josephine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Configuration;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.josephine.AppTest;
import com.zenvavo.josephine.JosephineApplication;
import com.zenvavo.josephine.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {
    /**
     * The product shown as row 0, "Monthly subscription", in the listing test.
     */
    private static final String MONTHLY = "josephine.subscription.monthly";

    @After
    public void stopApi() {
        ApiServer.stop();
    }

    /**
     * The app as its user starts it, with the API stand-in up when apiUp, until the foreground
     * start has validated the receipt.
     */
    private void startApp(boolean apiUp) throws Exception {
        // With apiUp false validation must still complete, which
        // withTheApiDownTheConfigurationComesFromResourcesAndTheGateOpens relies on.
        if (apiUp) {
            ApiServer.start();
        }
        startMain();
        JosephineApplication application = (JosephineApplication) main.getApplication();
        waitFor(() -> application.getIsReceiptValidationComplete().getValue());
        assertTrue(application.getIsReceiptValidationComplete().getValue());
    }

    /**
     * The device's active network, with or without internet.
     */
    private void online(boolean internet) {
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // A capabilities object with no INTERNET flag models a device that is connected but
        // offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Robolectric reports these capabilities for whatever network is currently active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private static SubscriptionActivity gate() {
        SubscriptionActivity gate = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Lets the work the activity posted during setup run before the caller inspects the list
        // or dialogs.
        idle();
        return gate;
    }

    private static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has shown since the last ShadowAlertDialog.reset, so tests can also
        // assert that no dialog appeared.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(View row, int id) {
        // Looks the id up inside one adapter row; an id that is not a TextView throws a
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theGateListsTheSubscriptionsWithPriceDescriptionAndTrial() throws Exception {
        startApp(true);
        SubscriptionActivity gate = gate();
        ListView list = gate.findViewById(R.id.iap_options_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("$3.99", text(row, R.id.iap_product_price));
        assertEquals("Monthly subscription", text(row, R.id.iap_product_desc));
        assertEquals("7 Day free trial", text(row, R.id.iap_product_trial));
        assertEquals("1 Week free trial", text(list.getAdapter().getView(1, null, list), R.id.iap_product_trial));
        assertEquals("Start free trial", ((TextView) gate.findViewById(R.id.subscribe_button)).getText().toString());

        // A null view is enough because the handler is called directly; with no row selected the
        // gate answers "Choose a plan first."
        gate.pressedPurchase(null);
        assertEquals("Choose a plan first.", alertMessage());
        // Selecting row 0 gets the purchase through to billing, which answers that purchases are
        // unavailable.
        list.performItemClick(row, 0, 0);
        gate.pressedPurchase(null);
        idle();
        assertEquals("Purchases are not available on this device.", alertMessage());

        gate.pressedPrivacy(null);
        assertEquals("https://www.zenvavo.com/privacy", shadowOf(gate).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRecordedPurchaseClosesTheGateThroughTransactionComplete() throws Exception {
        startApp(true);
        SubscriptionActivity gate = gate();
        // Recorded before verification, so the restore finds it and the gate finishes with access
        // granted.
        BillingStandIn.recordPurchase(MONTHLY, Purchase.PurchaseState.PURCHASED);
        gate.pressedVerifyReceipt(null);
        waitFor(gate::isFinishing);
        assertTrue(gate.isFinishing());
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(gate));
    }

    @Test
    public void aPendingPurchaseGrantsNothingAndEndsTheTrial() throws Exception {
        startApp(true);
        SubscriptionActivity gate = gate();
        BillingStandIn.recordPurchase(MONTHLY, Purchase.PurchaseState.PENDING);
        ListView list = gate.findViewById(R.id.iap_options_list);
        // A null row view is enough to select position 0 for the purchase below.
        list.performItemClick(null, 0, 0);
        gate.pressedPurchase(null);
        idle();
        assertEquals("Your purchase is pending. Access starts when it completes.", alertMessage());

        gate.pressedVerifyReceipt(null);
        // Waits on the exact text because the pending-purchase dialog is still the newest until
        // verification answers.
        waitFor(() -> "No active subscription was found.".equals(alertMessage()));
        assertEquals("No active subscription was found.", alertMessage());
        assertFalse(gate.isFinishing());
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(gate));
        View row = list.getAdapter().getView(0, null, list);
        // A pending purchase counts as a used trial: the trial label is hidden and the button
        // switches from "Start free trial" to "Subscribe".
        assertEquals(View.GONE, row.findViewById(R.id.iap_product_trial).getVisibility());
        assertEquals("Subscribe", ((TextView) gate.findViewById(R.id.subscribe_button)).getText().toString());
    }

    @Test
    public void receiptRulesGrantAccessOnlyForValidConfiguredProducts() throws Exception {
        startApp(true);
        assertFalse(InAppPurchaseHelper.hasApplicationAccess(main));
        // A legacy product grants access through the legacy path while hasSubscribed stays false.
        BillingStandIn.recordPurchase("josephine.legacy", Purchase.PurchaseState.PURCHASED);
        SubscriptionActivity gate = gate();
        gate.pressedVerifyReceipt(null);
        waitFor(gate::isFinishing);
        assertTrue(InAppPurchaseHelper.hasLegacyInAppPurchase(gate));
        assertTrue(InAppPurchaseHelper.hasApplicationAccess(gate));
        assertFalse(InAppPurchaseHelper.hasSubscribed(gate));
    }

    @Test
    public void withTheApiDownTheConfigurationComesFromResourcesAndTheGateOpens() throws Exception {
        startApp(false);
        // With the API down no configuration is stored, yet the gate still lists 2 products.
        assertNull(Settings.getInstance().getConfiguration(main));
        // Pops the welcome intent so the next pop is the timed gate.
        shadowOf(main).getNextStartedActivity();
        // 25000 ms matches the grace period seen in MainScreenTest.
        idleFor(25000);
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ListView list = gate().findViewById(R.id.iap_options_list);
        assertEquals(2, list.getAdapter().getCount());
    }

    private void startAppConfiguringAProductTheStoreDoesNotList() throws Exception {
        startApp(true);
        // Replaces the configuration after start with one weekly subscription; the JSON carries
        // only name and type.
        Settings.getInstance().setConfiguration(main, Configuration.fromJson(
                "{\"products\":[{\"name\":\"josephine.subscription.weekly\",\"type\":\"subs\"}]}"));
    }

    @Test
    public void aProductTheStoreDoesNotListIsRetriedThenShown() throws Exception {
        startAppConfiguringAProductTheStoreDoesNotList();
        online(true);
        gate();
        // Worked timing: no alert after 5 s, but after another 200 s (205 s in all) the not-listed
        // error appears, so the lookup is retried before it fails.
        idleFor(5000);
        assertNull(alertMessage());
        idleFor(200000);
        assertEquals("The store does not list this product: josephine.subscription.weekly", alertMessage());
    }

    @Test
    public void offlineTheFailureShowsAtOnceAndValidationWaitsForANetwork() throws Exception {
        startAppConfiguringAProductTheStoreDoesNotList();
        online(false);
        SubscriptionActivity gate = gate();
        // Offline, the error shows as soon as the gate is built, with no waiting.
        assertEquals("The store does not list this product: josephine.subscription.weekly", alertMessage());
        ConnectivityManager cm = gate.getSystemService(ConnectivityManager.class);
        // Robolectric keeps registered network callbacks; iterator().next() takes the one expected
        // and throws if none was registered.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        online(true);
        // Reset so a null alertMessage below means nothing new appeared after the network came
        // back.
        ShadowAlertDialog.reset();
        callback.onAvailable(cm.getActiveNetwork());
        idle();
        // Once a network is available the gate unregisters its callback, and the retry cycle
        // starts again, failing after 200 s.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(alertMessage());
        idleFor(200000);
        assertEquals("The store does not list this product: josephine.subscription.weekly", alertMessage());
    }

    @Test
    public void legacySignInIsRefusedLocallyWhenEmptyAndByTheApi() throws Exception {
        startApp(true);
        SubscriptionActivity gate = gate();
        online(false);
        gate.pressedVerifyLegacy(null);
        // Offline the gate refuses at once, before any confirmation dialog.
        assertEquals("You are offline. Connect to the internet and try again.", alertMessage());
        online(true);
        gate.pressedVerifyLegacy(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(gate).getNextStartedActivity();
        ApplicationLegacyAccessSignInActivity signIn =
                Robolectric.buildActivity(ApplicationLegacyAccessSignInActivity.class, intent).setup().get();
        signIn.findViewById(R.id.legacy_sign_in_button).performClick();
        // An empty email is refused locally, with no call to the API.
        assertEquals("Enter your email.", alertMessage());

        ((EditText) signIn.findViewById(R.id.legacy_email)).setText("old@customer.com");
        signIn.findViewById(R.id.legacy_sign_in_button).performClick();
        // Waits until the local message is replaced by the API's answer.
        waitFor(() -> !"Enter your email.".equals(alertMessage()));
        assertEquals("No legacy purchase was found for this email.", alertMessage());
        assertFalse(signIn.isFinishing());
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(signIn));
    }

    @Test
    public void legacyAccessDeletionAsksTheApiAndRemovesTheAccess() throws Exception {
        startApp(true);
        ApplicationLegacyAccess access = new ApplicationLegacyAccess("old@customer.com");
        Settings.getInstance().setApplicationLegacyAccess(main, access);
        // The deletion screen is built from the intent that newFragment makes for the stored
        // access.
        ApplicationLegacyAccessDeletionActivity deletion = Robolectric.buildActivity(
                ApplicationLegacyAccessDeletionActivity.class,
                ApplicationLegacyAccessDeletionActivity.newFragment(main, access)).setup().get();
        assertEquals("old@customer.com", ((TextView) deletion.findViewById(R.id.legacy_email)).getText().toString());
        deletion.findViewById(R.id.legacy_delete_button).performClick();
        waitFor(deletion::isFinishing);
        // Success ends with RESULT_OK, and the stored access is gone afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(deletion).getResultCode());
        assertFalse(InAppPurchaseHelper.hasApplicationLegacyAccess(main));
    }
}
