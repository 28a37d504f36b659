package com.syrovia.common;

/**
 * A boolean that can be passed where an object is expected.
 */
public final class BooleanHolder {
    public boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    /**
     * "true"/"false" in any case, or a whole number (non-zero is true); anything else, null
     * included, gives defValue.
     */
    public static boolean parse(String text, boolean defValue) {
        if (text == null) {
            return defValue;
        }
        // Surrounding white space is ignored, so " 1 " and " TRUE " are both true.
        text = text.trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        try {
            // Text that parseLong rejects, such as "1.0", "yes" or a 20-digit number, gives
            // defValue.
            return Long.parseLong(text) != 0;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
