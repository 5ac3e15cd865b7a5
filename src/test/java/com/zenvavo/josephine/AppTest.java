package com.zenvavo.josephine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.zenvavo.josephine.activities.Josephine;
import com.zenvavo.josephine.calccore.CalcCore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as its host does and drives the main screen through its real views.
 */
public abstract class AppTest {
    protected ActivityController<Josephine> controller;
    protected Josephine main;

    protected Josephine startMain() {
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
            int id = main.getResources().getIdentifier("button" + key, "id", main.getPackageName());
            main.findViewById(id).performClick();
            idle();
        }
    }

    protected static String display() {
        return CalcCore.jnieMainDisplay();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, for work that answers from another thread.
     */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected static void touch(View view, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, 20, 20);
        touch(view, MotionEvent.ACTION_UP, t + 50, 20, 20);
        touch(view, MotionEvent.ACTION_DOWN, t + 150, 20, 20);
        touch(view, MotionEvent.ACTION_UP, t + 200, 20, 20);
    }

    protected static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, fromX, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 10, (fromX + toX) / 2, 40);
        touch(view, MotionEvent.ACTION_MOVE, t + 20, toX, 40);
        touch(view, MotionEvent.ACTION_UP, t + 30, toX, 40);
    }
}
