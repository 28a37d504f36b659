// Replacement for QMBForm's FormItemDescriptor (library not served): what form, sections and rows share.
package com.quemb.qmbform.descriptor;

import java.util.HashMap;

public abstract class FormItemDescriptor {

    protected String mTag;
    protected String mTitle;
    protected HashMap<String, Object> mCellConfig;

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Styling keys (FORM_APPEARANCE_*, FORM_COLOR_*, BACKGROUND_COLOR...) and picker bounds. A row
     * without its own config uses its section's, and a section the form's.
     */
    public void setCellConfig(HashMap<String, Object> cellConfig) {
        mCellConfig = cellConfig;
        changed();
    }

    public HashMap<String, Object> getCellConfig() {
        if (mCellConfig != null) {
            return mCellConfig;
        }
        FormItemDescriptor parent = getParent();
        return parent != null ? parent.getCellConfig() : null;
    }

    abstract FormItemDescriptor getParent();

    abstract void changed();
}
