/*
 * Runs the main calculator screen. It inflates one of two key layouts, binds each key view to a
 * numeric key code and sends presses to the native CalcCore, which holds the calculator's state. A
 * tap goes through the click listener to pressKey, which records the code in GLOBAL and then
 * passes it to the core. The listener then reads the core's mode flags and may open the
 * preferences or tape activity, while a long press opens HelpView with a page taken from one of
 * two tables indexed by key code. Results from those activities come back to onActivityResult,
 * which syncs preferences and redraws, and the core's state is restored from a file in onCreate
 * and saved to that file in onPause and onDestroy.
 */
package com.zenvavo.josephine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;
import com.zenvavo.josephine.calccore.CalcCorePreferences;
import com.zenvavo.josephine.data.Settings;
import com.zenvavo.josephine.objects.JosephineLayout;
import com.zenvavo.josephine.objects.LabelButton;
import com.zenvavo.josephine.objects.ScreenView;
import com.zenvavo.josephine.objects.UIButton;
import com.zenvavo.josephine.utility.Helper;
import com.zenvavo.josephine.utility.RatingRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every key view gets the same three listeners. What sets one key apart from another is the key
 * code found in keyButtons through the view's id.
 */
public class Josephine extends BaseMainActivity {
    //Filepath to the calculator's state file.
    public static String calculatorFilePath;
    /**
     * Root view of whichever layout setupLayout inflated. addButtons adds each LabelButton to it,
     * so it must be set before addButtons runs, and it is replaced each time setupScreen rebuilds
     * the screen.
     */
    JosephineLayout _mainlayout;

    final boolean licenseSucceeded = false;

    //Help pages shown on long press while convert is active, indexed by key code.
    final String[] helpC = new String[]{
        "Cost.html",
        "KeyDefs.html#gpm_key",
        "KeyDefs.html#ls_key",
        "KeyDefs.html#c_key",
        "KeyDefs.html#cfm_key",
        "KeyDefs.html#cfs_key",
        "KeyDefs.html#f_key",
        "KeyDefs.html#lbs_key",
        "KeyDefs.html#gal_key",
        "KeyDefs.html#liter_key",
        "KeyDefs.html#sign_key",
        "KeyDefs.html#pi_key",
        "KeyDefs.html#recip_key",
        "Clear.html",
        "Tape.html",
        "KeyDefs.html#con_key",
        "KeyDefs.html#per_key",
        "Help.html",
        "Help.html",
        "TrigDMS.html",
        "Prefs.html",
        "Memory.html",
        "Memory.html",
        "T_O_Arc.html",
        "KeyDefs.html#wg_key",
        "Cutback.html",
        "Rolling_Offsets.html",
        "Elbow_Type.html",
        "KeyDefs.html#x1y_key",
        "TrigDMS.html",
        "TrigDMS.html",
        "TrigDMS.html",
        "Pipe_Type.html",
        "Flow_Rate.html",
        "Velocity.html",
        "PFA.html",
        "PFA.html",
        "PFA.html",
        "DimEntry.html",
        "Conversions.html",
        "Conversions.html",
        "KeyDefs.html#kg_key",
        "KeyDefs.html#per_key",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "Help.html",
        "KeyDefs.html#per_key",
        "Clear.html",
        null
    };
    //Help pages shown on long press, indexed by key code.
    final String[] help = new String[]{
        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",

        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",

        "KeyDefs.html#num_key",
        "KeyDefs.html#num_key",
        "KeyDefs.html#op_key",
        "KeyDefs.html#op_key",

        "KeyDefs.html#op_key",
        "KeyDefs.html#op_key",
        "KeyDefs.html#op_key",
        "KeyDefs.html#con_key",

        "Clear.html",
        "Help.html",
        "Help.html",
        "KeyDefs.html#num_key",

        "Memory.html",
        "Memory.html",
        "Memory.html",
        "Simple_Offsets.html",

        "Simple_Offsets.html",
        "Simple_Offsets.html",
        "Simple_Offsets.html",
        "Material.html",

        "KeyDefs.html#xy_key",
        "TrigDMS.html",
        "TrigDMS.html",
        "TrigDMS.html",

        "Pipe_Size.html",
        "Help.html",
        "Help.html",
        "Circle.html",

        "KeyDefs.html#x2_key",
        "KeyDefs.html#sq_key",
        "DimEntry.html",
        "DimEntry.html",

        "DimEntry.html",
        "DimEntry.html",
        "Clear.html",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "",
        "",

        "",
        "",
        "Help.html",
        "KeyDefs.html#bksp_key",

        "Clear.html",
        null
    };

    /**
     * Kept so the anonymous click listener can reach the activity. Inside that listener, this
     * refers to the listener, while the Intents and the rating request need the activity.
     */
    private final Josephine activity = this;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. The click listener uses it to schedule the
     * one-second refresh.
     */
    private final Handler handler = new Handler();

    /**
     * Converts preferences both ways between Android's stored preferences and the calculator core.
     * onActivityResult uses both directions, loading into the core after the preferences screen
     * and copying back after every result.
     */
    private final CalcCorePreferences calcPreferences = new CalcCorePreferences();

    /**
     * Ties a key view to the code that pressKey and the help tables use. getKeyCode is the only
     * value it exposes to the listeners.
     */
    private static class KeyButtonBinding {
        /**
         * The tag information.
         *
         * @param keyButton  The key button.
         * @param labelButton The label button.
         * @param keytext     The main key's text.
         * @param labeltext   The label's text.
         * @param keyCode     The key code sent to the calculator core.
         */
        KeyButtonBinding(UIButton keyButton, LabelButton labelButton,
                         String keytext, String labeltext, int keyCode) {
            this.keyCode = keyCode;
        }

