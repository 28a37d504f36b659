/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * starts a DELETE; From.execute() runs it.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, "DELETE");
    }
}
