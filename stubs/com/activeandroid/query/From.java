/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * the FROM part of a SELECT or DELETE with its clauses. Values are bound as "?" arguments.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> mType;
    private final String mHead;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<T> type, String head) {
        mType = type;
        mHead = head;
    }

    /**
     * A second where() is joined to the first with AND, its arguments following the first's.
     */
    public From<T> where(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? "(" : " AND (").append(clause).append(')');
        Collections.addAll(mArguments, args);
        return this;
    }

    public From<T> and(String clause, Object... args) {
        return where(clause, args);
    }

    public From<T> groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    /**
     * A later orderBy() replaces an earlier one.
     */
    public From<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From<T> offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    /**
     * Runs the statement: a SELECT returns its rows as models, a DELETE an empty list.
     */
    public List<T> execute() {
        if (mHead.equals("DELETE")) {
            ActiveAndroid.getDatabase().execSQL(toSql(mHead), getArguments());
            // A DELETE gives an empty list here, whereas the library's execute() returns null for
            // it and notifies observers of the table.
            return Collections.emptyList();
        }
        List<T> models = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(toSql(mHead), getArguments())) {
            while (cursor.moveToNext()) {
                T model = mType.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }

    public T executeSingle() {
        limit(1);
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        String sql = "SELECT COUNT(*) FROM " + TableInfo.get(mType).getTableName() + whereSql();
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql, getArguments());
    }

    private String whereSql() {
        return mWhere.length() == 0 ? "" : " WHERE " + mWhere;
    }

    private String toSql(String head) {
        StringBuilder sql = new StringBuilder(head).append(" FROM ")
                .append(TableInfo.get(mType).getTableName()).append(whereSql());
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    private String[] getArguments() {
        return toArguments(mArguments);
    }

    /**
     * Booleans are stored as 1 and 0, so they are bound that way.
     */
    static String[] toArguments(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = args.get(i);
            strings[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return strings;
    }
}
