// Replacement for QMBForm's MultiValueDelegate (library not served): told of each row added to a multi-value section.
package com.quemb.qmbform.descriptor;

public interface MultiValueDelegate {

    void onAddedRow(RowDescriptor rowDescriptor);
}
