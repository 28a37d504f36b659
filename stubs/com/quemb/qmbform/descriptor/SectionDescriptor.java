// Replacement for QMBForm's SectionDescriptor (library not served): a titled group of form rows.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SectionDescriptor extends FormItemDescriptor {

    private final ArrayList<RowDescriptor> mRows = new ArrayList<>();
    private String mFooterTitle;
    private boolean mMultivalueSection;
    private boolean mCanAddValue = true;
    private MultiValueDelegate mMultiValueDelegate;
    FormDescriptor mFormDescriptor;

    public static SectionDescriptor newInstance(String tag, String title) {
        SectionDescriptor section = new SectionDescriptor();
        section.mTag = tag;
        section.mTitle = title;
        return section;
    }

    public void addRow(RowDescriptor row) {
        addRow(row, mRows.size());
    }

    public void addRow(RowDescriptor row, HashMap<String, Object> cellConfig) {
        row.mCellConfig = cellConfig;
        addRow(row);
    }

    /**
     * In a multi-value section the delegate hears of every row added, by code or by the user.
     */
    public void addRow(RowDescriptor row, int index) {
        row.mSectionDescriptor = this;
        mRows.add(index, row);
        if (mMultivalueSection && mMultiValueDelegate != null) {
            mMultiValueDelegate.onAddedRow(row);
        }
        if (mFormDescriptor != null) {
            mFormDescriptor.rowAdded(row, this);
        }
    }

    public void removeRow(RowDescriptor row) {
        if (mRows.remove(row)) {
            if (mFormDescriptor != null) {
                mFormDescriptor.rowRemoved(row, this);
            }
            row.mSectionDescriptor = null;
        }
    }

    public List<RowDescriptor> getRows() {
        return mRows;
    }

    /**
     * A multi-value section lets the user delete its rows and add more like its first one; its
     * form value is the list of its rows' values.
     */
    public void setMultivalueSection(boolean multivalueSection) {
        mMultivalueSection = multivalueSection;
        changed();
    }

    public boolean isMultivalueSection() {
        return mMultivalueSection;
    }

    public void setCanAddValue(boolean canAddValue) {
        mCanAddValue = canAddValue;
        changed();
    }

    public boolean canAddValue() {
        return mCanAddValue;
    }

    public void setmMultiValueDelegate(MultiValueDelegate multiValueDelegate) {
        mMultiValueDelegate = multiValueDelegate;
    }

    public void setFooterTitle(String footerTitle) {
        mFooterTitle = footerTitle;
        changed();
    }

    public String getFooterTitle() {
        return mFooterTitle;
    }

    @Override
    FormItemDescriptor getParent() {
        return mFormDescriptor;
    }

    @Override
    void changed() {
        if (mFormDescriptor != null) {
            mFormDescriptor.changed();
        }
    }
}
