/*
 * A single-line, centred TextView in the global label size and colour, without font padding, in
 * the application's label font when the application context is a JosephineApplication. It stores
 * the key view that JosephineLayout reads in onLayout to place it.
 */
package com.zenvavo.josephine.objects;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.JosephineApplication;

/**
 * The small label that JosephineLayout places just above its reference key.
 */
public class LabelButton extends TextView {
    /**
     * Null until setReference is called; JosephineLayout skips a label whose reference is null or
     * has no parent.
     */
    private View reference;

    public LabelButton(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, GLOBAL.LABEL_FONTSIZE);
        setTextColor(GLOBAL.COLOR_LABEL);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);
        if (context.getApplicationContext() instanceof JosephineApplication) {
            setTypeface(((JosephineApplication) context.getApplicationContext()).getLabelFont());
        }
    }

    public View getReference() {
        return reference;
    }

    public void setReference(View reference) {
        this.reference = reference;
    }
}
