// Replacement for QMBForm's OnFormRowValueChangedListener (library not served): a value the user changed.
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener {

    /**
     * newValue is null when the user cleared the row or deleted it from a multi-value section.
     */
    void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue);
}
