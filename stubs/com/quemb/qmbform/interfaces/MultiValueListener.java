// Replacement for QMBForm's MultiValueListener (library not served): asked before a multi-value row is deleted.
package com.quemb.qmbform.interfaces;

import com.quemb.qmbform.descriptor.RowDescriptor;

public interface MultiValueListener {

    /**
     * Running todo deletes the row; not running it keeps the row.
     */
    void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable todo);
}
