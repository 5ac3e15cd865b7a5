/*
 * Drives the main calculator activity under Robolectric and checks what the user would see:
 * activities it starts, the display string, CalcCore annunciators and flags, label placement,
 * vibration, the popup menu and the rating dialog. Each test calls startMain, then feeds key codes
 * through press, touches or swipes, or changes settings, and reads the result back. nextStarted
 * pops Robolectric's queue of started intents, so every call consumes one intent; tests that need
 * a later intent first pop the welcome screen. Settings and CalcCore are static singletons shared
 * across steps, so the order of setup calls within a test matters.
 */
package com.zenvavo.josephine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.josephine.AppTest;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.JosephineApplication;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;
import com.zenvavo.josephine.data.Settings;
import com.zenvavo.josephine.objects.LabelButton;
import com.zenvavo.josephine.objects.ScreenView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    /**
     * Runs after every test, including those that never started the server, so the next test does
     * not inherit a server started here.
     */
    @After
    public void stopApi() {
        ApiServer.stop();
    }

    /**
     * Robolectric keeps the intents an activity starts in a queue and returns null once it is
     * empty, so two calls in a row return two different starts, not the same one twice.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startValidatesTheReceiptAndOpensTheGateAfterTheGracePeriod() throws Exception {
        // Started before the activity, as PurchaseTest.startApp does when the API should be
        // reachable.
        ApiServer.start();
        startMain();
        JosephineApplication application = (JosephineApplication) main.getApplication();
        assertNotNull(application.getBFont());
        // The assertion that follows turns a wait that ended without completion into a failure
        // rather than a silent pass.
        waitFor(() -> application.getIsReceiptValidationComplete().getValue());
        assertTrue(application.getIsReceiptValidationComplete().getValue());

        // The first start shows the welcome Notification; popping it here leaves only what the
        // timer starts for the checks below.
        assertEquals(Notification.class.getName(), nextStarted().getComponent().getClassName());
        // Worked timing: after 24000 ms of idle nothing new has started, and one more second
        // (25000 ms in all) brings the SubscriptionActivity gate, so the grace period ends between
        // 24 s and 25 s.
        idleFor(24000);
        assertNull(nextStarted());
        idleFor(1000);
        assertEquals(SubscriptionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void keysGoToTheCoreAndTheScreenShowsItsDisplay() {
        startMain();
        press(1, 2, 11, 3, 14);
        assertEquals("15", display());
        // Two presses of 42 come before the next sequence; this one ends in "Error", and a single
        // further 42 brings the display back to "0".
        press(42, 42, 7, 12, 0, 14);
        assertEquals("Error", display());
        press(42);
        assertEquals("0", display());
        press(15, 42);
        // Read straight from the native flag, not from the screen.
        assertFalse(CalcCore.jniIsConvert());
    }

    @Test
    public void theCoreKeepsItsRulesForFunctionsClearsMemoryAndRegisters() {
        startMain();
        press(2, 28, 1, 0, 14);
        // The display string includes a thousands separator, so comparisons must use the formatted
        // text.
        assertEquals("1,024", display());
        press(3, 0, 29);
        assertEquals("0.5", display());
        press(9, 37);
        assertEquals("3", display());
        press(15, 11, 15, 12);
        // The display carries ten decimal places here.
        assertEquals("0.3183098862", display());
        press(2, 0, 0, 11, 1, 0, 15, 42, 14);
        assertEquals("220", display());

        press(7, 11, 8, 42, 3, 14);
        assertEquals("10", display());
        press(42, 42, 3, 14);
        assertEquals("3", display());

        press(5, 22);
        // The one-second wait matches storedMessageClearsAfterOneSecond; after it the upper
        // annunciators are exactly "M " with its trailing space.
        idleFor(1000);
        assertEquals("M ", CalcCore.jnieUpperAnnunciators());
        press(42, 42, 21, 22);
        assertEquals("5", display());
        press(42, 15, 21);
        assertEquals("5", display());
        // An exact empty string, so any leftover annunciator, even a space, fails the check.
        assertEquals("", CalcCore.jnieUpperAnnunciators());

        press(4, 9, 0, 20, 11, 42, 42, 21, 11);
        assertEquals("490", display());
        assertEquals("POUND", CalcCore.jnieUpperAnnunciators());
    }

    @Test
    public void doubleTapAndRightSwipeOnTheDisplayAreBackspace() {
        startMain();
        press(1, 2, 3);
        ScreenView screen = main.findViewById(R.id.screen);
        doubleTap(screen);
        assertEquals("12", display());
        swipe(screen, 10, 300);
        assertEquals("1", display());
        // 71 is also the key code that, in the legacy-mode test, removes the last digit, so the
        // swipe and that key share one code.
        assertEquals(71, GLOBAL.lastKeyCode);
        // The same two positions in reverse order leave the display unchanged.
        swipe(screen, 300, 10);
        assertEquals("1", display());
    }

    @Test
    public void eachLabelSitsJustAboveItsKey() {
        startMain();
        View key = main.findViewById(R.id.button14);
        LabelButton label = null;
        View root = main.findViewById(R.id.mainlayout);
        // Scans only the direct children of the root layout; if no LabelButton refers to the key,
        // label stays null and the next assertion throws a NullPointerException.
        for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) root).getChildAt(i);
            if (child instanceof LabelButton && ((LabelButton) child).getReference() == key) {
                label = (LabelButton) child;
            }
        }
        assertEquals("Tape", label.getText().toString());
        int[] keyAt = new int[2];
        int[] labelAt = new int[2];
        key.getLocationInWindow(keyAt);
        label.getLocationInWindow(labelAt);
        // In window coordinates the label's top plus its height equals the key's top; for example,
        // a label at y 100 with height 40 needs the key at y 140.
        assertEquals(keyAt[1], labelAt[1] + label.getHeight());
        assertEquals(keyAt[0], labelAt[0]);
        assertEquals(key.getWidth(), label.getWidth());
    }

    @Test
    public void legacyModeShowsTheLegacyLayoutWithItsBackspaceAndClear() {
        // Set before the activity starts, so the assertions see the layout of its first creation.
        Settings.getInstance().setLegacyMode(RuntimeEnvironment.getApplication(), true);
        startMain();
        assertNotNull(main.findViewById(R.id.mainlayoutlegacy));
        // The legacy layout has no button42, so clearing uses key code 72 and 71 removes the 5.
        assertNull(main.findViewById(R.id.button42));
        press(4, 5, 71);
        assertEquals("4", display());
        press(72);
        assertEquals("0", display());
    }

    @Test
    public void hapticFeedbackVibratesOnKeyDown() {
        startMain();
        Vibrator vibrator = main.getSystemService(Vibrator.class);
        View key = main.findViewById(R.id.button5);
        touch(key, MotionEvent.ACTION_DOWN, android.os.SystemClock.uptimeMillis(), 5, 5);
        assertTrue(shadowOf(vibrator).isVibrating());

        Settings.getInstance().setHapticFeedback(main, false);
        // Without this cancel the shadow would still report vibration from the first touch, and
        // the next assertion would fail whatever the setting did.
        vibrator.cancel();
        touch(main.findViewById(R.id.button6), MotionEvent.ACTION_DOWN, android.os.SystemClock.uptimeMillis(), 5, 5);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void storedMessageClearsAfterOneSecond() {
        startMain();
        press(9, 20, 22);
        assertTrue(CalcCore.jnieUpperAnnunciators().contains("STORED"));
        idleFor(1000);
        assertFalse(CalcCore.jniIsOneSecondDelay());
        assertFalse(CalcCore.jnieUpperAnnunciators().contains("STORED"));
    }

    @Test
    public void theStateSurvivesTheActivityBeingRecreated() {
        startMain();
        press(4, 2);
        // Tears the first instance all the way down through the inherited controller before
        // building a new one, so "42" can only come from state that outlived it.
        controller.pause().stop().destroy();
        startMain();
        assertEquals("42", display());
    }

    @Test
    public void infoIconOpensFlipsideView() {
        startMain();
        // Pops the welcome intent so the next pop sees the flipside start.
        nextStarted();
        ScreenView screen = main.findViewById(R.id.screen);
        long t = android.os.SystemClock.uptimeMillis();
        // A point 10 px in from the right edge and 10 px down, touched with a down and an up 20 ms
        // apart.
        float x = screen.getWidth() - 10;
        touch(screen, MotionEvent.ACTION_DOWN, t, x, 10);
        touch(screen, MotionEvent.ACTION_UP, t + 20, x, 10);
        assertEquals(FlipsideView.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuOpensSavedTapesAndSubscriptionUnlessLegacyAccess() {
        startMain();
        nextStarted();
        main.findViewById(R.id.drawer_main_menu).performClick();
        // Robolectric records the last popup shown, which is the one the click just opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.menu_subscription).isVisible());
        menu.getMenu().performIdentifierAction(R.id.menu_saved_tapes, 0);
        assertEquals(ListTape.class.getName(), nextStarted().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.menu_subscription, 0);
        assertEquals(SubscriptionActivity.class.getName(), nextStarted().getComponent().getClassName());

        // This Settings is the purchase manager's, not the app's Settings imported above.
        com.zenvavo.inapppurchasemanager.data.Settings.getInstance()
                .setApplicationLegacyAccess(main, new ApplicationLegacyAccess("a@b.c"));
        // Called directly so the menu that is already showing is updated before the visibility
        // check.
        main.updateMenuItemsForLegacyOrSubscriber();
        assertFalse(menu.getMenu().findItem(R.id.menu_subscription).isVisible());
    }

    @Test
    public void welcomeShowsOnceOnTheFirstStart() {
        startMain();
        Intent welcome = nextStarted();
        assertEquals(Notification.class.getName(), welcome.getComponent().getClassName());
        assertEquals(3, welcome.getStringArrayListExtra(GLOBAL.IntentKey.WELCOME_PAGES).size());
        // The first-run flag is cleared by the first start, so a second activity built from
        // scratch starts nothing.
        assertFalse(Preferences.isFirstRun(main));
        Josephine again = Robolectric.buildActivity(Josephine.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void clearAsksForARatingOnlyWhenEligible() {
        startMain();
        Settings settings = Settings.getInstance();
        press(42);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first clear shows no dialog, but it still sets a prompt date later than the epoch.
        assertTrue(settings.getRatingPromptDate(main).getTime() > 0);

        // A date 31 days in the past makes the next clear show the dialog and raises the count to
        // 1.
        settings.setRatingPromptDate(main, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
        press(42);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, settings.getRatingPromptCount(main));

        // Resetting the shadow makes a null result below mean that no new dialog was shown.
        ShadowAlertDialog.reset();
        press(42);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        settings.setRatingPromptCount(main, 3);
        // One millisecond after the epoch is far older than 31 days, yet with the count at 3 no
        // dialog appears, so the count blocks prompting whatever the date.
        settings.setRatingPromptDate(main, new Date(0L + 1));
        press(42);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
