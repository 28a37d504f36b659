// Replacement for QMBForm's OnFormRowClickListener (library not served): a tap on a form row.
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {

    void onFormRowClick(FormItemDescriptor itemDescriptor);
}
