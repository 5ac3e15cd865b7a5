package com.zenvavo.josephine.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenvavo.josephine.JosephineApplication;
import com.zenvavo.josephine.R;

/**
 * A calculator key: a button with the key code it stands for, set in code or by the layout's
 * keyCode attribute, and its text in the app's bold font.
 */
public class UIButton extends Button {
    private int keyCode;

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UIButton);
        keyCode = typedArray.getInt(R.styleable.UIButton_keyCode, -1);
        typedArray.recycle();
        if (context.getApplicationContext() instanceof JosephineApplication) {
            setTypeface(((JosephineApplication) context.getApplicationContext()).getBFont());
        }
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
}
