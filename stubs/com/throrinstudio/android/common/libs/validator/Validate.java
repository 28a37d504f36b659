// Replacement for android-validator's Validate (library not served): the rules of one EditText.
package com.throrinstudio.android.common.libs.validator;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class Validate {

    private final EditText mField;
    private final List<AbstractValidator> mValidators = new ArrayList<>();

    public Validate(EditText field) {
        mField = field;
    }

    public void addValidator(AbstractValidator validator) {
        mValidators.add(validator);
    }

    /**
     * The first failing rule puts its message on the field as its error; when all pass the error
     * is cleared.
     */
    public boolean isValid() {
        String value = mField.getText().toString();
        for (AbstractValidator validator : mValidators) {
            if (!validator.isValid(value)) {
                mField.setError(validator.getMessage());
                return false;
            }
        }
        mField.setError(null);
        return true;
    }
}
