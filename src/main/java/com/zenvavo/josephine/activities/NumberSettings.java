/*
 * Hosts a keypad screen for entering a weight or volume number through the native CalcCore engine.
 * onCreate clears the core's convert, store and recall state, labels five unit buttons with codes
 * -30 to -34, hides three more, and wires every pad button to one shared click listener and one
 * shared touch listener. Digit, dot and backspace presses go to the core and set isEdited. A unit
 * press writes that unit to the core and sends a fixed two-key sequence. Done, also reached by the
 * Back key, sends that sequence if the value was edited, resets the core to entry state and
 * returns RESULT_OK with the launching intent.
 */
package com.zenvavo.josephine.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;
import com.zenvavo.josephine.data.Settings;
import com.zenvavo.josephine.objects.ScreenView;
import com.zenvavo.josephine.objects.UIButton;
import com.zenvavo.josephine.utility.Helper;

public class NumberSettings extends Activity {

	ScreenView screen;
	/**
	 * Set by any key sent to the core. Done and the unit handler read it to decide whether the
	 * typed entry is committed as it stands.
	 */
	boolean isEdited;
	boolean isEntered;
	String key;
	String title;

	/**
	 * Called when the Done button Is pressed
	 */
	public void Done(View v) {
		if (isEdited) {
			CalcCore.jniKeyPress(20);
			CalcCore.jniKeyPress(11);
		}
		CalcCore.jniClearToEntryState();
		// Preferences.onActivityResult reads the "com.zenvavo.josephine.key" extra from this
		// intent, so it must be the launching one.
		this.setResult(RESULT_OK, this.getIntent());
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the core's convert, store and recall state first, so values left from other
		// screens do not affect this entry.
		CalcCore.jniClearConvert();
		CalcCore.jniClearStore();
		CalcCore.jniClearRecall();

		setContentView(R.layout.numbersettings);
		this.screen = findViewById(R.id.numscreen);

		// Double tap and right swipe both send backspace. A left swipe does nothing.
		screen.setTouchEvent(new ScreenView.TouchEvent() {
			public void doubleTap() {
				// BackSpace
				CalcCore.jniKeyPress(getResources().getInteger(R.integer.calculator_key_backspace));
				screen.invalidate();
			}

			public void leftSwipe() {

			}

			public void rightSwipe() {
				// BackSpace
				CalcCore.jniKeyPress(getResources().getInteger(R.integer.calculator_key_backspace));
				screen.invalidate();
			}
		});

		this.setTitle(getIntent().getStringExtra("com.zenvavo.josephine.title"));
		
		this.title = getIntent().getStringExtra("com.zenvavo.josephine.title");
		// This key travels back unchanged in the result intent, and the caller uses it to find the
		// preference to refresh.
		this.key = getIntent().getStringExtra("com.zenvavo.josephine.key");
		this.setTitle(title);
		isEdited = false;
		isEntered = false;
		
		UIButton b1 = findViewById(R.id.buttons1);
		b1.setText("Lb/Ft³");
		// Unit buttons get negative codes. The click listener turns -30 to -34 into unit indexes 0
		// to 4, in this button order.
		b1.setKeyCode(-30);
		UIButton b2 = findViewById(R.id.buttons2);
		b2.setText("Lb/In³");
		b2.setKeyCode(-31);
		UIButton b3 = findViewById(R.id.buttons3);
		b3.setVisibility(View.INVISIBLE);
		UIButton b4 = findViewById(R.id.buttons4);
		b4.setVisibility(View.INVISIBLE);

		UIButton b5 = findViewById(R.id.buttons5);
		b5.setText("Lb/Gallon");
		b5.setKeyCode(-32);
		UIButton b6 = findViewById(R.id.buttons6);
		b6.setText("Kg/m³");
		b6.setKeyCode(-33);
		UIButton b7 = findViewById(R.id.buttons7);
		b7.setText("Kg/Liter");
		b7.setKeyCode(-34);
		UIButton b8 = findViewById(R.id.buttons8);
		b8.setVisibility(View.INVISIBLE);

		// Hidden buttons are registered too. Every id listed must be a UIButton, because the click
		// listener casts its view to UIButton.
		int[] buttons = {R.id.buttons1, R.id.buttons2, R.id.buttons3,
				R.id.buttons4, R.id.buttonsClear, R.id.buttons5,
				R.id.buttons6, R.id.buttons7, R.id.buttons8, R.id.buttonsBKSP,
				R.id.buttonsN7, R.id.buttonsN8, R.id.buttonsN9, R.id.buttonsN4,
				R.id.buttonsN5, R.id.buttonsN6, R.id.buttonsN1, R.id.buttonsN2,
				R.id.buttonsN3, R.id.buttonsN0, R.id.buttonsNDOT};

		for (int i = 0; i < buttons.length; i++) {
			UIButton button = findViewById(buttons[i]);

			button.setOnClickListener(clickListener);

			button.setOnTouchListener(touchListener);
		}
		
		// The core is set to disallow tape and show register 4 before any key arrives. The unit
		// handler selects the same register again after each unit change.
		CalcCore.jniDoNotAllowTape();
		CalcCore.jniDisplayRegister(4);
	}

