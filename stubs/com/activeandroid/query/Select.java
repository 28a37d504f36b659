/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * starts a SELECT; with no columns every column is read.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String mColumns;

    public Select(String... columns) {
        mColumns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, "SELECT " + mColumns);
    }
}
