/*
 * Robolectric tests of the help, info and welcome screens, checked through the intents the
 * activities start and the URLs or data their web views load. A long press on a key starts
 * HelpView with a page-name extra, which becomes an asset URL; an empty or missing name loads the
 * help index. The web view clients pass mail and phone links to outside apps and show an alert
 * when no app can take them. The welcome screen steps through its page list by button and by
 * swipe, keeps its place across recreation and finishes after the last page.
 */
package com.zenvavo.josephine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.josephine.AppTest;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpInfoWelcomeTest extends AppTest {

    /**
     * Builds HelpView with the given intent and takes it through setup, as if the main screen had
     * started it.
     */
    private HelpView helpFor(Intent intent) {
        return Robolectric.buildActivity(HelpView.class, intent).setup().get();
    }

    private static ShadowWebView web(android.app.Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    @Test
    public void longPressOpensTheKeysHelpPageAndInConvertItsSecondPage() {
        startMain();
        // Pops the activity started during launch, the welcome pages when they have not been shown
        // for this version, so the next call returns the help intent.
        shadowOf(main).getNextStartedActivity();
        // performLongClick is true only when a long-click listener handled it, so this also checks
        // that button14 has one.
        assertTrue(main.findViewById(R.id.button14).performLongClick());
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals("KeyDefs.html#op_key", help.getStringExtra("com.zenvavo.josephine.Arg"));
        // The anchor from the extra is kept in the loaded asset URL.
        assertEquals("file:///android_asset/helpfiles/KeyDefs.html#op_key",
                web(helpFor(help), R.id.WebView).getLastLoadedUrl());

        // After key 15, the same long press points at Tape.html instead, and the core is checked
        // not to be in convert mode.
        press(15);
        main.findViewById(R.id.button14).performLongClick();
        assertEquals("Tape.html", shadowOf(main).getNextStartedActivity().getStringExtra("com.zenvavo.josephine.Arg"));
        assertFalse(CalcCore.jniIsConvert());
    }

    @Test
    public void helpFallsBackToTheIndexAndSendsMailAndPhoneLinksOut() {
        // An empty page name and an intent with no extra at all both load Help.html.
        Intent intent = new Intent().putExtra("com.zenvavo.josephine.Arg", "");
        HelpView help = helpFor(intent);
        ShadowWebView web = web(help, R.id.WebView);
        assertEquals("file:///android_asset/helpfiles/Help.html", web.getLastLoadedUrl());
        assertEquals("file:///android_asset/helpfiles/Help.html", web(helpFor(new Intent()), R.id.WebView).getLastLoadedUrl());

        WebView view = help.findViewById(R.id.WebView);
        WebViewClient client = web.getWebViewClient();
        // True means the client took the link itself and started an ACTION_VIEW intent carrying
        // it, instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@zenvavo.com"));
        Intent out = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:support@zenvavo.com", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        // Links to help assets return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/helpfiles/Clear.html"));
        // With checkActivities on, starting an activity that nothing resolves throws. The next
        // mail link therefore takes the failure path: an alert is shown and the link is still
        // reported as handled.
        shadowOf(help.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@zenvavo.com"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Two history entries give the view a page to go back to. The Back and Forward handlers
        // are then checked to call goBack and goForward once each.
        web.pushEntryToHistory("file:///android_asset/helpfiles/Help.html");
        web.pushEntryToHistory("file:///android_asset/helpfiles/Clear.html");
        help.Back(null);
        assertEquals(1, web.getGoBackInvocations());
        help.Forward(null);
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void flipsideShowsTheInfoPageWithTheVersion() {
        FlipsideView info = Robolectric.buildActivity(FlipsideView.class).setup().get();
        // The info page is loaded as data with a base URL. The checks require the expected version
        // number to be filled in, no ###### placeholder to be left, and an element with id
        // version.
        ShadowWebView.LoadDataWithBaseURL page = web(info, R.id.FSWebView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("10.7.6"));
        assertFalse(page.data.contains("######"));
        assertTrue(page.data.contains("id=\"version\""));
    }

    @Test
    public void welcomePagesStepByButtonAndSwipeAndCloseAfterTheLast() {
        Intent intent = new Intent().putStringArrayListExtra(GLOBAL.IntentKey.WELCOME_PAGES,
                new ArrayList<>(Arrays.asList("welcome1.html", "welcome2.html", "welcome3.html")));
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<Notification> controller = Robolectric.buildActivity(Notification.class, intent).setup();
        Notification welcome = controller.get();
        ShadowWebView web = web(welcome, R.id.WebView);
        assertEquals("file:///android_asset/welcome/welcome1.html", web.getLastLoadedUrl());

        welcome.pressedForward(null);
        // Recreating after one step checks that the page position survives; the new instance's web
        // view has to be fetched again.
        welcome = controller.recreate().get();
        web = web(welcome, R.id.WebView);
        assertEquals("file:///android_asset/welcome/welcome2.html", web.getLastLoadedUrl());
        WebView view = welcome.findViewById(R.id.WebView);
        long t = SystemClock.uptimeMillis();
        // A right-to-left drag from 300 to 50 in 30 ms, which the welcome screen takes as a step
        // forward.
        touch(view, MotionEvent.ACTION_DOWN, t, 300, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 10, 200, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, 100, 40);
        touch(view, MotionEvent.ACTION_UP, t + 30, 50, 40);
        assertEquals("file:///android_asset/welcome/welcome3.html", web.getLastLoadedUrl());
        // On page 3, pressedBack returns to page 2 instead of closing the screen.
        welcome.pressedBack(null);
        assertEquals("file:///android_asset/welcome/welcome2.html", web.getLastLoadedUrl());
        shadowOf(welcome.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:support@zenvavo.com"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // From page 2, the first forward reaches page 3 and the screen stays open; forward on the
        // last page finishes the activity.
        welcome.pressedForward(null);
        assertFalse(welcome.isFinishing());
        welcome.pressedForward(null);
        assertTrue(welcome.isFinishing());
    }
}
