// Replacement for QMBForm's RowValidationError (library not served): a required row left empty.
package com.quemb.qmbform.descriptor;

public class RowValidationError {

    private final RowDescriptor mRowDescriptor;

    public RowValidationError(RowDescriptor rowDescriptor) {
        mRowDescriptor = rowDescriptor;
    }

    public RowDescriptor getRowDescriptor() {
        return mRowDescriptor;
    }
}
