// Replacement for QMBForm's FormValidation (library not served): the errors found when a form is checked.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class FormValidation {

    private final List<RowValidationError> mRowValidationErrors = new ArrayList<>();

    /**
     * In form order, so the first error is the topmost empty required row.
     */
    public List<RowValidationError> getRowValidationErrors() {
        return mRowValidationErrors;
    }
}
