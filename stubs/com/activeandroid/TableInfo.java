/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * the table name and @Column fields of a Model class, read once by reflection.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    /** Every table gets this integer key column, the value of Model.getId(). */
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new ConcurrentHashMap<>();

    private final String mTableName;
    private final List<Field> mFields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        // A class without @Table throws a NullPointerException here, whereas the library names
        // such a table after the class's simple name.
        mTableName = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    public static TableInfo get(Class<?> type) {
        return sInfos.computeIfAbsent(type, TableInfo::new);
    }

    public String getTableName() {
        return mTableName;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : mFields) {
            String name = field.getAnnotation(Column.class).name();
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Float || value instanceof Double) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                // Any other value, such as a Date or a Model held in a field, is stored as its
                // toString() text, whereas the library stores a Date as milliseconds and a related
                // Model as its id.
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * Sets the fields whose columns the cursor holds; a query over some columns leaves the others
     * at their defaults, and a NULL leaves a primitive field at its default.
     */
    void load(Model model, Cursor cursor) throws IllegalAccessException {
        for (Field field : mFields) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else {
                value = cursor.getString(index);
            }
            field.set(model, value);
        }
    }
}