	/**
	 * Maps non-key-codes to actual calculator key codes
	 **/
	private int mapKeyCode(int keyCode) {
		
		// 41 becomes 16, which the click listener treats as clearing the displayed number. 15
		// becomes 19, the dot. All other codes, including the negative unit codes, pass through
		// unchanged.
		switch (keyCode) {
			case 41:
				return 16;
			case GLOBAL.BKSPC_KEY:
				return getResources().getInteger(R.integer.calculator_key_backspace);
			case 15:
				return 19; // dot

			default:
				break;
		}
		return keyCode;
	}
	
	/**
	 * OnTouchListener that performs haptic feedback on touch-down events.
	 */
	private final View.OnTouchListener touchListener = this::onTouchFeedback;

	private boolean onTouchFeedback(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Settings settings = Settings.getInstance();
			if (settings.hasHapticFeedback(this)) {
				Helper.vibrateIfNeeded(this);
			}
		}
		// Returning false leaves the touch unconsumed, so the click listener still fires after the
		// vibration.
		return false;
	}

	/**
	 * Click listener used by all keyboard buttons. Negative key codes
	 * select the weight/volume unit, the others are passed on to the
	 * calculator core.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int keyCode = ( (UIButton) v).getKeyCode();
			int actualKeyCode = mapKeyCode(keyCode);

			
			if (actualKeyCode < 0) { // numberbarkeys
				int keyType = -1;
				switch (actualKeyCode) {
				case -30:
					keyType = 0;
					break;
				case -31:
					keyType = 1;
					break;
				case -32:
					keyType = 2;
					break;
				case -33:
					keyType = 3;
					break;
				case -34:
					keyType = 4;
					break;
				}
				// A negative code outside -30 to -34 leaves keyType at -1, so nothing is written
				// and only the redraw happens.
				if (keyType >= 0) {

				CalcCore.jniWritePreference(7, keyType);
				
				// With a typed value, the entry already holds the digits and only the flag is
				// reset. Otherwise the shown value is typed in again. For example, a display of
				// "12.5 lb" is cut to "12.5", and keys 1, 2, 19 and 5 are sent.
				if (isEdited) { // recalculate answer
					isEdited = false;
				} else { // recalculate display
					
					String disp = CalcCore.jnieMainDisplay();
					String digits = disp.replaceAll("[^\\d.]+", ""); // clip
																	// everything
																	// except
																	// numbers
																	// and dot
					
					CalcCore.jniClearToEntryState();
					CalcCore.jniDoNotAllowTape();
					for (int i = 0; i < digits.length(); i++) {
						int charCode = digits.charAt(i);
						int newkeycode = -1;
						if (charCode >= 48 && charCode <= 57) {
							newkeycode = charCode-48;
						} else if (charCode == 46) { // dot
							newkeycode = 19;
						}
						if (newkeycode >= 0) {
							CalcCore.jniKeyPress(newkeycode);
						}
					}
				}
				
				// Both branches end with the same two-key sequence that Done sends for an edited
				// value, and then the register is selected again.
				CalcCore.jniKeyPress(20);
				CalcCore.jniKeyPress(11);
				CalcCore.jniDisplayRegister(4);
				}

			} else {
				// Clear resets the entry without setting isEdited. Done will then skip the commit
				// sequence unless another key is pressed.
				if (actualKeyCode == 16) { // Clear displayed number
					CalcCore.jniClearToEntryState();
					CalcCore.jniDoNotAllowTape();
				} else {
					CalcCore.jniKeyPress(actualKeyCode);
					isEdited = true;
					isEntered = true;
				}
			}
			screen.invalidate();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Back goes through Done, so the commit sequence and RESULT_OK still happen. These
		// hardware codes skip mapKeyCode; typed keys mark the value edited, as the on-screen keys do.
		case KeyEvent.KEYCODE_BACK:
			Done(null);
			return true;
		case KeyEvent.KEYCODE_0:
			CalcCore.jniKeyPress(0);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_1:
			CalcCore.jniKeyPress(1);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_2:
			CalcCore.jniKeyPress(2);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_3:
			CalcCore.jniKeyPress(3);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_4:
			CalcCore.jniKeyPress(4);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_5:
			CalcCore.jniKeyPress(5);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_6:
			CalcCore.jniKeyPress(6);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_7:
			CalcCore.jniKeyPress(7);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_8:
			CalcCore.jniKeyPress(8);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_9:
			CalcCore.jniKeyPress(9);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_EQUALS:
			CalcCore.jniKeyPress(14);
			isEdited = true;
			screen.invalidate();
			return true;
		// The hardware Clear key sends core code 46 and, unlike the other keys here, leaves
		// isEdited unchanged.
		case KeyEvent.KEYCODE_CLEAR:
			CalcCore.jniKeyPress(46);
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_MINUS:
			CalcCore.jniKeyPress(10);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_PLUS:
			CalcCore.jniKeyPress(11);
			isEdited = true;
			screen.invalidate();
			return true;
		case KeyEvent.KEYCODE_DEL:
			CalcCore.jniKeyPress(getResources().getInteger(R.integer.calculator_key_backspace));
			isEdited = true;
			screen.invalidate();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
