/*
 * Routes ghost-view add and remove calls by platform level: only API 28 uses GhostViewPlatform,
 * and every other level uses GhostViewPort.
 */
package androidx.transition;

import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

abstract class GhostViewUtils {
    GhostViewUtils() {
    }

    static GhostView addGhost(View view, ViewGroup viewGroup, Matrix matrix) {
        // This is an equality test, so levels above 28 also fall through to GhostViewPort.
        if (Build.VERSION.SDK_INT == 28) {
            return GhostViewPlatform.addGhost(view, viewGroup, matrix);
        }
        return GhostViewPort.addGhost(view, viewGroup, matrix);
    }

    static void removeGhost(View view) {
        if (Build.VERSION.SDK_INT == 28) {
            GhostViewPlatform.removeGhost(view);
        } else {
            GhostViewPort.removeGhost(view);
        }
    }
}