        /**
         * Fixed at construction. For every key bound in addButtons it equals the number in the
         * view id; for example, R.id.button23 carries 23.
         */
        private final int keyCode;

        public int getKeyCode() {
            return keyCode;
        }
    }

    // Key bindings by button view id.
    private final Map<Integer, KeyButtonBinding> keyButtons = new HashMap<>();

    /**
     * Method references are stored once, so addButtons attaches the same listener instances to
     * every key instead of creating new ones per key.
     */
    private final View.OnTouchListener touchListener = this::onButtonTouch;
    private final View.OnLongClickListener longClickListener = this::onButtonLongClick;

    /**
     * Gives haptic feedback as soon as a finger lands on any key, before the view has decided
     * between a click and a long click.
     */
    private boolean onButtonTouch(View v, MotionEvent event) {
        // getActionMasked strips the pointer-index bits, so only the kind of action is compared.
        // Move, up and cancel events fall through with no vibration.
        int act = event.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN)
            if (Settings.getInstance().hasHapticFeedback(this)) {
                // Runs only when the haptic setting is on. The setting is read on every touch, so
                // a change takes effect without rebinding the keys.
                Helper.vibrateIfNeeded(this);
            }

        // Returning false leaves the event unconsumed. The view still does its normal press
        // handling, and the click and long-click listeners still fire.
        return false;
    }

    /**
     * Opens the help page for a key instead of pressing it. It returns true to consume the long
     * press, so no click follows. It returns false when the code is outside 0 to
     * calculator_max_key_id.
     */
    private boolean onButtonLongClick(View v) {
        int resid = v.getId();
        // Each view given this listener was also put in keyButtons under its own id, so the lookup
        // finds the binding that addButtons created for it.
        KeyButtonBinding binding = keyButtons.get(resid);
        final int keyCode = binding.getKeyCode();
        // Bounds the index into the help tables. Both limits are inclusive, so 0 and
        // calculator_max_key_id itself both reach the lookup.
        if (keyCode < 0 || keyCode > getResources().getInteger(
                R.integer.calculator_max_key_id))
            return false;

        Intent help = new Intent(activity, HelpView.class);
        String urlStr;

        // In convert mode the page comes from helpC, and convert is cleared first, so the long
        // press also takes the core out of convert. Example: key 23 gives T_O_Arc.html with
        // convert on and Simple_Offsets.html with it off.
        if (CalcCore.jniIsConvert()) {
            CalcCore.jniClearConvert();
            // Both tables are indexed by the raw key code, so their order must follow the key
            // codes. The entry at 23 in each table belongs to button23.
            urlStr = helpC[keyCode];
        } else {
            // this.help is needed because the local Intent is also named help and hides the field.
            urlStr = this.help[keyCode];
        }

        // The page name goes under the same extra key the tape view uses for its HTML. Table
        // entries that are empty strings are passed on as they are.
        help.putExtra("com.zenvavo.josephine.Arg", urlStr);
        // RETURN_HELP has no case in onActivityResult. It only triggers the shared preference
        // copy-back and redraw.
        startActivityForResult(help, GLOBAL.RETURN_HELP);
        return true;
    }

    /**
     * The one path for key presses that should be remembered. The GLOBAL fields are written before
     * the core sees the key, so lastKeyPressConvertOn holds the convert state from before this
     * press could change it.
     */
    private void pressKey(int keyCode) {
        GLOBAL.lastKeyCode = keyCode;
        GLOBAL.lastKeyPressConvertOn = CalcCore.jniIsConvert();
        CalcCore.jniKeyPress(keyCode);
    }

    /**
     * Binds each key view that the current layout contains. Legacy mode binds keys 72 and 71, the
     * other mode binds key 42, and all other keys are bound in both modes. Each key gets the three
     * shared listeners, a LabelButton tied to it by setReference and added to _mainlayout, and an
     * entry in keyButtons. setupLayout must run first, because findViewById and _mainlayout depend
     * on the content view it sets.
     */
    private void addButtons() {
        // Read once and used for both mode checks below. It must match the layout setupLayout
        // chose, because the ids looked up in each branch have to exist in that layout.
        boolean legacy = Settings.getInstance().isLegacyMode(this);
        if (legacy) {
            // Keys 72 and 71 are bound only in legacy mode; button42 is not bound in this mode.
            UIButton button72 = findViewById(R.id.button72);
            button72.setOnClickListener(clickListener);
            button72.setOnTouchListener(touchListener);
            button72.setOnLongClickListener(longClickListener);
            button72.setLongClickable(true);
            LabelButton label72 = new LabelButton(getBaseContext());
            label72.setText("");
            label72.setReference(button72);
            _mainlayout.addView(label72);
            KeyButtonBinding tag72 = new KeyButtonBinding(button72, label72, "Clear", "", 72);
            // put keys the binding by view id. A later addButtons call for the same id, such as
            // after the preferences screen, replaces the earlier binding.
            keyButtons.put(R.id.button72, tag72);
            UIButton button71 = findViewById(R.id.button71);
            button71.setOnClickListener(clickListener);
            button71.setOnTouchListener(touchListener);
            button71.setOnLongClickListener(longClickListener);
            button71.setLongClickable(true);
            LabelButton label71 = new LabelButton(getBaseContext());
            label71.setText("%");
            label71.setReference(button71);
            _mainlayout.addView(label71);
            KeyButtonBinding tag71 = new KeyButtonBinding(button71, label71, "'9e", "%", 71);
            keyButtons.put(R.id.button71, tag71);
        }

        // From here on, keys are bound in both layouts. Each key sends the number in its id, such
        // as 23 for button23.
        UIButton button23 = findViewById(R.id.button23);
        button23.setOnClickListener(clickListener);
        button23.setOnTouchListener(touchListener);
        button23.setOnLongClickListener(longClickListener);
        button23.setLongClickable(true);
        // Each label is a new view created here. setupScreen inflates a fresh layout before every
        // addButtons call, so new labels go into the new _mainlayout rather than being added to an
        // old one.
        LabelButton label23 = new LabelButton(getBaseContext());
        label23.setText("T.O./Arc");
        label23.setReference(button23);
        _mainlayout.addView(label23);
        // The code 23 is also the index used for this key in help and helpC.
        KeyButtonBinding tag23 = new KeyButtonBinding(button23, label23, "Angle/ Slope", "T.O./Arc", 23);
        keyButtons.put(R.id.button23, tag23);
        UIButton button24 = findViewById(R.id.button24);
        button24.setOnClickListener(clickListener);
        button24.setOnTouchListener(touchListener);
        button24.setOnLongClickListener(longClickListener);
        button24.setLongClickable(true);
        LabelButton label24 = new LabelButton(getBaseContext());
        label24.setText("Welder's Gap");
        label24.setReference(button24);
        _mainlayout.addView(label24);
        KeyButtonBinding tag24 = new KeyButtonBinding(button24, label24, "Offset", "Welder's Gap", 24);
        keyButtons.put(R.id.button24, tag24);
        UIButton button25 = findViewById(R.id.button25);
        button25.setOnClickListener(clickListener);
        button25.setOnTouchListener(touchListener);
        button25.setOnLongClickListener(longClickListener);
        button25.setLongClickable(true);
        LabelButton label25 = new LabelButton(getBaseContext());
        label25.setText("Cutback");
        label25.setReference(button25);
        _mainlayout.addView(label25);
        KeyButtonBinding tag25 = new KeyButtonBinding(button25, label25, "Run", "Cutback", 25);
        keyButtons.put(R.id.button25, tag25);
        UIButton button26 = findViewById(R.id.button26);
        button26.setOnClickListener(clickListener);
        button26.setOnTouchListener(touchListener);
        button26.setOnLongClickListener(longClickListener);
        button26.setLongClickable(true);
        LabelButton label26 = new LabelButton(getBaseContext());
        label26.setText("Roll");
        label26.setReference(button26);
        _mainlayout.addView(label26);
        KeyButtonBinding tag26 = new KeyButtonBinding(button26, label26, "Travel", "Roll", 26);
        keyButtons.put(R.id.button26, tag26);
        UIButton button27 = findViewById(R.id.button27);
        button27.setOnClickListener(clickListener);
        button27.setOnTouchListener(touchListener);
        button27.setOnLongClickListener(longClickListener);
        button27.setLongClickable(true);
        LabelButton label27 = new LabelButton(getBaseContext());
        label27.setText("Elbow Type");
        label27.setReference(button27);
        _mainlayout.addView(label27);
        KeyButtonBinding tag27 = new KeyButtonBinding(button27, label27, "Material", "Elbow Type", 27);
        keyButtons.put(R.id.button27, tag27);
        UIButton button28 = findViewById(R.id.button28);
        button28.setOnClickListener(clickListener);
        button28.setOnTouchListener(touchListener);
        button28.setOnLongClickListener(longClickListener);
        button28.setLongClickable(true);
        LabelButton label28 = new LabelButton(getBaseContext());
        label28.setText("x^(1/y)");
        label28.setReference(button28);
        _mainlayout.addView(label28);
        KeyButtonBinding tag28 = new KeyButtonBinding(button28, label28, "x^y ", "x^(1/y)", 28);
        keyButtons.put(R.id.button28, tag28);
        UIButton button29 = findViewById(R.id.button29);
        button29.setOnClickListener(clickListener);
        button29.setOnTouchListener(touchListener);
        button29.setOnLongClickListener(longClickListener);
        button29.setLongClickable(true);
        LabelButton label29 = new LabelButton(getBaseContext());
        label29.setText("ArcSin");
        label29.setReference(button29);
        _mainlayout.addView(label29);
        KeyButtonBinding tag29 = new KeyButtonBinding(button29, label29, "Sin", "ArcSin", 29);
        keyButtons.put(R.id.button29, tag29);
        UIButton button30 = findViewById(R.id.button30);
        button30.setOnClickListener(clickListener);
        button30.setOnTouchListener(touchListener);
        button30.setOnLongClickListener(longClickListener);
        button30.setLongClickable(true);
        LabelButton label30 = new LabelButton(getBaseContext());
        label30.setText("ArcCos");
        label30.setReference(button30);
        _mainlayout.addView(label30);
        KeyButtonBinding tag30 = new KeyButtonBinding(button30, label30, "Cos", "ArcCos", 30);
        keyButtons.put(R.id.button30, tag30);
        UIButton button31 = findViewById(R.id.button31);
        button31.setOnClickListener(clickListener);
        button31.setOnTouchListener(touchListener);
        button31.setOnLongClickListener(longClickListener);
        button31.setLongClickable(true);
        LabelButton label31 = new LabelButton(getBaseContext());
        label31.setText("ArcTan");
        label31.setReference(button31);
        _mainlayout.addView(label31);
        KeyButtonBinding tag31 = new KeyButtonBinding(button31, label31, "Tan ", "ArcTan", 31);
        keyButtons.put(R.id.button31, tag31);
        UIButton button32 = findViewById(R.id.button32);
        button32.setOnClickListener(clickListener);
        button32.setOnTouchListener(touchListener);
        button32.setOnLongClickListener(longClickListener);
        button32.setLongClickable(true);
        LabelButton label32 = new LabelButton(getBaseContext());
        label32.setText("Pipe Type");
        label32.setReference(button32);
        _mainlayout.addView(label32);
        KeyButtonBinding tag32 = new KeyButtonBinding(button32, label32, "Pipe Size", "Pipe Type", 32);
        keyButtons.put(R.id.button32, tag32);
        UIButton button33 = findViewById(R.id.button33);
        button33.setOnClickListener(clickListener);
        button33.setOnTouchListener(touchListener);
        button33.setOnLongClickListener(longClickListener);
        button33.setLongClickable(true);
        LabelButton label33 = new LabelButton(getBaseContext());
        label33.setText("Flow");
        label33.setReference(button33);
        _mainlayout.addView(label33);
        KeyButtonBinding tag33 = new KeyButtonBinding(button33, label33, "(", "Flow", 33);
        keyButtons.put(R.id.button33, tag33);
        UIButton button34 = findViewById(R.id.button34);
        button34.setOnClickListener(clickListener);
        button34.setOnTouchListener(touchListener);
        button34.setOnLongClickListener(longClickListener);
        button34.setLongClickable(true);
        LabelButton label34 = new LabelButton(getBaseContext());
        label34.setText("Velocity");
        label34.setReference(button34);
        _mainlayout.addView(label34);
        KeyButtonBinding tag34 = new KeyButtonBinding(button34, label34, ")", "Velocity", 34);
        keyButtons.put(R.id.button34, tag34);
        UIButton button35 = findViewById(R.id.button35);
        button35.setOnClickListener(clickListener);
        button35.setOnTouchListener(touchListener);
        button35.setOnLongClickListener(longClickListener);
        button35.setLongClickable(true);
        LabelButton label35 = new LabelButton(getBaseContext());
        label35.setText("Pressure");
        label35.setReference(button35);
        _mainlayout.addView(label35);
        KeyButtonBinding tag35 = new KeyButtonBinding(button35, label35, "Circle", "Pressure", 35);
        keyButtons.put(R.id.button35, tag35);
        UIButton button36 = findViewById(R.id.button36);
        button36.setOnClickListener(clickListener);
        button36.setOnTouchListener(touchListener);
        button36.setOnLongClickListener(longClickListener);
        button36.setLongClickable(true);
        LabelButton label36 = new LabelButton(getBaseContext());
        label36.setText("Force");
        label36.setReference(button36);
        _mainlayout.addView(label36);
        KeyButtonBinding tag36 = new KeyButtonBinding(button36, label36, "x^2 ", "Force", 36);
        keyButtons.put(R.id.button36, tag36);
        UIButton button37 = findViewById(R.id.button37);
        button37.setOnClickListener(clickListener);
        button37.setOnTouchListener(touchListener);
        button37.setOnLongClickListener(longClickListener);
        button37.setLongClickable(true);
        LabelButton label37 = new LabelButton(getBaseContext());
        label37.setText("Area");
        label37.setReference(button37);
        _mainlayout.addView(label37);
        KeyButtonBinding tag37 = new KeyButtonBinding(button37, label37, "SqRt ", "Area", 37);
        keyButtons.put(R.id.button37, tag37);
        UIButton button38 = findViewById(R.id.button38);
        button38.setOnClickListener(clickListener);
        button38.setOnTouchListener(touchListener);
        button38.setOnLongClickListener(longClickListener);
        button38.setLongClickable(true);
        LabelButton label38 = new LabelButton(getBaseContext());
        label38.setText("m");
        label38.setReference(button38);
        _mainlayout.addView(label38);
        KeyButtonBinding tag38 = new KeyButtonBinding(button38, label38, "mm", "m", 38);
        keyButtons.put(R.id.button38, tag38);
        UIButton button39 = findViewById(R.id.button39);
        button39.setOnClickListener(clickListener);
        button39.setOnTouchListener(touchListener);
        button39.setOnLongClickListener(longClickListener);
        button39.setLongClickable(true);
        LabelButton label39 = new LabelButton(getBaseContext());
        label39.setText("");
        label39.setReference(button39);
        _mainlayout.addView(label39);
        KeyButtonBinding tag39 = new KeyButtonBinding(button39, label39, "Feet", "", 39);
        keyButtons.put(R.id.button39, tag39);
        UIButton button40 = findViewById(R.id.button40);
        button40.setOnClickListener(clickListener);
        button40.setOnTouchListener(touchListener);
        button40.setOnLongClickListener(longClickListener);
        button40.setLongClickable(true);
        LabelButton label40 = new LabelButton(getBaseContext());
        label40.setText("");
        label40.setReference(button40);
        _mainlayout.addView(label40);
        KeyButtonBinding tag40 = new KeyButtonBinding(button40, label40, "Inch", "", 40);
        keyButtons.put(R.id.button40, tag40);
        UIButton button41 = findViewById(R.id.button41);
        button41.setOnClickListener(clickListener);
        button41.setOnTouchListener(touchListener);
        button41.setOnLongClickListener(longClickListener);
        button41.setLongClickable(true);
        LabelButton label41 = new LabelButton(getBaseContext());
        label41.setText("kg");
        label41.setReference(button41);
        _mainlayout.addView(label41);
        KeyButtonBinding tag41 = new KeyButtonBinding(button41, label41, "\\", "kg", 41);
        keyButtons.put(R.id.button41, tag41);
        // Only the non-legacy layout has button42; legacy mode binds button71 and button72 above
        // instead. When convert is off, onClick turns code 42 into 16 before pressing it.
        if(!legacy) {
            UIButton button42 = findViewById(R.id.button42);
            button42.setOnClickListener(clickListener);
            button42.setOnTouchListener(touchListener);
            button42.setOnLongClickListener(longClickListener);
            button42.setLongClickable(true);
            LabelButton label42 = new LabelButton(getBaseContext());
            label42.setText("%");
            label42.setReference(button42);
            _mainlayout.addView(label42);
            KeyButtonBinding tag42 = new KeyButtonBinding(button42, label42, "Clear", "%", 42);
            keyButtons.put(R.id.button42, tag42);
        }
        UIButton button15 = findViewById(R.id.button15);
        button15.setOnClickListener(clickListener);
        button15.setOnTouchListener(touchListener);
        button15.setOnLongClickListener(longClickListener);
        button15.setLongClickable(true);
        LabelButton label15 = new LabelButton(getBaseContext());
        label15.setText("");
        label15.setReference(button15);
        _mainlayout.addView(label15);
        KeyButtonBinding tag15 = new KeyButtonBinding(button15, label15, "Conv ", "", 15);
        keyButtons.put(R.id.button15, tag15);
        UIButton button7 = findViewById(R.id.button7);
        button7.setOnClickListener(clickListener);
        button7.setOnTouchListener(touchListener);
        button7.setOnLongClickListener(longClickListener);
        button7.setLongClickable(true);
        LabelButton label7 = new LabelButton(getBaseContext());
        label7.setText("lbs");
        label7.setReference(button7);
        _mainlayout.addView(label7);
        // Digit keys send their own digit as the key code, so button7 sends 7.
        KeyButtonBinding tag7 = new KeyButtonBinding(button7, label7, "7", "lbs", 7);
        keyButtons.put(R.id.button7, tag7);
        UIButton button8 = findViewById(R.id.button8);
        button8.setOnClickListener(clickListener);
        button8.setOnTouchListener(touchListener);
        button8.setOnLongClickListener(longClickListener);
        button8.setLongClickable(true);
        LabelButton label8 = new LabelButton(getBaseContext());
        label8.setText("gallons");
        label8.setReference(button8);
        _mainlayout.addView(label8);
        KeyButtonBinding tag8 = new KeyButtonBinding(button8, label8, "8", "gallons", 8);
        keyButtons.put(R.id.button8, tag8);
        UIButton button9 = findViewById(R.id.button9);
        button9.setOnClickListener(clickListener);
        button9.setOnTouchListener(touchListener);
        button9.setOnLongClickListener(longClickListener);
        button9.setLongClickable(true);
        LabelButton label9 = new LabelButton(getBaseContext());
        label9.setText("liters");
        label9.setReference(button9);
        _mainlayout.addView(label9);
        KeyButtonBinding tag9 = new KeyButtonBinding(button9, label9, "9", "liters", 9);
        keyButtons.put(R.id.button9, tag9);
        UIButton button12 = findViewById(R.id.button12);
        button12.setOnClickListener(clickListener);
        button12.setOnTouchListener(touchListener);
        button12.setOnLongClickListener(longClickListener);
        button12.setLongClickable(true);
        LabelButton label12 = new LabelButton(getBaseContext());
        label12.setText("1/x");
        label12.setReference(button12);
        _mainlayout.addView(label12);
        KeyButtonBinding tag12 = new KeyButtonBinding(button12, label12, "/", "1/x", 12);
        keyButtons.put(R.id.button12, tag12);
        UIButton button20 = findViewById(R.id.button20);
        button20.setOnClickListener(clickListener);
        button20.setOnTouchListener(touchListener);
        button20.setOnLongClickListener(longClickListener);
        button20.setLongClickable(true);
        LabelButton label20 = new LabelButton(getBaseContext());
        label20.setText("Prefs");
        label20.setReference(button20);
        _mainlayout.addView(label20);
        KeyButtonBinding tag20 = new KeyButtonBinding(button20, label20, "Stor ", "Prefs", 20);
        keyButtons.put(R.id.button20, tag20);
        UIButton button4 = findViewById(R.id.button4);
        button4.setOnClickListener(clickListener);
        button4.setOnTouchListener(touchListener);
        button4.setOnLongClickListener(longClickListener);
        button4.setLongClickable(true);
        LabelButton label4 = new LabelButton(getBaseContext());
        label4.setText("cfm");
        label4.setReference(button4);
        _mainlayout.addView(label4);
        KeyButtonBinding tag4 = new KeyButtonBinding(button4, label4, "4", "cfm", 4);
        keyButtons.put(R.id.button4, tag4);
        UIButton button5 = findViewById(R.id.button5);
        button5.setOnClickListener(clickListener);
        button5.setOnTouchListener(touchListener);
        button5.setOnLongClickListener(longClickListener);
        button5.setLongClickable(true);
        LabelButton label5 = new LabelButton(getBaseContext());
        label5.setText("cfs");
        label5.setReference(button5);
        _mainlayout.addView(label5);
        KeyButtonBinding tag5 = new KeyButtonBinding(button5, label5, "5", "cfs", 5);
        keyButtons.put(R.id.button5, tag5);
        UIButton button6 = findViewById(R.id.button6);
        button6.setOnClickListener(clickListener);
        button6.setOnTouchListener(touchListener);
        button6.setOnLongClickListener(longClickListener);
        button6.setLongClickable(true);
        LabelButton label6 = new LabelButton(getBaseContext());
        label6.setText("\u00b0F");
        label6.setReference(button6);
        _mainlayout.addView(label6);
        KeyButtonBinding tag6 = new KeyButtonBinding(button6, label6, "6", "\u00b0F", 6);
        keyButtons.put(R.id.button6, tag6);
        UIButton button13 = findViewById(R.id.button13);
        button13.setOnClickListener(clickListener);
        button13.setOnTouchListener(touchListener);
        button13.setOnLongClickListener(longClickListener);
        button13.setLongClickable(true);
        LabelButton label13 = new LabelButton(getBaseContext());
        label13.setText("Clear All");
        label13.setReference(button13);
        _mainlayout.addView(label13);
        KeyButtonBinding tag13 = new KeyButtonBinding(button13, label13, "*", "Clear All", 13);
        keyButtons.put(R.id.button13, tag13);
        UIButton button21 = findViewById(R.id.button21);
        button21.setOnClickListener(clickListener);
        button21.setOnTouchListener(touchListener);
        button21.setOnLongClickListener(longClickListener);
        button21.setLongClickable(true);
        LabelButton label21 = new LabelButton(getBaseContext());
        label21.setText("M-R/C");
        label21.setReference(button21);
        _mainlayout.addView(label21);
        KeyButtonBinding tag21 = new KeyButtonBinding(button21, label21, "Rcl", "M-R/C", 21);
        keyButtons.put(R.id.button21, tag21);
        UIButton button1 = findViewById(R.id.button1);
        button1.setOnClickListener(clickListener);
        button1.setOnTouchListener(touchListener);
        button1.setOnLongClickListener(longClickListener);
        button1.setLongClickable(true);
        LabelButton label1 = new LabelButton(getBaseContext());
        label1.setText("gpm");
        label1.setReference(button1);
        _mainlayout.addView(label1);
        KeyButtonBinding tag1 = new KeyButtonBinding(button1, label1, "1", "gpm", 1);
        keyButtons.put(R.id.button1, tag1);
        UIButton button2 = findViewById(R.id.button2);
        button2.setOnClickListener(clickListener);
        button2.setOnTouchListener(touchListener);
        button2.setOnLongClickListener(longClickListener);
        button2.setLongClickable(true);
        LabelButton label2 = new LabelButton(getBaseContext());
        label2.setText("l/s");
        label2.setReference(button2);
        _mainlayout.addView(label2);
        KeyButtonBinding tag2 = new KeyButtonBinding(button2, label2, "2", "l/s", 2);
        keyButtons.put(R.id.button2, tag2);
        UIButton button3 = findViewById(R.id.button3);
        button3.setOnClickListener(clickListener);
        button3.setOnTouchListener(touchListener);
        button3.setOnLongClickListener(longClickListener);
        button3.setLongClickable(true);
        LabelButton label3 = new LabelButton(getBaseContext());
        label3.setText("\u00b0C");
        label3.setReference(button3);
        _mainlayout.addView(label3);
        KeyButtonBinding tag3 = new KeyButtonBinding(button3, label3, "3", "\u00b0C", 3);
        keyButtons.put(R.id.button3, tag3);
        UIButton button10 = findViewById(R.id.button10);
        button10.setOnClickListener(clickListener);
        button10.setOnTouchListener(touchListener);
        button10.setOnLongClickListener(longClickListener);
        button10.setLongClickable(true);
        LabelButton label10 = new LabelButton(getBaseContext());
        label10.setText("+/-");
        label10.setReference(button10);
        _mainlayout.addView(label10);
        KeyButtonBinding tag10 = new KeyButtonBinding(button10, label10, "-", "+/-", 10);
        keyButtons.put(R.id.button10, tag10);
        UIButton button22 = findViewById(R.id.button22);
        button22.setOnClickListener(clickListener);
        button22.setOnTouchListener(touchListener);
        button22.setOnLongClickListener(longClickListener);
        button22.setLongClickable(true);
        LabelButton label22 = new LabelButton(getBaseContext());
        label22.setText("M-");
        label22.setReference(button22);
        _mainlayout.addView(label22);
        KeyButtonBinding tag22 = new KeyButtonBinding(button22, label22, "M+", "M-", 22);
        keyButtons.put(R.id.button22, tag22);
        UIButton button0 = findViewById(R.id.button0);
        button0.setOnClickListener(clickListener);
        button0.setOnTouchListener(touchListener);
        button0.setOnLongClickListener(longClickListener);
        button0.setLongClickable(true);
        LabelButton label0 = new LabelButton(getBaseContext());
        label0.setText("Cost");
        label0.setReference(button0);
        _mainlayout.addView(label0);
        KeyButtonBinding tag0 = new KeyButtonBinding(button0, label0, "0", "Cost", 0);
        keyButtons.put(R.id.button0, tag0);
        UIButton button19 = findViewById(R.id.button19);
        button19.setOnClickListener(clickListener);
        button19.setOnTouchListener(touchListener);
        button19.setOnLongClickListener(longClickListener);
        button19.setLongClickable(true);
        LabelButton label19 = new LabelButton(getBaseContext());
        label19.setText("dms\u25c4\u25badeg");
        label19.setReference(button19);
        _mainlayout.addView(label19);
        KeyButtonBinding tag19 = new KeyButtonBinding(button19, label19, ".", "dms\u25c4\u25badeg", 19);
        keyButtons.put(R.id.button19, tag19);
        UIButton button14 = findViewById(R.id.button14);
        button14.setOnClickListener(clickListener);
        button14.setOnTouchListener(touchListener);
        button14.setOnLongClickListener(longClickListener);
        button14.setLongClickable(true);
        LabelButton label14 = new LabelButton(getBaseContext());
        label14.setText("Tape");
        label14.setReference(button14);
        _mainlayout.addView(label14);
        KeyButtonBinding tag14 = new KeyButtonBinding(button14, label14, "=", "Tape", 14);
        keyButtons.put(R.id.button14, tag14);
        UIButton button11 = findViewById(R.id.button11);
        button11.setOnClickListener(clickListener);
        button11.setOnTouchListener(touchListener);
        button11.setOnLongClickListener(longClickListener);
        button11.setLongClickable(true);
        LabelButton label11 = new LabelButton(getBaseContext());
        label11.setText("\u03c0");
        label11.setReference(button11);
        _mainlayout.addView(label11);
        KeyButtonBinding tag11 = new KeyButtonBinding(button11, label11, "+", "\u03c0 wt/vol", 11);
        keyButtons.put(R.id.button11, tag11);
    }

    /**
     * Builds the screen from scratch. setupLayout comes first so addButtons finds the new views;
     * then the ScreenView from that layout gets its gesture callbacks. It is called from onCreate
     * and again after preferences return, when the legacy setting may have changed.
     */
    private void setupScreen() {
        setupLayout();
        addButtons();

        // screenView is replaced here, so the listeners and onActivityResult always invalidate the
        // view that belongs to the current layout.
        screenView = findViewById(R.id.screen);
        screenView.setShowInfoIcon();
        screenView.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void doubleTap() {
                // A double tap sends the backspace code straight to the core and skips pressKey.
                // GLOBAL.lastKeyCode and lastKeyPressConvertOn keep the previous key's values.
                CalcCore.jniKeyPress(
                        getResources().getInteger(R.integer.calculator_key_backspace));
                screenView.invalidate();
            }

            @Override
            public void rightSwipe() {
                int key = getResources().getInteger(R.integer.calculator_key_backspace);
                // A right swipe sends the same backspace code but through pressKey, so unlike a
                // double tap it is recorded in GLOBAL.
                pressKey(key);

                screenView.invalidate();
            }

            // A left swipe is accepted and ignored.
            @Override
            public void leftSwipe() {
            }
        });

        // Asks for a redraw so the display shows the state the core holds after restore or after a
        // preference reload.
        screenView.invalidate();
        // _drawer is not declared in this class, so it comes from BaseMainActivity. It must be
        // looked up again because setContentView replaced the whole view tree.
        _drawer = findViewById(R.id.drawer_main_menu);
    }

    /**
     * Chooses the layout and its root id from the legacy setting. The two must match, because the
     * root id is looked up in the layout just inflated.
     */
    private void setupLayout() {
        int layoutId, mainLayoutId;
        if (Settings.getInstance().isLegacyMode(this)) {
            layoutId = R.layout.activity_main_legacy;
            mainLayoutId = R.id.mainlayoutlegacy;
        } else {
            layoutId = R.layout.activity_main;
            mainLayoutId = R.id.mainlayout;
        }

        // setContentView discards the previous view tree, so every view bound before must be bound
        // again, which setupScreen does right after.
        setContentView(layoutId);
        // Both layout roots must be JosephineLayout, or this lookup fails.
        _mainlayout = findViewById(mainLayoutId);
    }

    boolean isFirstRun = false;

    /**
     * Handles a tap on any key. The key goes to the core first. Then the core's mode flags decide
     * whether to open preferences, open the tape or schedule a refresh, checked in that order, so
     * only the first flag that is set acts.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        // Stored once in a field so that removeCallbacks can find the same Runnable instance that
        // postDelayed scheduled.
        private final Runnable delayedRefresh = this::clearDelayedRefresh;

        // Runs on the main thread one second after the last tap that left the core in its
        // one-second delay. It clears that delay in the core and redraws the display.
        private void clearDelayedRefresh() {
            CalcCore.jniClearOneSecondDelay();
            screenView.invalidate();
        }

        public void onClick(View v) {

            // The view id is the map key, the same id addButtons used when it stored the binding.
            int resid = v.getId();
            KeyButtonBinding binding = keyButtons.get(resid);
            int keyCode = binding.getKeyCode();

            // Outside convert mode the % key acts as key 16
            if (keyCode == 42
                    && !CalcCore.jniIsConvert())
                keyCode = 16;

            // The key is pressed before the mode checks, so the checks below read the core's state
            // after this key.
            pressKey(keyCode);
            // Both clear codes come from integer resources. Pressing either one hands the activity
            // to the rating request before the mode checks run.
            if (keyCode == getResources().getInteger(R.integer.calculator_key_clear)
                    || keyCode == getResources().getInteger(R.integer.calculator_key_legacy_clear))
                RatingRequest.showRatingRequestIfEligible(activity);

            // Preference mode takes priority over tape and delay. The branch returns without a
            // redraw, because onActivityResult redraws when Preferences closes.
            if (CalcCore.jniIsPreferenceMode()) {
                Intent intent = new Intent(getBaseContext(), Preferences.class);
                // RETURN_PREFERENCES is handled in onActivityResult, which reloads the preferences and
                // rebuilds the screen.
                startActivityForResult(intent,
                        GLOBAL.RETURN_PREFERENCES);
                return;
            }
            else if (CalcCore.jniIsTape()) {
                // The tape is shown as an HTML page: a two-column table with a header row, then
                // one row per entry, with alternate rows shaded by the CSS.
                StringBuilder html =
                        new StringBuilder(
                                "<html><head><title>CM Pro Tape</title><meta http-equiv=\"content-type\" "
                        + "content=\"text/html; charset=utf-8\">"
                        + "<style>table, td, th {border-collapse:separate;border-spacing: 0px} "
                        + "tr:nth-child(even) {background: #CCC}tr:nth-child(odd) "
                        + "{background: #FFF} "
                        + "th{background-color:#000000;color:#ffffff;font-weight:bold} "
                        + "table{width:100%} body { font-family: Arial,Helvetica,sans-serif; } "
                        + "td{vertical-align:bottom;width:50%;height:40px;border-left:1px solid "
                        + "#000000;border-bottom:1px solid #000000}td:nth-child(even){border-right"
                        + ":1px solid #000000;text-align:right}</style></head>"
                        + "<body><table>");

                // The header row labels the columns Step on the left and Value on the right.
                html.append(
                        "<tr><th style='text-align:left'>Step</th><th style='text-align:right'>Value</th></tr>");

                // A count of zero or less skips the loop, so TapeView gets a table with only the
                // header row.
                int entries = CalcCore.jniNumberOfTapeEntries();

                if (entries > 0) {
                    for (int i = 0; i < entries; i++) {
                        // Code 11, the code button11 sends, goes to the core once per entry, and
                        // the annunciators for the left cell are read after each press. With 3
                        // entries the rows use i = 0, 1 and 2, and the core receives 11 three
                        // times.
                        CalcCore.jniKeyPress(11);
                        // The right cell holds the value string for index i, a space, then the
                        // action text for entry i lowercased with Locale.US. Using a fixed locale
                        // keeps the text the same on devices set to languages with other casing
                        // rules, such as Turkish.
                        html.append("<tr><td>").append(CalcCore.jnieTapeAnnunciators()).append("</td><td>")
                                .append(ScreenView.getTapeViewStringRight(i, true)) //Right side
                                .append(" ") //Space
                                .append(ScreenView.getTapeViewStringLeft(CalcCore.jniTapeAction(i), true)
                                        .toLowerCase(Locale.US)) //Left side
                                .append("</td></tr>");
                    }
                }
                // The closing tags are appended even when there are no entries, so the page is
                // always a complete document.
                html.append("</table></body></html>");

                String tapeViewTitle = "tape";
                // The HTML goes under the same extra key the help intent uses for its page name,
                // and the title goes under a second key.
                Intent tapeView = new Intent(activity, TapeView.class);
                tapeView.putExtra("com.zenvavo.josephine.Arg", html.toString());
                tapeView.putExtra("com.zenvavo.josephine.titleTape", tapeViewTitle);
                // RETURN_TAPE makes onActivityResult clear tape mode when this view closes.
                startActivityForResult(tapeView, GLOBAL.RETURN_TAPE);
                // Returning skips the redraw; onActivityResult redraws once TapeView closes.
                return;

            } else if (CalcCore.jniIsOneSecondDelay()) {

                // Removing first keeps at most one refresh pending, so each tap during the delay
                // restarts the one-second wait. Taps at 0 ms and 600 ms give a single refresh at
                // 1600 ms.
                handler.removeCallbacks(delayedRefresh);
                handler.postDelayed(delayedRefresh, 1000);
            }
            // Redraws after every tap that did not start another activity.
            screenView.invalidate();

        }
    };


    /**
     * Android creates activities through this no-argument constructor; all setup happens later in
     * onCreate.
     */
    public Josephine() {
    }

    /**
     * Null until setupScreen runs in onCreate. After that, the click listener, the gesture
     * callbacks and onActivityResult all use it.
     */
    private ScreenView screenView;

    /**
     * Takes control back from the preferences, tape and help activities. Each case does its own
     * work first. Then every request code, known or not, goes through the copy of calculator
     * preferences back to Android preferences and a redraw.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case GLOBAL.RETURN_PREFERENCES:

                // Key codes 10, 14 and 41, the codes sent by button10, button14 and button41, are
                // sent between jniDoNotAllowTape and jniAllowTape. jniAllowTape is called again
                // before any later key.
                CalcCore.jniDoNotAllowTape();
                CalcCore.jniKeyPress(10);
                CalcCore.jniKeyPress(14);
                CalcCore.jniKeyPress(41);
                CalcCore.jniAllowTape();
                // The preferences saved on the preferences screen are loaded into the core only
                // after those key presses, and jniClearToEntryState runs after the load.
                calcPreferences.androidPreferencesToCalculatorPreferences(getBaseContext());
                CalcCore.jniClearToEntryState();

                // Reload GUI
                setupScreen();

                // Menu items are updated after the rebuild, because the legacy setting read by
                // setupScreen may have changed.
                updateMenuItemsForLegacyOrSubscriber();
                break;

            case GLOBAL.RETURN_TAPE:

                // Tape mode is cleared here. onClick checks jniIsTape after every key, so a flag
                // left set would send the next tap down the tape branch.
                CalcCore.jniClearTapeMode();
                break;

            // Help results (RETURN_HELP) and unknown codes come here. The preference copy-back and
            // the screen redraw after the switch still run for them.
            default:
                // Help results and any other request code change nothing here. The code after the
                // switch still runs for them.
                break;
        }

        // Copy calculator preferences back to Android preferences
        calcPreferences.calculatorPreferencesToAndroidPreferences(getBaseContext());

        // Redraw view
        screenView.invalidate();

        // The superclass handler runs last, after the core and the screen have been updated.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The core is initialised, receives code 16, then loads the saved
        // state, and only then is the screen built, so the first draw shows the restored state.
        super.onCreate(savedInstanceState);

        CalcCore.jniInit();

        // Going through pressKey also sets GLOBAL.lastKeyCode to 16 and records the convert flag
        // before any user key. Code 16 is also the code onClick sends for the % key when convert
        // is off.
        pressKey(16);

        // The path is kept in a static field so that onPause and onDestroy save to the same file
        // that was read here.
        calculatorFilePath = getFilesDir().getAbsolutePath() + "/ptp_calc_state";
        CalcCore.jniRestoreCalculatorState(calculatorFilePath);

        setupScreen();
    }

    @Override
    protected void onDestroy() {
        // Saves to the same path as onPause. onDestroy is not called when the process is killed,
        // so onPause saves as well.
        CalcCore.jniSaveCalculatorState(calculatorFilePath);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // onPause runs each time the activity leaves the foreground, including when the help, tape
        // or preferences activity opens, so the state file is written before any of those screens
        // appears.
        CalcCore.jniSaveCalculatorState(calculatorFilePath);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Nothing beyond the superclass. The state is not reloaded on resume, only in onCreate.
        super.onResume();
    }

}
