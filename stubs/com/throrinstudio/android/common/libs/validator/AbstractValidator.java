// Replacement for android-validator's AbstractValidator (library not served): one rule for the text of a field.
package com.throrinstudio.android.common.libs.validator;

public abstract class AbstractValidator {

    public abstract boolean isValid(String value);

    /**
     * Shown on the field when isValid fails.
     */
    public abstract String getMessage();
}
