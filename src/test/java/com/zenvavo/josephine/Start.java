/*
 * Runs the app end to end under Robolectric with native graphics. It brings up ApiServer and the
 * main activity, then waits for receipt validation before any key is pressed, so the purchase
 * state has settled. Each key from the system property is clicked, simulated time is given for
 * follow-up work, and a status line is printed. Finally the decor view is drawn into a bitmap and
 * saved as a PNG, and the server is stopped.
 */
package com.zenvavo.josephine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.zenvavo.josephine.activities.Josephine;
import com.zenvavo.josephine.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import standin.api.ApiServer;

/**
 * The start: runs the app under Robolectric with the API stand-in up, presses the key codes of
 * -Dkeys on the real buttons, prints the display after each, and writes target/josephine.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Josephine activity = Robolectric.buildActivity(Josephine.class).setup().get();
        JosephineApplication application = (JosephineApplication) activity.getApplication();
        // At most 100 rounds: each sleeps 50 ms so other threads can progress, then drains the
        // main looper so their results are delivered.
        for (int i = 0; i < 100 && !application.getIsReceiptValidationComplete().getValue(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("receipt validation complete: " + application.getIsReceiptValidationComplete().getValue());
        // Keys are split on runs of whitespace. An unset or blank property gives one empty token,
        // which is skipped, while "1 5" presses button1 and then button5.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier("button" + key, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            // One simulated second per key lets delayed work posted by the click run before the
            // display is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("key " + key + ": [" + CalcCore.jnieUpperAnnunciators() + "] "
                    + CalcCore.jnieMainDisplay() + " " + CalcCore.jnieFractionDisplay()
                    + " [" + CalcCore.jnieMainAnnunciators() + "]");
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup must already have measured and
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/josephine.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/josephine.png");
        ApiServer.stop();
    }
}
