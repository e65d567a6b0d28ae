/*
 * Stand-in for New Relic's SQLiteInstrumentation (monitoring wrapper), which no registry serves:
 * each call goes straight to the database, with nothing measured.
 */
package com.newrelic.agent.android.instrumentation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class SQLiteInstrumentation {

    private SQLiteInstrumentation() {
    }

    public static void execSQL(SQLiteDatabase db, String sql) {
        db.execSQL(sql);
    }

    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
                                            ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }
}
