/*
 * Serves as the base of the database adaptors: open lazily creates a DbHelper and a writable
 * database, which subclasses use as mDb, and close releases both. Callers must call open before
 * any query and close afterwards.
 */
package com.dalrevel.android.pinsafe.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbAdaptor {

    protected SQLiteDatabase mDb = null;
    private DbHelper mDbHelper = null;

    private final Context mContext;

    public DbAdaptor(Context ctx) {
        this.mContext = ctx;
    }

    public DbAdaptor open() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper(mContext);
            mDb = mDbHelper.getWritableDatabase();
        }

        return this;
    }

    public boolean isOpen() {
        if (mDb != null) {
            return mDb.isOpen();
        }

        return false;
    }

    /**
     * Resetting both fields lets a later open build a fresh helper and connection.
     */
    public void close() {
        mDbHelper.close();
        mDbHelper = null;
        mDb = null;
    }
}
