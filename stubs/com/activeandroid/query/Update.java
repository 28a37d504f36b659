/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * starts an UPDATE of a model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String clause, Object... args) {
        return new Set(mType, clause, args);
    }
}
