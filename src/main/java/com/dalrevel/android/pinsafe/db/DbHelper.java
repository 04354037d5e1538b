/*
 * Defines the SQLite schema shared by the adaptors: table and column names, CREATE statements, and
 * a check for whether a table exists. onCreate builds only the keys and settings tables. The
 * options and local_settings tables are created on demand by PolicyOptionsDbAdaptor and
 * LocalSettingsDbAdaptor using the public statements here. onUpgrade does nothing.
 */
package com.dalrevel.android.pinsafe.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String OPTIONS_TABLE = "options";
    public static final String OPTIONS_TABLE_VALUE = "value";
    public static final String OPTIONS_TABLE_ID = "_id";
    public static final String SETTINGS_TABLE = "settings";
    public static final String SETTINGS_ID = "_id";
    public static final String SETTINGS_USE_UCID = "use_ucid";
    public static final String SETTINGS_USER = "user";
    public static final String SETTINGS_UCID = "ucid";
    public static final String SETTINGS_WEBSERVICE_URL = "webservice_url";
    public static final String SETTINGS_WEBSERVICE_PORT = "webservice_port";
    public static final String SETTINGS_WEBSERVICE_CONTEXT = "webservice_context";
    public static final String KEYS_TABLE = "keys";
    public static final String KEYS_TABLE_ID = "_id";
    public static final String KEYS_TABLE_KEY = "key";
    public static final String LCL_SET_TABLE = "local_settings";
    public static final String LCL_SET_COL_NAME = "name";
    public static final String LCL_SET_COL_VALUE = "value";
    public static final String DATABASE_NAME = "pinsafe";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file to decide
     * whether onUpgrade runs.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * Each keys row holds an integer id and a non-null text key.
     */
    private static final String SQL_KEYS_CREATE = "CREATE TABLE " + KEYS_TABLE + "(" + KEYS_TABLE_ID + " INTEGER PRIMARY KEY, " + KEYS_TABLE_KEY + " TEXT NOT NULL);";
    private static final String SQL_SETTINGS_CREATE = "CREATE TABLE " + SETTINGS_TABLE + "(" + SETTINGS_ID + " INTEGER PRIMARY KEY, "
            + SETTINGS_USE_UCID + " INTEGER NOT NULL, " + SETTINGS_USER + " TEXT NOT NULL, "
            + SETTINGS_UCID + " TEXT, " + SETTINGS_WEBSERVICE_URL + " TEXT NOT NULL, "
            + SETTINGS_WEBSERVICE_PORT + " INTEGER NOT NULL, " + SETTINGS_WEBSERVICE_CONTEXT + " TEXT NOT NULL);";
    public static final String OPTIONS_TABLE_CREATE = "CREATE TABLE " + OPTIONS_TABLE + "(" + OPTIONS_TABLE_ID + " INTEGER PRIMARY KEY, "
            + OPTIONS_TABLE_VALUE + " TEXT NOT NULL);";

    /**
     * This table has no id column; the UNIQUE name is what LocalSettingsDbAdaptor matches on when
     * it updates values.
     */
    public static final String LCL_SET_CREATE = "CREATE TABLE " + LCL_SET_TABLE + "("
            + LCL_SET_COL_NAME + " TEXT NOT NULL UNIQUE, "
            + LCL_SET_COL_VALUE + " TEXT NOT NULL);";


    /**
     * No cursor factory is passed; the database file is opened or created when getWritableDatabase
     * is first called.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the other two tables are never
        // made here.
        db.execSQL(SQL_KEYS_CREATE);
        db.execSQL(SQL_SETTINGS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true when sqlite_master has a row whose tbl_name equals tableName, and false for a
     * null db. Callers in this package pass the table-name constants above.
     */
    public static boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean bisTableExists = false;
        if (db != null) {

            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + tableName + "'";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                // Any matching row counts; indexes on a table share its tbl_name, and DISTINCT
                // folds them into one row.
                if (cursor.getCount() > 0) {
                    bisTableExists = true;
                }
                cursor.close();
            }
        }
        return bisTableExists;
    }

}
