/*
 * Keeps name/value settings in the local_settings table: version, cur_index and max_index. open
 * loads the stored values into a cached Hashtable, creating and seeding the table if it is
 * missing. The getters and setters read the stored table fresh on every call and write the whole
 * table back through save. save updates names that are already stored and inserts new ones.
 * nextIndex and prevIndex move cur_index within 0..98, and nextIndex raises max_index along the
 * way.
 */
package com.dalrevel.android.pinsafe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Enumeration;
import java.util.Hashtable;

public class LocalSettingsDbAdaptor extends DbAdaptor {

    /**
     * This value is written as the version setting when the table is first created.
     */
    public static final String GLOBAL_VERSION = "1.3";
    private static final String VERSION = "version";
    private static final String CUR_INDEX = "cur_index";
    private static final String MAX_INDEX = "max_index";
    /**
     * Filled once by open; save() with no arguments writes it back, while the getters and setters
     * do not touch it.
     */
    private Hashtable<String, String> tblLclSettings = null;
    private SecurityStringsDbAdaptor mDBStringsAdap = null;

    public LocalSettingsDbAdaptor(Context ctx) {
        super(ctx);
    }

    @Override
    public DbAdaptor open() throws SQLException {
        // The base open runs first so that mDb exists before LoadFromDatabase queries it; any
        // failure while loading is rethrown as SQLException.
        DbAdaptor dbA = super.open();
        try {
            LoadFromDatabase();
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
        return dbA;
    }

    public void CheckUpgradePath() {
    }

    public String getVersionNumber() {
        return LocalSettingsDbAdaptor.GLOBAL_VERSION;
    }

    public boolean isLocalSettingsTableExist() {
        return DbHelper.isTableExists(this.mDb, DbHelper.LCL_SET_TABLE);
    }

    // Reads what is currently stored in the database, not the in-memory values.
    public Hashtable<String, String> getCurrentlyStoredLocalSettingsTable()
            throws Exception {
        // The second existence check turns a silently failed creation into an exception.
        if (!isLocalSettingsTableExist()) {
            CreateLocalSettingsTable();
            if (!isLocalSettingsTableExist())
                throw new Exception("Failed to cretae the Local Settings table");
        }

        Hashtable<String, String> returnTable = new Hashtable<String, String>();
        Cursor csr = getLocalSettingsCursor();
        if (csr != null) {
            // Column 0 is the name and column 1 the value. An empty table or a null cursor yields
            // an empty Hashtable.
            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    String key = csr.getString(0);
                    String value = csr.getString(1);
                    returnTable.put(key, value);
                    csr.moveToNext();
                }
                csr.close();
                return returnTable;
            }
            csr.close();
        }
        return returnTable;
    }

    /**
     * Loads only once: later open calls on the same object keep the first snapshot, because close
     * does not clear it.
     */
    private void LoadFromDatabase() throws Exception {
        if (tblLclSettings == null) {
            if (!isLocalSettingsTableExist()) {
                CreateLocalSettingsTable();
            }
            tblLclSettings = this.getCurrentlyStoredLocalSettingsTable();
        }
    }

    /**
     * Returns every name and value row. If the query throws, the trace is printed and null is
     * returned, which the table reader treats as empty.
     */
    public Cursor getLocalSettingsCursor() {
        Cursor retCursor = null;
        try {
            retCursor = mDb.query(false, DbHelper.LCL_SET_TABLE, new String[]{
                            DbHelper.LCL_SET_COL_NAME, DbHelper.LCL_SET_COL_VALUE}, null, null, null, null, null,
                    null);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (retCursor != null)
                retCursor.close();
            retCursor = null;
        }
        return retCursor;
    }

    public void save() {
        save(tblLclSettings);
    }

    /**
     * Splits the items by whether the name is already stored, updating existing rows and inserting
     * new ones, so the UNIQUE name is never inserted twice. If the stored table cannot be read,
     * nothing is written. Example: with {version, cur_index} stored, saving {cur_index=3,
     * max_index=3} updates cur_index and inserts max_index.
     */
    public void save(Hashtable<String, String> itemsToSave) {
        Hashtable<String, String> oldList;
        final Hashtable<String, String> tblItemsNotInDb = new Hashtable<String, String>();
        final Hashtable<String, String> tblItemsInDb = new Hashtable<String, String>();
        if (!isLocalSettingsTableExist()) {
            try {
                CreateLocalSettingsTable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            oldList = getCurrentlyStoredLocalSettingsTable();
        } catch (Exception ex) {
            System.out.print("An error occured: " + ex.getMessage());
            return;
        }

        for (Enumeration<String> keys = itemsToSave.keys(); keys
                .hasMoreElements(); ) {
            String key = keys.nextElement();
            String value = itemsToSave.get(key);

            // Stored values are NOT NULL, so a null lookup means the name has no row.
            if (oldList.get(key) == null) {
                tblItemsNotInDb.put(key, value);
            } else {
                tblItemsInDb.put(key, value);
            }
        }
        if (!tblItemsInDb.isEmpty()) {
            doUpdate(tblItemsInDb);
        }
        if (!tblItemsNotInDb.isEmpty()) {
            doInsert(tblItemsNotInDb);
        }
    }

    private void doUpdate(Hashtable<String, String> newValues) {
        for (Enumeration<String> keys = newValues.keys(); keys.hasMoreElements(); ) {
            final String key = keys.nextElement();
            ContentValues settings = new ContentValues();
            settings.put(DbHelper.LCL_SET_COL_VALUE, newValues.get(key));
            // The name is bound as a selection argument rather than placed into the clause text.
            mDb.update(DbHelper.LCL_SET_TABLE, settings, DbHelper.LCL_SET_COL_NAME + " = ?",
                    new String[]{key});
        }
    }

    /**
     * A null table writes nothing.
     */
    private void doInsert(Hashtable<String, String> newValues) {
        if (newValues != null) {
            for (Enumeration<String> keys = newValues.keys(); keys
                    .hasMoreElements(); ) {
                String key = keys.nextElement();
                ContentValues settings = new ContentValues();
                settings.put(DbHelper.LCL_SET_COL_NAME, key);
                settings.put(DbHelper.LCL_SET_COL_VALUE, newValues.get(key));
                mDb.insert(DbHelper.LCL_SET_TABLE, null, settings);
            }
        }
    }

    /**
     * Creates the table and seeds version, cur_index=-1 and max_index=-1. If CREATE TABLE throws
     * SQLException, for example because the table already exists, it returns without seeding, so
     * stored values stay. A null mDb raises a plain Exception to the caller.
     */
    public void CreateLocalSettingsTable() throws Exception {

        try {
            if (mDb == null) {
                throw new Exception(
                        "Database is null - has it been opened yet?");
            }
            mDb.execSQL(DbHelper.LCL_SET_CREATE);
        } catch (SQLException ex) {
            return;
        }

        Hashtable<String, String> newSettings = new Hashtable<String, String>();
        newSettings.put(VERSION, GLOBAL_VERSION);
        newSettings.put(CUR_INDEX, "-1");
        newSettings.put(MAX_INDEX, "-1");
        // save now finds the table, so it does not loop back into creation.
        save(newSettings);
    }

    public String getCurVersionNumber() throws Exception {
        return getCurrentlyStoredLocalSettingsTable().get(VERSION);
    }

    /**
     * A missing cur_index makes parseInt throw NumberFormatException; nextIndex and prevIndex
     * swallow it.
     */
    public int getCurIndex() throws Exception {
        Hashtable<String, String> table = getCurrentlyStoredLocalSettingsTable();
        int retVal = Integer.parseInt(table.get(CUR_INDEX));
        return retVal;
    }

    /**
     * Changes one entry and saves the whole stored table; the other entries are rewritten with
     * their same values.
     */
    public void setCurIndex(int newIndex) throws Exception {
        Hashtable<String, String> table = getCurrentlyStoredLocalSettingsTable();
        table.put(CUR_INDEX, Integer.toString(newIndex));
        save(table);
    }

    public int getMaxIndex() throws Exception {
        Hashtable<String, String> table = getCurrentlyStoredLocalSettingsTable();

        // A missing max_index counts as -1, the same as the seeded value.
        return table.get(MAX_INDEX) == null ? -1 : Integer.parseInt(table
                .get(MAX_INDEX));
    }

    public void setMaxIndex(int newIndex) throws Exception {
        Hashtable<String, String> table = getCurrentlyStoredLocalSettingsTable();
        table.put(MAX_INDEX, Integer.toString(newIndex));
        save(table);
    }

    /**
     * Trace on a fresh table: cur_index -1 gives i=0, which exceeds max -1, so max_index becomes 0
     * and cur_index 0. At cur_index 98, i=99 is clamped back to 98. On any error both values stay
     * unchanged.
     */
    public void nextIndex() {
        try {
            //the curIndex is zerobased.
            int i = this.getCurIndex() + 1;
            int max = this.getMaxIndex();
            //never go over 98
            if (i > 98)
                i = 98;
            // max_index only grows, recording the highest index reached.
            if (i > max)
                this.setMaxIndex(i);
            this.setCurIndex(i);
        } catch (Exception ex) {
            //eat it if there is a problem here
        }
    }

    /**
     * Example: cur_index 0 gives -1, which is clamped to 0. max_index is never changed here.
     */
    public void prevIndex() {
        try {
            int i = this.getCurIndex() - 1;
            //never go below zero
            if (i < 0)
                i = 0;
            this.setCurIndex(i);
        } catch (Exception ex) {
            //eat it if there is a problem here
        }
    }
}
