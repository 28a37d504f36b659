package com.nortetra.easyform;

/**
 * Indicates when the error text should be showed to the user.
 */
public enum ShowErrorOn {

    /**
     * Shows error text when EditText loses focus.
     */
    UNFOCUS,

    /**
     * Shows error text when EditText text changes.
     */
    CHANGE;

    /**
     * Display names. Any value other than CHANGE maps to "Unfocus".
     */
    @Override
    public String toString() {
        return this == ShowErrorOn.CHANGE ?
                "Change" : "Unfocus";
    }
}
