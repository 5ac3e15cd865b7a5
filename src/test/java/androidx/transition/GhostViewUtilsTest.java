/*
 * Robolectric test in the androidx.transition package. It nests a view in two frame layouts inside
 * an activity and adds a ghost for that view in the root. It checks that GhostViewUtils returns a
 * GhostViewPort, and that the port is registered as the view's ghost. It then checks that removing
 * the ghost clears that registration.
 */
package androidx.transition;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GhostViewUtilsTest {

    @Test
    public void addAndRemoveGhostGoThroughTheViewPort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        parent.addView(view);
        root.addView(parent);
        activity.setContentView(root);

        GhostView ghost = GhostViewUtils.addGhost(view, root, null);
        assertTrue(ghost instanceof GhostViewPort);
        assertTrue(GhostViewPort.getGhostView(view) == ghost);
        GhostViewUtils.removeGhost(view);
        assertNull(GhostViewPort.getGhostView(view));
    }
}
