package com.nortetra.easyform;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * TextInputLayout that checks its EditText with a FormValidator and shows errorMessage while the
 * value is invalid.
 * <p>
 * The rule is read from plain (unprefixed) layout attributes: regexPattern, minValue, maxValue,
 * minChars, maxChars, showErrorOn ("unfocus" or "change") and errorMessage (text or @string).
 * With none of them the field is only required to be non-empty.
 */
public class EasyTextInputLayout extends TextInputLayout {

    public FormValidator validator;

    public ShowErrorOn showErrorOn = ShowErrorOn.UNFOCUS;

    public CharSequence errorMessage;

    public EasyTextInputLayout(Context context) {
        this(context, null);
    }

    public EasyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) {
            validator = new FormValidator();
            return;
        }
        validator = new FormValidator(ErrorType.NONE,
                attrs.getAttributeValue(null, "regexPattern"),
                floatAttribute(attrs, "minValue"),
                floatAttribute(attrs, "maxValue"),
                attrs.getAttributeIntValue(null, "minChars", -1),
                attrs.getAttributeIntValue(null, "maxChars", -1));
        String showOn = attrs.getAttributeValue(null, "showErrorOn");
        if (ShowErrorOn.CHANGE.toString().equalsIgnoreCase(showOn)) {
            showErrorOn = ShowErrorOn.CHANGE;
        }
        int messageId = attrs.getAttributeResourceValue(null, "errorMessage", 0);
        errorMessage = messageId != 0 ? context.getText(messageId)
                : attrs.getAttributeValue(null, "errorMessage");
    }

    /**
     * A number written with or without a decimal point; -1 ("not set") when absent.
     */
    private static float floatAttribute(AttributeSet attrs, String name) {
        String value = attrs.getAttributeValue(null, name);
        return value == null ? -1 : Float.parseFloat(value);
    }

    /**
     * Hooks the check to the EditText when it is added: on focus loss or on every change,
     * following showErrorOn.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (!(child instanceof EditText)) {
            return;
        }
        EditText editText = (EditText) child;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (showErrorOn == ShowErrorOn.CHANGE) {
                    validate();
                }
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && showErrorOn == ShowErrorOn.UNFOCUS) {
                    validate();
                }
            }
        });
    }

    /**
     * Checks the current text, shows errorMessage when it fails and clears the error when it
     * passes. A layout without an EditText counts as valid.
     */
    public boolean validate() {
        EditText editText = getEditText();
        if (editText == null) {
            return true;
        }
        boolean valid = validator.isValid(editText.getText());
        setError(valid ? null : errorMessage);
        return valid;
    }
}
