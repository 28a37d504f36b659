/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * opens the app's SQLite database, creates a table for every configured model class and
 * wraps its transactions.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase sDatabase;
    private static Context sApplication;

    private ActiveAndroid() {
    }

    /**
     * Opens the database once per application; later calls from the same application (its
     * services start it again) change nothing. A new application (Robolectric starts one per test
     * in the same JVM) gets its own database.
     */
    public static synchronized void initialize(Configuration configuration) {
        Context context = configuration.getContext();
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Unlike the library, which ignores every call after the first, a different application
        // here closes and reopens the database.
        if (sDatabase != null && sApplication == application) {
            return;
        }
        dispose();
        SQLiteDatabase db = context.openOrCreateDatabase(configuration.getDatabaseName(), Context.MODE_PRIVATE, null);
        for (Class<? extends Model> modelClass : configuration.getModelClasses()) {
            db.execSQL(TableInfo.get(modelClass).createSql());
        }
        sDatabase = db;
        sApplication = application;
    }

    public static synchronized void dispose() {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
            sApplication = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
