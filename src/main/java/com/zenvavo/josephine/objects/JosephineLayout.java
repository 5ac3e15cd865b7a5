/*
 * Lays out its children as an ordinary FrameLayout, then moves each LabelButton that has an
 * attached reference view so it sits right on top of that view. The reference's drawing bounds are
 * converted to this layout's coordinates. The label is measured at exactly that width with
 * unbounded height, then placed so its bottom edge meets the reference's top. Example: a key at
 * left 40, top 300, right 160 with a label measured 30 high gives the label 40, 270, 160, 300.
 */
package com.zenvavo.josephine.objects;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of the main layouts. Every LabelButton added to it is placed just above its reference key,
 * as wide as the key.
 */
public class JosephineLayout extends FrameLayout {

    public JosephineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof LabelButton)) {
                continue;
            }
            View reference = ((LabelButton) child).getReference();
            // offsetDescendantRectToMyCoords needs a view in this tree, so a missing or detached
            // reference leaves the label where FrameLayout put it.
            if (reference == null || reference.getParent() == null) {
                continue;
            }
            reference.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(reference, rect);
            child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            child.layout(rect.left, rect.top - child.getMeasuredHeight(), rect.right, rect.top);
        }
    }
}
