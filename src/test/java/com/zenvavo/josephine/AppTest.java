/*
 * Base for Robolectric tests that start the Josephine activity and act on its real views.
 * startMain must run first: it creates the process lifecycle provider and the activity, and fills
 * controller and main. press finds buttons through their button-plus-code resource names. The
 * touch helpers send timed motion sequences. The looper helpers run queued main-thread work at
 * once, over simulated time, or by polling for work done on other threads. endProcess resets
 * static state by reflection after each test.
 */
package com.zenvavo.josephine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingStandIn;
import com.zenvavo.inapppurchasemanager.InAppPurchaseManager;
import com.zenvavo.josephine.activities.Josephine;
import com.zenvavo.josephine.calccore.CalcCore;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as its host does and drives the main screen through its real views.
 */
public abstract class AppTest {
    /**
     * Both fields are set by startMain; press and the other helpers that use main need it to have
     * run.
     */
    protected ActivityController<Josephine> controller;
    protected Josephine main;

    /**
     * Each test stands for a new process, but Robolectric keeps the process-wide objects of the
     * test before: reset the process lifecycle, the purchase manager and the store's purchases.
     */
    @After
    public void endProcess() throws Exception {
        // The singleton's counters and pause and stop flags are put back to the values of a
        // process with no started activity, and a fresh registry drops the earlier lifecycle
        // state.
        Object owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry((ProcessLifecycleOwner) owner));
        set(InAppPurchaseManager.class, "instance", null);
        // purchases is static, so the field is read with a null receiver.
        Field purchases = BillingStandIn.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field: it is looked up on that class and set with a null
        // receiver. Any other target is an instance, and the field must be declared on its runtime
        // class itself, since getDeclaredField does not search superclasses.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    protected Josephine startMain() {
        // Runs the provider that initialises ProcessLifecycleOwner before the activity is built,
        // as a normal app start would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(Josephine.class).setup();
        main = controller.get();
        return main;
    }

    /**
     * Clicks the buttons of these key codes on the main screen.
     */
    protected void press(int... keys) {
        for (int key : keys) {
            // Ids are looked up by name: key 15 needs a view with id button15 in the main layout,
            // and an unknown name gives id 0.
            int id = main.getResources().getIdentifier("button" + key, "id", main.getPackageName());
            main.findViewById(id).performClick();
            // Idles after each click so work posted by one key finishes before the next key is
            // pressed.
            idle();
        }
    }

    protected static String display() {
        return CalcCore.jnieMainDisplay();
    }

    protected static void idle() {
        // Runs main-looper tasks that are already due without moving the simulated clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the simulated clock forward, running delayed posts that fall due in that span,
        // such as the subscription gate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, for work that answers from another thread.
     */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up quietly after 200 rounds of 25 ms, about five seconds, so callers must assert
        // the condition themselves.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected static void touch(View view, int action, long time, float x, float y) {
        // The down time and the event time are both set to time, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // All four events land on the same point so no scroll is seen. The second down comes 100
        // ms after the first up, a gap the detector accepts as a double tap.
        touch(view, MotionEvent.ACTION_DOWN, t, 20, 20);
        touch(view, MotionEvent.ACTION_UP, t + 50, 20, 20);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, 20, 20);
        touch(view, MotionEvent.ACTION_UP, t + 200, 20, 20);
    }

    protected static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The two moves spread the path evenly over 30 ms, giving a fast, purely horizontal fling.
        // Example: 300 to 50 covers 250 pixels, far above ScreenView's swipe threshold.
        touch(view, MotionEvent.ACTION_DOWN, t, fromX, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 10, (fromX + toX) / 2, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, toX, 40);
        touch(view, MotionEvent.ACTION_UP, t + 30, toX, 40);
    }
}
