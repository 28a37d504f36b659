/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * base class of the stored models; one row per object, keyed by its id.
 */
package com.activeandroid;

import android.database.Cursor;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row the first time and updates it afterwards. Returns the row id, or null when
     * the insert failed (a unique or not-null column refused it).
     */
    public final Long save() {
        TableInfo info = TableInfo.get(getClass());
        try {
            if (mId == null) {
                long id = ActiveAndroid.getDatabase().insert(info.getTableName(), null, info.toValues(this));
                // A failed insert leaves the id null here; the library stores and returns -1.
                if (id != -1) {
                    mId = id;
                }
            } else {
                ActiveAndroid.getDatabase().update(info.getTableName(), info.toValues(this),
                        TableInfo.ID + " = ?", new String[] { mId.toString() });
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.get(getClass()).getTableName(),
                TableInfo.ID + " = ?", new String[] { String.valueOf(mId) });
    }

    /**
     * Fills this object from the current row of a query over its table.
     */
    public final void loadFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex(TableInfo.ID);
        if (index >= 0) {
            mId = cursor.getLong(index);
        }
        try {
            TableInfo.get(getClass()).load(this, cursor);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
