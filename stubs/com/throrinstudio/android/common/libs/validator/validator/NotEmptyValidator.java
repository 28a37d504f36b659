// Replacement for android-validator's NotEmptyValidator (library not served): the field must not be blank.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

public class NotEmptyValidator extends AbstractValidator {

    private final String mMessage;

    /**
     * The message is the app's string "validator_empty" when it has one.
     */
    public NotEmptyValidator(Context context) {
        int id = context.getResources().getIdentifier("validator_empty", "string", context.getPackageName());
        mMessage = id != 0 ? context.getString(id) : "This field is required";
    }

    @Override
    public boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
