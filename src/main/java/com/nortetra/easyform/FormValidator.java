/*
 * Checks a piece of text against one rule: non-empty, a regular expression, a numeric range or a
 * length range. The constructor picks the rule from whichever arguments are set, and isValid
 * applies it.
 */
package com.nortetra.easyform;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Is used by EasyForm to check EditText value.
 */
public class FormValidator {
    public ErrorType type = ErrorType.NONE;

    public String pattern = "";

    /**
     * The defaults leave both bounds open, so a VALUE or CHARS check with unset limits accepts any
     * number or length.
     */
    public float minValue = -Float.MAX_VALUE;
    public float maxValue = Float.MAX_VALUE;

    public int minChars = 0;
    public int maxChars = Integer.MAX_VALUE;

    public FormValidator() { }

    public FormValidator(ErrorType type, String pattern, float minValue, float maxValue,
                  int minChars, int maxChars) {
        this.type = type;

        // A value of -1 means unset. A later group overrides the type set by an earlier one, so
        // any non-null pattern wins over both ranges. For example, minValue -1 with maxValue 10
        // gives the range [-1, 10].
        if (minValue != -1 || maxValue != -1) {
            this.type = ErrorType.VALUE;

            this.minValue = Math.max(-Float.MAX_VALUE, minValue);
            this.maxValue = maxValue == -1 ? Float.MAX_VALUE : maxValue;
        }

        if (minChars != -1 || maxChars != -1) {
            this.type = ErrorType.CHARS;
            this.minChars = Math.max(0, minChars);
            this.maxChars = maxChars == -1 ? Integer.MAX_VALUE : maxChars;
        }

        if (pattern != null) {
            this.type = ErrorType.PATTERN;
            this.pattern = pattern;
        }
    }

    public boolean isValid(CharSequence input) {
        boolean invalid = false;

        switch (type) {
            case NONE:
                // NONE still requires input: only an empty string fails.
                invalid = TextUtils.isEmpty(input.toString());
                break;
            case PATTERN:
                invalid = !Pattern.compile(pattern).matcher(input.toString()).matches();
                break;

            case VALUE:
                try {
                    // Text that does not parse as a float is invalid, and both bounds are
                    // inclusive.
                    float value = Float.parseFloat(input.toString());
                    if (value < minValue || value > maxValue)
                        invalid = true;
                } catch (Exception e) {
                    invalid = true;
                }
                break;

            case CHARS:
                invalid = input.length() < minChars || input.length() > maxChars;
                break;
        }

        return !invalid;
    }
}
