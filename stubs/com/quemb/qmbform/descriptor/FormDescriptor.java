// Replacement for QMBForm's FormDescriptor (library not served): the sections of a form, its values and its validation.
package com.quemb.qmbform.descriptor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDescriptor extends FormItemDescriptor {

    private final ArrayList<SectionDescriptor> mSections = new ArrayList<>();
    private OnFormRowChangeListener mOnFormRowChangeListener;
    private Runnable mOnFormChangedListener;

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public void addSection(SectionDescriptor section) {
        section.mFormDescriptor = this;
        mSections.add(section);
        changed();
    }

    public void removeSection(SectionDescriptor section) {
        if (mSections.remove(section)) {
            section.mFormDescriptor = null;
            changed();
        }
    }

    public List<SectionDescriptor> getSections() {
        return mSections;
    }

    /**
     * Row tag to the row's plain value (null when unset). A multi-value section gives its own
     * tag to the list of the values its rows hold.
     */
    public Map<String, Object> getFormValues() {
        Map<String, Object> values = new HashMap<>();
        for (SectionDescriptor section : mSections) {
            if (section.isMultivalueSection()) {
                List<Object> list = new ArrayList<>();
                for (RowDescriptor row : section.getRows()) {
                    if (!row.hasNoValue()) {
                        list.add(row.getValue().getValue());
                    }
                }
                values.put(section.getTag(), list);
            } else {
                for (RowDescriptor row : section.getRows()) {
                    values.put(row.getTag(), row.getValue() != null ? row.getValue().getValue() : null);
                }
            }
        }
        return values;
    }

    /**
     * Every required row without a value is an error, in form order.
     */
    public FormValidation getFormValidation(Context context) {
        FormValidation validation = new FormValidation();
        for (SectionDescriptor section : mSections) {
            for (RowDescriptor row : section.getRows()) {
                if (row.isRequired() && row.hasNoValue()) {
                    validation.getRowValidationErrors().add(new RowValidationError(row));
                }
            }
        }
        return validation;
    }

    /**
     * Set by the FormManager showing this form: told of rows added, changed and removed.
     */
    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        mOnFormRowChangeListener = listener;
    }

    /**
     * Set by the FormManager showing this form: told of any change to what it shows.
     */
    public void setOnFormChangedListener(Runnable listener) {
        mOnFormChangedListener = listener;
    }

    void rowAdded(RowDescriptor row, SectionDescriptor section) {
        changed();
        if (mOnFormRowChangeListener != null) {
            mOnFormRowChangeListener.onRowAdded(row, section);
        }
    }

    void rowChanged(RowDescriptor row, SectionDescriptor section) {
        changed();
        if (mOnFormRowChangeListener != null) {
            mOnFormRowChangeListener.onRowChanged(row, section);
        }
    }

    void rowRemoved(RowDescriptor row, SectionDescriptor section) {
        changed();
        if (mOnFormRowChangeListener != null) {
            mOnFormRowChangeListener.onRowRemoved(row, section);
        }
    }

    @Override
    FormItemDescriptor getParent() {
        return null;
    }

    @Override
    void changed() {
        if (mOnFormChangedListener != null) {
            mOnFormChangedListener.run();
        }
    }
}
