package com.nortetra.easyform;

/**
 * The kind of check a FormValidator runs on the EditText value.
 */
public enum ErrorType {

    /**
     * The value must not be empty.
     */
    NONE,

    /**
     * The whole value must match a regular expression.
     */
    PATTERN,

    /**
     * The value must be a number within a range.
     */
    VALUE,

    /**
     * The value length must be within a range.
     */
    CHARS
}
