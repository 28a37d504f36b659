/*
 * Builds two EasyTextInputLayout fields in code, one empty and one filled, and checks what
 * validate returns and what error each field shows.
 */
package com.nortetra.easyform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A form of two required fields, as on the forget-password screen: the empty one fails and shows
 * its message, the filled one passes with no error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyTextInputLayoutTest {

    /**
     * The EditText is added as a child so the layout has an input whose text it can check; the
     * error message is set on the field directly instead of coming from XML attributes.
     */
    private static EasyTextInputLayout field(Context context, String text) {
        EasyTextInputLayout layout = new EasyTextInputLayout(context);
        layout.errorMessage = "Required";
        EditText editText = new EditText(context);
        editText.setText(text);
        layout.addView(editText);
        return layout;
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndFilledOnePasses() {
        // Material components check that their context has a MaterialComponents theme, so the
        // application context is wrapped in one before the fields are built.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
        EasyTextInputLayout studentName = field(context, "");
        EasyTextInputLayout username = field(context, "chan.taiman");

        // An empty required field fails and takes errorMessage as its error.
        assertFalse(studentName.validate());
        assertEquals("Required", studentName.getError().toString());
        assertTrue(username.validate());
        // A field that passes keeps a null error, not an empty one.
        assertNull(username.getError());
    }
}
