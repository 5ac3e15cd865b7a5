/*
 * Tests the settings screens reached from the main activity: Preferences, NumberSettings for typed
 * values, the legacy access entries, and how the main activity applies stored settings to CalcCore
 * when the screen returns. openPreferences starts main, drops the welcome intent, presses 15 then
 * 20 and returns the intent main started. That same intent both builds Preferences and is passed
 * back through receiveResult as the request. All list values are written to the default
 * SharedPreferences as strings.
 */
package com.zenvavo.josephine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.josephine.AppTest;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * KEYS[i] matches core preference index i: writing "4" under KEYS[3] ("Meters") must read back
     * as 4 from jniReadPreference(3).
     */
    private static final String[] KEYS = {"FractionalResolution", "AreaDisplay", "VolumeDisplay", "Meters",
            "DecimalDegrees", "FractionalMode", "Math"};

    private Intent openPreferences() {
        startMain();
        // Drops the welcome intent so the next pop is the preference screen.
        shadowOf(main).getNextStartedActivity();
        press(15, 20);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Preferences preferences(Intent intent) {
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    private static void click(Preference preference) {
        // Calls the listener directly instead of performClick, so a preference without a click
        // listener throws a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idles so the work the button posts has run before the test checks it.
        idle();
    }

    @Test
    public void convStorOpensPreferencesWhoseListsShowTheirEntry() {
        Intent intent = openPreferences();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences preferences = preferences(intent);
        ListPreference resolution = (ListPreference) preferences.findPreference("FractionalResolution");
        assertEquals("1/2", resolution.getSummary().toString());
        assertEquals("Standard", preferences.findPreference("FractionalMode").getSummary().toString());
        // The listener returns true to accept value "3", and the summary follows at once: "3"
        // shows as "1/16", while the default shows as "1/2".
        assertTrue(resolution.getOnPreferenceChangeListener().onPreferenceChange(resolution, "3"));
        assertEquals("1/16", resolution.getSummary().toString());
    }

    @Test
    public void onReturnTheCoreTakesEverySettingAndTheLayoutFollowsLegacyMode() {
        Intent intent = openPreferences();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(main).edit();
        for (int i = 0; i < KEYS.length; i++) {
            // Stores i + 1 under each key so every index gets a distinct value, 1 through 7.
            editor.putString(KEYS[i], Integer.toString(i + 1));
        }
        // A single commit writes all eight values synchronously before main reads them.
        editor.putBoolean("LegacyMode", true).commit();
        // Hands main the result as if the preference screen returned OK; main then pushes every
        // setting to the core and switches to the legacy layout.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(i + 1, CalcCore.jniReadPreference(i));
            assertEquals(Integer.toString(i + 1), preferences.getString(KEYS[i], null));
        }
        assertNotNull(main.findViewById(R.id.mainlayoutlegacy));
        assertTrue(!CalcCore.jniIsPreferenceMode());
    }

    @Test
    public void fractionalModeShowsTheRestInTheFractionDisplay() {
        Intent intent = openPreferences();
        // Written straight to storage; main applies them only when the result arrives.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("FractionalMode", "1").putString("FractionalResolution", "2").commit();
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        press(1, 19, 3, 7, 5, 11, 0, 14);
        assertEquals("1", display());
        // With these settings the whole part stays on the main display and the rest goes to the
        // fraction display.
        assertEquals("3/8", CalcCore.jnieFractionDisplay());
        press(42, 42, 1, 19, 9, 9, 11, 0, 14);
        assertEquals("2", display());
        // A result with no fractional rest leaves the fraction display exactly empty.
        assertEquals("", CalcCore.jnieFractionDisplay());
    }

    @Test
    public void resetAsksThenReturnsTheCoreAndSettingsToDefaults() {
        Preferences preferences = preferences(openPreferences());
        // Index 5 is set in the core directly while FractionalMode is set in storage, so the reset
        // has to clear both.
        CalcCore.jniWritePreference(5, 1);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("FractionalMode", "1").commit();
        click(preferences.findPreference("Reset"));
        // The negative button leaves the core value at 1; only the positive button resets it to 0,
        // stores "0" and finishes the screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, CalcCore.jniReadPreference(5));
        click(preferences.findPreference("Reset"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, CalcCore.jniReadPreference(5));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main).getString("FractionalMode", null));
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void weightVolumeIsTypedAndStoredWithItsUnit() {
        Preferences preferences = preferences(openPreferences());
        Preference weightVolume = preferences.findPreference("WeightVolume");
        // The summary is the value followed by its unit; the default is 0 pound/feet³.
        assertEquals("0 pound/feet\u00b3", weightVolume.getSummary().toString());
        click(weightVolume);
        Intent intent = shadowOf(preferences).getNextStartedActivity();
        // The preference key travels as an extra, so NumberSettings knows which value to store.
        assertEquals("WeightVolume", intent.getStringExtra("com.zenvavo.josephine.key"));

        NumberSettings numbers = Robolectric.buildActivity(NumberSettings.class, intent).setup().get();
        for (int id : new int[]{R.id.buttonsN4, R.id.buttonsN9, R.id.buttonsN0, R.id.buttons1}) {
            numbers.findViewById(id).performClick();
        }
        numbers.Done(null);
        assertEquals(Activity.RESULT_OK, shadowOf(numbers).getResultCode());
        // The preference screen receives the number screen's result intent, as it would on a real
        // return.
        shadowOf(preferences).receiveResult(intent, Activity.RESULT_OK, shadowOf(numbers).getResultIntent());
        assertEquals("490 pound/feet\u00b3", weightVolume.getSummary().toString());

        numbers = Robolectric.buildActivity(NumberSettings.class, intent).setup().get();
        numbers.findViewById(R.id.buttons7).performClick();
        // Back finishes the number screen but still returns a result: the unit changes to
        // kilogram/liter and 490 stays.
        numbers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(numbers.isFinishing());
        shadowOf(preferences).receiveResult(intent, Activity.RESULT_OK, shadowOf(numbers).getResultIntent());
        assertEquals("490 kilogram/liter", weightVolume.getSummary().toString());

        numbers = Robolectric.buildActivity(NumberSettings.class, intent).setup().get();
        numbers.findViewById(R.id.buttonsClear).performClick();
        numbers.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        numbers.findViewById(R.id.buttonsNDOT).performClick();
        numbers.findViewById(R.id.buttonsN5).performClick();
        // Backspace removes the 5, so "1.5" becomes "1.2"; hardware digit keys type like the
        // buttons.
        numbers.findViewById(R.id.buttonsBKSP).performClick();
        numbers.findViewById(R.id.buttonsN2).performClick();
        numbers.Done(null);
        shadowOf(preferences).receiveResult(intent, Activity.RESULT_OK, shadowOf(numbers).getResultIntent());
        assertEquals("1.2 kilogram/liter", weightVolume.getSummary().toString());

        numbers = Robolectric.buildActivity(NumberSettings.class, intent).setup().get();
        // No clear is pressed, yet the result is "7", not "1.27": a fresh NumberSettings replaces
        // the stored value rather than appending to it.
        numbers.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        numbers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(preferences).receiveResult(intent, Activity.RESULT_OK, shadowOf(numbers).getResultIntent());
        assertEquals("7 kilogram/liter", weightVolume.getSummary().toString());
    }

    @Test
    public void onlyOneOfCreateAndDeleteLegacyAccessShows() {
        Preferences preferences = preferences(openPreferences());
        // With no legacy access stored, only the create entry exists.
        assertNotNull(preferences.findPreference(preferences.getString(R.string.preference_key_create_legacy_access)));
        assertNull(preferences.findPreference(preferences.getString(R.string.preference_key_delete_legacy_access)));
        click(preferences.findPreference(preferences.getString(R.string.preference_key_create_legacy_access)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ApplicationLegacyAccessSignInActivity.class.getName(),
                shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());

        com.zenvavo.inapppurchasemanager.data.Settings.getInstance()
                .setApplicationLegacyAccess(main, new ApplicationLegacyAccess("old@customer.com"));
        // A new instance is built after storing the access; the earlier one is not checked again.
        preferences = preferences(new Intent());
        assertNull(preferences.findPreference(preferences.getString(R.string.preference_key_create_legacy_access)));
        Preference delete = preferences.findPreference(preferences.getString(R.string.preference_key_delete_legacy_access));
        // The delete entry shows the stored email as its summary, and confirming it starts the
        // deletion activity.
        assertEquals("old@customer.com", delete.getSummary().toString());
        click(delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent deletion = shadowOf(preferences).getNextStartedActivity();
        assertEquals(ApplicationLegacyAccessDeletionActivity.class.getName(), deletion.getComponent().getClassName());
    }
}
