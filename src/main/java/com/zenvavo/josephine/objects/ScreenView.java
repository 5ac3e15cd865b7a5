/*
 * Paints the calculator display from CalcCore's native getters on every onDraw, and turns touches
 * into calls on an optional TouchEvent listener. Every touch event goes to a GestureDetector. A
 * double tap calls doubleTap, and a fast, mostly horizontal fling calls rightSwipe or leftSwipe. A
 * single tap near the top-right corner opens FlipsideView once setShowInfoIcon has been called.
 * The static helpers give tape row text, optionally HTML-encoded.
 */
package com.zenvavo.josephine.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.josephine.JosephineApplication;
import com.zenvavo.josephine.activities.FlipsideView;
import com.zenvavo.josephine.calccore.CalcCore;

/**
 * The calculator's display. Each draw reads the core's upper annunciators, main display, fraction
 * display and main annunciators. Double taps and swipes go to the TouchEvent; a tap on the info
 * icon opens FlipsideView.
 */
public class ScreenView extends View {
    /**
     * Horizontal fling speed, in pixels per second, below which a fling is not taken as a swipe.
     */
    private static final float MIN_SWIPE_VELOCITY = 300;
    /**
     * The words for the core's tape action codes, by code.
     */
    private static final String[] TAPE_ACTIONS = {
            "", "+", "-", "\u00d7", "\u00f7", "x^y", "x^(1/y)", "=", "Total", "M+", "M-", "Stored"
    };

    /**
     * The listener may be unset; each gesture is dropped while touchEvent is null.
     */
    public interface TouchEvent {
        void doubleTap();

        void rightSwipe();

        void leftSwipe();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private TouchEvent touchEvent;
    /**
     * False until setShowInfoIcon is called, and nothing sets it back. onDraw and onSingleTapUp
     * both read it, so the icon and its tap zone appear together.
     */
    private boolean showInfoIcon;

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context.getApplicationContext() instanceof JosephineApplication) {
            Typeface font = ((JosephineApplication) context.getApplicationContext()).getFont();
            paint.setTypeface(font);
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down claims the touch sequence. Without it the view would not
                // receive the later events that taps, double taps and flings need.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (touchEvent != null) {
                    touchEvent.doubleTap();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap zone is twice the icon size, measured from the right edge and from the
                // top. On a view 300 high the icon is 50 across, and taps within 100 of the right
                // edge and 100 of the top open the info screen.
                if (showInfoIcon && e.getX() > getWidth() - infoIconSize() * 2 && e.getY() < infoIconSize() * 2) {
                    getContext().startActivity(new Intent(getContext(), FlipsideView.class));
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: vx -800 with vy 200 calls leftSwipe. vx 250 is too slow, and vx 400
                // with vy 500 is mostly vertical, so both return false.
                if (touchEvent == null || Math.abs(velocityX) < MIN_SWIPE_VELOCITY
                        || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX > 0) {
                    touchEvent.rightSwipe();
                } else {
                    touchEvent.leftSwipe();
                }
                return true;
            }
        });
    }

    public void setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
    }

    public void setShowInfoIcon() {
        showInfoIcon = true;
        invalidate();
    }

    /**
     * The value text of tape row idx.
     */
    public static String getTapeViewStringRight(int idx, boolean html) {
        // The native core gives the text as it is; html mode encodes it for use inside page
        // markup.
        String text = CalcCore.jniTapeEntry(idx);
        return html ? TextUtils.htmlEncode(text) : text;
    }

    /**
     * The word for a tape action code, or "" for a code it does not know.
     */
    public static String getTapeViewStringLeft(int action, boolean html) {
        // Codes that are negative or past the last entry are caught here instead of throwing.
        // Example: 7 gives "=", while 12 is past the end.
        String text = action >= 0 && action < TAPE_ACTIONS.length ? TAPE_ACTIONS[action] : "";
        return html ? TextUtils.htmlEncode(text) : text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private float infoIconSize() {
        // The icon's diameter is a sixth of the view height; drawing and tap testing both use it.
        return getHeight() / 6f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float width = getWidth();
        // Every size is scaled from the view height, so the display keeps its proportions at any
        // size.
        float margin = height / 12;
        canvas.drawColor(Color.rgb(200, 216, 192));
        paint.setColor(Color.rgb(16, 16, 16));

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(height / 7);
        // Annunciators are left-aligned: the upper row has its baseline one text height below the
        // top margin, and the main row sits on the bottom margin.
        canvas.drawText(CalcCore.jnieUpperAnnunciators(), margin, margin + height / 7, paint);
        canvas.drawText(CalcCore.jnieMainAnnunciators(), margin, height - margin, paint);

        String fraction = CalcCore.jnieFractionDisplay();
        paint.setTextSize(height / 5);
        // The fraction is measured after its text size is set, so the width matches what is drawn.
        // The reserved width is that text width plus one margin, or zero without a fraction.
        float fractionWidth = fraction.isEmpty() ? 0 : paint.measureText(fraction) + margin;
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(fraction, width - margin, height * 0.62f, paint);

        paint.setTextSize(height / 2.6f);
        // Right edge: width minus margin minus the fraction's reserved width. Example: width 600,
        // margin 10 and fraction text 70 wide give a reserved width of 80 and a right edge at 510.
        canvas.drawText(CalcCore.jnieMainDisplay(), width - margin - fractionWidth, height * 0.68f, paint);

        if (showInfoIcon) {
            float radius = infoIconSize() / 2;
            // The circle is tucked into the top-right corner inside the margin.
            float cx = width - margin - radius;
            float cy = margin + radius;
            paint.setColor(Color.rgb(21, 101, 192));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * 1.6f);
            // The baseline is shifted below the centre so the letter sits visually centred in the
            // circle.
            canvas.drawText("i", cx, cy + radius * 0.55f, paint);
        }
    }
}
