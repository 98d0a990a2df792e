/*
 * Base class for the DAO implementations. It holds the SQLiteDatabase and DatabaseManager given by
 * subclasses and builds parameterized INSERT statements from a table name and a list of columns.
 */
package com.valdefen.valdefen.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbContentProvider {
    protected final SQLiteDatabase mDb;
    protected final DatabaseManager mDatabaseManager;

    public DbContentProvider(SQLiteDatabase database, DatabaseManager databaseManager) {
        mDb = database;
        mDatabaseManager = databaseManager;
    }

    /**
     * Example: table "t" with columns {"a","b"} yields "INSERT INTO t (a ,b) VALUES(  ? , ?)". A
     * null table, or null or empty columns, throws IllegalArgumentException, because with no
     * columns the trims would cut into the fixed text.
     */
    protected String createInsert(String table,
                                  String[] columns) {
        if (table == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }
        StringBuilder insert = new StringBuilder("INSERT INTO ");
        insert.append(table);
        insert.append(" (");
        for (String column : columns) {
            insert.append(column);
            insert.append(" ,");
        }
        int lengthSub = insert.length();
        // Removes the trailing " ," left by the last column; the same trim after the placeholders
        // removes the last " ,".
        insert.delete(lengthSub - 2, lengthSub);
        insert.append(") VALUES( ");
        for (int i = 0; i < columns.length; i++) {
            insert.append(" ? ,");
        }
        lengthSub = insert.length();
        insert.delete(lengthSub - 2, lengthSub);
        insert.append(")");
        return insert.toString();
    }

}
