package com.zenvavo.josephine.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.zenvavo.josephine.R;
import com.zenvavo.josephine.adapter.general.SingleChoiceSpinnerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private BaseEditTextPreference preference(String inputType) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.inputType, inputType)
                .addAttribute(R.attr.useSimpleSummaryProvider, "true")
                .build();
        return new BaseEditTextPreference(activity, attrs);
    }

    @Test
    public void aPasswordPreferenceOpensEmptyAndHidesItsValue() throws Exception {
        BaseEditTextPreference password = preference("textPassword");
        assertTrue(password.isPasswordPreference());
        EditText editor = new EditText(activity);
        editor.setText("secret");
        // The preference dialog asks the preference for this listener when it binds its editor.
        Method listener = EditTextPreference.class.getDeclaredMethod("getOnBindEditTextListener");
        listener.setAccessible(true);
        ((EditTextPreference.OnBindEditTextListener) listener.invoke(password)).onBindEditText(editor);
        assertEquals("", editor.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType());

        password.setText("secret");
        assertEquals("********", password.getSummary().toString());
        password.setText(null);
        assertEquals("Not set", password.getSummary().toString());

        BaseEditTextPreference plain = preference("text");
        assertFalse(plain.isPasswordPreference());
        plain.setText("visible");
        assertEquals("visible", plain.getSummary().toString());
        assertTrue(preference("numberPassword").isPasswordPreference());
    }

    @Test
    public void aSpinnerShowsTheAdaptersLabels() {
        SingleChoiceSpinnerAdapter<Integer> adapter = new SingleChoiceSpinnerAdapter<>();
        assertEquals(0, adapter.getCount());
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);
        adapter.setData(Arrays.asList(new Pair<>("One", 1), new Pair<>("Two", 2)));
        assertEquals(2, spinner.getCount());
        assertEquals("One", ((TextView) adapter.getView(0, null, spinner)).getText().toString());
        assertEquals("Two", ((TextView) adapter.getDropDownView(1, null, spinner)).getText().toString());
        assertEquals(Integer.valueOf(2), adapter.getItem(1).second);
    }
}
