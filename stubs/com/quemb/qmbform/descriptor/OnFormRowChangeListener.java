// Replacement for QMBForm's OnFormRowChangeListener (library not served): rows added to, changed in or removed from a shown form.
package com.quemb.qmbform.descriptor;

public interface OnFormRowChangeListener {

    void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);
}
