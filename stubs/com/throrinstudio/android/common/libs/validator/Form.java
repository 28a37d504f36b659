// Replacement for android-validator's Form (library not served): checks every field added to it.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private final List<Validate> mValidates = new ArrayList<>();

    public void addValidates(Validate validate) {
        mValidates.add(validate);
    }

    /**
     * Every field is checked, so each invalid one shows its error; true when all are valid.
     */
    public boolean validate() {
        boolean valid = true;
        for (Validate validate : mValidates) {
            if (!validate.isValid()) {
                valid = false;
            }
        }
        return valid;
    }
}
