// Replacement for QMBForm's RowDescriptor (library not served): one form row with its type, title and value.
package com.quemb.qmbform.descriptor;

public class RowDescriptor extends FormItemDescriptor {

    private String mRowType;
    private Value<?> mValue;
    private boolean mRequired;
    private boolean mDisabled;
    private DataSource<?> mDataSource;
    private ImageDelegate mImageDelegate;
    SectionDescriptor mSectionDescriptor;

    /**
     * rowType is one of selectorPickerDialog, textInline, textViewInline, numberInline, date,
     * time, booleanCheck, booleanSwitch, image.
     */
    public static RowDescriptor newInstance(String tag, String rowType, String title) {
        return newInstance(tag, rowType, title, null);
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        RowDescriptor row = new RowDescriptor();
        row.mTag = tag;
        row.mRowType = rowType;
        row.mTitle = title;
        row.mValue = value;
        return row;
    }

    public String getRowType() {
        return mRowType;
    }

    public void setTitle(String title) {
        mTitle = title;
        changed();
    }

    /**
     * Setting a value from code does not count as a user change, so the value-changed listener
     * is not called.
     */
    public void setValue(Value<?> value) {
        mValue = value;
        changed();
    }

    public Value<?> getValue() {
        return mValue;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        changed();
    }

    public boolean getDisabled() {
        return mDisabled;
    }

    public void setDataSource(DataSource<?> dataSource) {
        mDataSource = dataSource;
    }

    public DataSource<?> getDataSource() {
        return mDataSource;
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        mImageDelegate = imageDelegate;
    }

    public ImageDelegate getImageDelegate() {
        return mImageDelegate;
    }

    public SectionDescriptor getSectionDescriptor() {
        return mSectionDescriptor;
    }

    /**
     * True for no value, a null value or an empty string.
     */
    boolean hasNoValue() {
        if (mValue == null || mValue.getValue() == null) {
            return true;
        }
        return mValue.getValue() instanceof String && ((String) mValue.getValue()).isEmpty();
    }

    @Override
    FormItemDescriptor getParent() {
        return mSectionDescriptor;
    }

    @Override
    void changed() {
        FormDescriptor form = mSectionDescriptor != null ? mSectionDescriptor.mFormDescriptor : null;
        if (form != null) {
            form.rowChanged(this, mSectionDescriptor);
        }
    }
}
