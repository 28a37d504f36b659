/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * the SET and WHERE parts of an UPDATE. Values are bound as "?" arguments.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();

    Set(Class<? extends Model> type, String clause, Object[] args) {
        mType = type;
        mSet = clause;
        Collections.addAll(mArguments, args);
    }

    public Set where(String clause, Object... args) {
        mWhere = clause;
        Collections.addAll(mArguments, args);
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.get(mType).getTableName() + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere);
        ActiveAndroid.getDatabase().execSQL(sql, From.toArguments(mArguments));
    }
}
