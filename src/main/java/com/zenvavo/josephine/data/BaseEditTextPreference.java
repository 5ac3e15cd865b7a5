/*
 * Extends the androidx EditTextPreference with an inputType taken from XML, which is applied to
 * the dialog's EditText each time it is bound. For password-type inputs, the field is emptied on
 * bind, and the shared SimpleSummaryProvider shows a masked summary instead of the stored text.
 * The constructor installs that provider when useSimpleSummaryProvider is set. The shorter
 * constructors all chain into the four-argument one.
 */
package com.zenvavo.josephine.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.zenvavo.josephine.R;

public class BaseEditTextPreference extends EditTextPreference {
    private final int inputType;

    public BaseEditTextPreference(Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public BaseEditTextPreference(Context context, AttributeSet attrs) {
        // Uses the app's editTextPreferenceStyle attribute when the theme defines it, else the
        // platform one.
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle));
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // An input type of 0 means none was given.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseEditTextPreference, defStyleAttr, defStyleRes);
        inputType = typedArray.getInt(R.styleable.BaseEditTextPreference_android_inputType, 0);
        // The listener runs on every dialog bind, after inputType has been read above, so each new
        // EditText gets the setting.
        setOnBindEditTextListener(this::applyEditTextSettings);
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference, defStyleAttr, defStyleRes);
        // When useSimpleSummaryProvider is true, the summary tracks the current text.
        if (typedArray.getBoolean(R.styleable.EditTextPreference_useSimpleSummaryProvider, false)) {
            setSummaryProvider(BaseEditTextPreference.SimpleSummaryProvider.getInstance());
        }
        typedArray.recycle();
    }

    private void applyEditTextSettings(EditText editText) {
        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        if (isPasswordPreference()) {
            // The stored text is never placed in a password field, so the user types a fresh
            // value.
            editText.setText(null);
        }
    }

    public boolean isPasswordPreference() {
        // Example: textPassword is 0x81; masking gives class 0x1 (TYPE_CLASS_TEXT) and variation
        // 0x80 (password), so this returns true. numberPassword, 0x12, gives class 0x2 and
        // variation 0x10 and also matches.
        int inputTypeClass = inputType & InputType.TYPE_MASK_CLASS;
        int inputTypeVariation = inputType & InputType.TYPE_MASK_VARIATION;

        return ((inputTypeClass == InputType.TYPE_CLASS_TEXT && (
                        inputTypeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                                inputTypeVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                                inputTypeVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) ||
                (inputTypeClass == InputType.TYPE_CLASS_NUMBER && inputTypeVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD));
    }

    public static final class SimpleSummaryProvider implements Preference.SummaryProvider<BaseEditTextPreference> {
        private static BaseEditTextPreference.SimpleSummaryProvider instance;

        private SimpleSummaryProvider() {
        }

        /**
         * Created lazily on the first call and then reused for every preference.
         */
        public static BaseEditTextPreference.SimpleSummaryProvider getInstance() {
            if (instance == null) {
                instance = new BaseEditTextPreference.SimpleSummaryProvider();
            }

            return instance;
        }

        @Override
        public CharSequence provideSummary(BaseEditTextPreference preference) {
            if (TextUtils.isEmpty(preference.getText())) {
                return preference.getContext().getString(R.string.not_set);
            } else {
                return preference.isPasswordPreference() ? preference.getContext().getString(R.string.general_obfuscated_text) : preference.getText();
            }
        }
    }
}
