/*
 * Shows the calculator's settings list from R.xml.preferences and wires each entry by its key.
 * reloadPreferences rebuilds the list and attaches handlers. Reset opens a factory-reset dialog,
 * the legacy-access entries open dialogs that start the sign-in or deletion activities, list and
 * check box entries update their summaries when changed, and each remaining entry shows a summary
 * read from CalcCore and opens NumberSettings when clicked. onActivityResult dispatches the
 * returned results by request code. Static helpers keep a first-run flag, a shrinking startup
 * grace period and the XML defaults in the default SharedPreferences. The calculator state is
 * saved to Josephine.calculatorFilePath when the activity pauses or is destroyed.
 */
package com.zenvavo.josephine.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;
import com.zenvavo.josephine.calccore.CalcCorePreferences;
import com.zenvavo.josephine.utility.Helper;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {
    private final CalcCorePreferences calcPreferences = new CalcCorePreferences();

    @SuppressWarnings("deprecation")
    private void showDeleteLegacyAccessDialog() {
        // remove is true only when the app has neither a legacy purchase nor a legacy install. In
        // that case the "from purchase" message is shown.
        boolean remove = !InAppPurchaseHelper.hasLegacyInAppPurchase(this)
                && !InAppPurchaseHelper.isLegacyInstall(this);
        new AlertDialog.Builder(this).setTitle(R.string.alert_delete_legacy_access_title)
                .setMessage(remove
                        ? R.string.alert_delete_legacy_access_from_purchase_message
                        : R.string.alert_delete_legacy_access_message)
                .setPositiveButton(R.string.alert_delete_legacy_access_confirm_button,
                        this::onDeleteLegacyAccessConfirmed)
                .setNeutralButton(R.string.alert_delete_legacy_access_cancel_button, null).setCancelable(false)
                .show();
    }

    @SuppressWarnings("deprecation")
    private void startLegacyAccessSignIn() {
        Intent intent = new Intent(this, ApplicationLegacyAccessSignInActivity.class);
        startActivityForResult(intent, RequestCode.LEGACY_ACCOUNT_CREATED);
    }

    private void reloadPreferences() {
        // Removing everything first stops a second addPreferencesFromResource from duplicating
        // entries. onCreate has already added the XML once, and a deletion result calls this
        // method again.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }
        addPreferencesFromResource(R.xml.preferences);

        // Show only one of the "delete legacy account" and "create legacy account"
        // preferences, depending on whether there is an account.
        @SuppressWarnings("deprecation") PreferenceGroup screen = getPreferenceScreen();
        PreferenceCategory accountSettings = (PreferenceCategory) screen
                .findPreference(getString(R.string.preference_key_account_settings));
        Preference deleteAccountPreference = screen
                .findPreference(getString(R.string.preference_key_delete_legacy_access));
        Preference createAccountPreference = screen
                .findPreference(getString(R.string.preference_key_create_legacy_access));
        // Exactly one of the two account entries is kept. The category itself is dropped once it
        // is empty.
        if (InAppPurchaseHelper.hasApplicationLegacyAccess(this)) {
            accountSettings.removePreference(createAccountPreference);
        } else {
            accountSettings.removePreference(deleteAccountPreference);
        }

        if (accountSettings.getPreferenceCount() == 0) {
            screen.removePreference(accountSettings);
        }

        // Only preferences nested one level inside a category get handlers, and each of them must
        // have a non-null key, because key.equals is called on it.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref instanceof PreferenceCategory) {
                PreferenceCategory prefCategory = (PreferenceCategory) pref;

                for (int j = 0; j < prefCategory.getPreferenceCount(); j++) {
                    pref = prefCategory.getPreference(j);
                    String key = pref.getKey();
                    Preference.OnPreferenceChangeListener changeListener = null;
                    Preference.OnPreferenceClickListener clickListener;
                    if (key.equals("Reset")) {
                        clickListener = this::onResetPreferenceClicked;
                    } else if (key.equals(getString(R.string.preference_key_delete_legacy_access))) {
                        clickListener = this::onDeleteLegacyAccessClicked;
                        String email = "";
                        // If the access lookup throws, the error is printed and the summary is
                        // left as an empty string.
                        try {
                            email = Settings.getInstance().getApplicationLegacyAccess(this).getEmail();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pref.setSummary(email);
                    } else if (key.equals(getString(R.string.preference_key_create_legacy_access))) {
                        clickListener = this::onCreateLegacyAccessClicked;
                    } else {
                        if (pref instanceof ListPreference) {
                            ListPreference listPref = (ListPreference) pref;
                            listPref.setSummary(listPref.getEntry());
                            changeListener = Preferences::onListPreferenceChanged;

                        } else if (pref instanceof CheckBoxPreference) {
                            changeListener = Preferences::onCheckBoxPreferenceChanged;
                        }
                        // List and check box preferences only get a change listener
                        if (changeListener != null) {
                            pref.setOnPreferenceChangeListener(changeListener);
                            // continue skips the click listener, so list and check box entries are
                            // handled only through their change listeners.
                            continue;
                        }
                        // Every other entry counts as a unit entry. Its summary is empty unless
                        // its key is "WeightVolume".
                        pref.setSummary(getUnitSummary(key));
                        clickListener = this::onUnitPreferenceClicked;
                    }

                    pref.setOnPreferenceClickListener(clickListener);
                }
            }
        }
    }

    // when Reset pref is clicked
    private boolean onResetPreferenceClicked(Preference preference) {
        showFactoryResetDialog();
        return false;
    }

    private boolean onDeleteLegacyAccessClicked(Preference preference) {
        showDeleteLegacyAccessDialog();
        return false;
    }

    private boolean onCreateLegacyAccessClicked(Preference preference) {
        showAddLegacyAccessDialog();
        return false;
    }

    @SuppressWarnings("deprecation")
    private void showFactoryResetDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences.this);

        dialog.setIcon(R.drawable.resetdialog);

        dialog.setTitle(getBaseContext().getString(R.string.factory_reset_dialog_title));

        dialog.setMessage(getBaseContext().getString(R.string.factory_reset_dialog_message));

        dialog.setNegativeButton(getBaseContext().getString(R.string.cancel), Preferences::onResetCancelled);

        dialog.setPositiveButton(getBaseContext().getString(R.string.reset), this::performFactoryReset);

        dialog.show();
    }

    // Do Nothing
    private static void onResetCancelled(DialogInterface dialog, int which) {}

    // Perform Factory Reset
    private void performFactoryReset(DialogInterface dialog, int which) {
        // The core is reset first. Its defaults are then copied into the Android preferences, and
        // the screen closes instead of showing values that are out of date.
        CalcCore.jniTotalReset();

        calcPreferences.setDefaultPrefs(getBaseContext());
        calcPreferences.calculatorPreferencesToAndroidPreferences(getBaseContext());

        finish();
    }

    // Acts as Done button on toolbar in menu
    private void onDoneClicked(View v) {
        finish();
    }

    @SuppressWarnings("deprecation")
    private void onLegacyTermsAccepted(DialogInterface dialog, int which) {
        startLegacyAccessSignIn();
    }

    private void onDeleteLegacyAccessConfirmed(DialogInterface dialog, int which) {
        showLegacyAccessDeletion();
    }

    /**
     * Shows the newly selected entry as the summary.
     */
    private static boolean onListPreferenceChanged(Preference preference, Object newValue) {
        // The new value must be a numeric string that indexes the entries array. For example, "2"
        // shows the third entry's label. A value that is not numeric throws NumberFormatException.
        int idx = Integer.parseInt((String) newValue);
        ListPreference lpref = (ListPreference) preference;
        CharSequence[] invalues = lpref.getEntries();
        preference.setSummary(invalues[idx]);
        return true;
    }

    /**
     * Accepts every change of a check box preference.
     */
    private static boolean onCheckBoxPreferenceChanged(Preference preference, Object newValue) {
        return true;
    }

    // when Unit pref clicked
    private boolean onUnitPreferenceClicked(Preference preference) {
        Intent settingsActivity = new Intent(getBaseContext(), NumberSettings.class);

        // These extra names must match the ones NumberSettings reads. The key comes back in the
        // result intent.
        settingsActivity.putExtra("com.zenvavo.josephine.title", preference.getTitle());
        settingsActivity.putExtra("com.zenvavo.josephine.key", preference.getKey());
        // RETURN_NUMBERSETTINGS is matched in onActivityResult.
        startActivityForResult(settingsActivity, GLOBAL.RETURN_NUMBERSETTINGS);
        return true;
    }

    @SuppressWarnings("deprecation")
    private void showLegacyAccessDeletion() {
        try {
            Intent intent = ApplicationLegacyAccessDeletionActivity.newFragment(this,
                    Settings.getInstance().getApplicationLegacyAccess(this));
            startActivityForResult(intent, RequestCode.LEGACY_ACCOUNT_DELETION);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showErrorAlert(this, e);
        }
    }

    @SuppressWarnings("deprecation")
    private void showAddLegacyAccessDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.alert_add_legacy_access_title))
                .setMessage(getString(R.string.alert_add_legacy_access_message))
                .setPositiveButton(R.string.legacy_user_terms_accept_button, this::onLegacyTermsAccepted)
                .setNegativeButton(getString(R.string.cancel), null)
                .setCancelable(false).show();
    }

    @SuppressWarnings("deprecation")
    private String getUnitSummary(String key) {
        // The core is put into entry state with register 4 before its display strings are read,
        // and it is cleared again before returning. For example, annunciators "POUND" and "FEET"
        // produce "pound/feet³". Text that matches no pattern is kept as it is. Repeated spaces,
        // such as those left when the fraction display is empty, are collapsed, and leading spaces
        // are removed.
        if (key.equals("WeightVolume")) {
            CalcCore.jniDoNotAllowTape();
            CalcCore.jniClearToEntryState();

            CalcCore.jniDoNotAllowTape();
            CalcCore.jniDisplayRegister(4);

            String value = CalcCore.jnieMainDisplay() + " " + CalcCore.jnieFractionDisplay();

            String unitType = CalcCore.jnieUpperAnnunciators() + " " + CalcCore.jnieMainAnnunciators();
            // The patterns are tested in order and the first match wins. Each looks for the unit
            // word pair in the combined annunciator text.
            if (unitType.matches("^.*POUND .*FEET.*$")) {
                unitType = "pound/feet" + "\u00B3";
            } else if (unitType.matches("^.*POUND .*INCH.*$")) {
                unitType = "pound/inch" + "\u00B3";
            } else if (unitType.matches("^.*Pounds .*Gallon.*$")) {
                unitType = "pound/gallon";
            } else if (unitType.matches("^.*KILOGRAM .*METER.*$")) {
                unitType = "kilogram/meter" + "\u00B3";
            } else if (unitType.matches("^.*Kilograms .*Liter.*$")) {
                unitType = "kilogram/liter";
            }

            value = value + " " + unitType;
            value = value.replaceAll("\\s+", " ");
            value = value.replaceAll("^\\s+", "");

            CalcCore.jniClearToEntryState();
            return value;
        } else {
            return "";
        }
    }

    static int getStartupGracePeriod(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The stored value starts at 30000 and drops by 5000 on each call, with a floor of 5000.
        // Calls return 25000, 20000, 15000, 10000, then 5000 from then on. commit writes the value
        // before the method returns.
        int graceperiod = pref.getInt("graceperiod", 30000);
        int ngraceperiod = graceperiod - 5000;
        if (ngraceperiod < 5000) {
            ngraceperiod = 5000;
        }

        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("graceperiod", ngraceperiod);
        ed.commit();

        return ngraceperiod;
    }

    static boolean isFirstRun(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("firstrun", true);
    }

    static void setDefaultPrefs(Context ctx) {
        // Applies the default values from the preferences XML.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().commit();
        // With readAgain set to true, the second call applies the XML defaults again even if they
        // were marked as already read. Neither call overwrites values that are already stored.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, true);
    }

    static void setFirstRun(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("firstrun", false);
        ed.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            if (requestCode == GLOBAL.RETURN_NUMBERSETTINGS) // unit dialog was okayed
            {
                // This key comes from the intent NumberSettings returns. findPreference returns
                // null for a key not on the screen.
                String key = data.getStringExtra("com.zenvavo.josephine.key");
                Preference preference = findPreference(key);
                preference.setSummary(getUnitSummary(key));
            } else if (requestCode == RequestCode.LEGACY_ACCOUNT_DELETION) {
                reloadPreferences();
            } else if (requestCode == RequestCode.LEGACY_ACCOUNT_CREATED) {
                finish();
            }

            // super.onActivityResult is called in both branches, whatever the request code.
            super.onActivityResult(requestCode, resultCode, data);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are written before the XML is inflated, so each entry starts from a stored
        // value.
        setDefaultPrefs(getBaseContext());

        addPreferencesFromResource(R.xml.preferences);

        LayoutInflater inflater =
                (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.preftoolbar, null);
        // The footer inflated from R.layout.preftoolbar holds the Done button, which findViewById
        // locates after it is attached.
        setListFooter(v);

        // DONE button in Toolbar performs onDoneClicked
        final ImageButton done = findViewById(R.id.PrefsDone);
        done.setOnClickListener(this::onDoneClicked);

        reloadPreferences();
    }

    @Override
    protected void onPause() {
        // State is saved here because onDestroy may not run after a pause. onDestroy saves the
        // state again.
        CalcCore.jniSaveCalculatorState(Josephine.calculatorFilePath);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CalcCore.jniSaveCalculatorState(Josephine.calculatorFilePath);
        super.onDestroy();
    }

    /**
     * Activity request code constants.
     **/
    protected static final class RequestCode {
        /* Legacy Code Constants **/
        public static final int LEGACY_ACCOUNT_DELETION = 9004;
        /**
         * These request codes are matched in onActivityResult. A RESULT_OK after a deletion
         * rebuilds the list, and one after a sign-in closes this screen.
         */
        public static final int LEGACY_ACCOUNT_CREATED = 9006;
    }
}
