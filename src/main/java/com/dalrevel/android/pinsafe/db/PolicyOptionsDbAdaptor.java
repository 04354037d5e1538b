/*
 * Stores policy flags in the options table as text values, keyed by the integer ids declared
 * below. open caches the stored rows in tblPolicies, or an empty table when none exists yet.
 * PermissionIsTrue reads the stored table on every call and treats only a case-insensitive "TRUE"
 * as granted. save creates the table if needed, then updates ids already stored and inserts new
 * ones.
 */
package com.dalrevel.android.pinsafe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Enumeration;
import java.util.Hashtable;

public class PolicyOptionsDbAdaptor extends DbAdaptor {

    /**
     * These constants are used directly as _id row keys in the options table.
     */
    public static final int PROMPT_FOR_PIN = 0;
    public static final int ALLOWED_TO_SET_AUTO_EXTRACT_OTC = 1;

    public static final int ALLOW_STRING_BROWSING = 2;
    private Hashtable<Integer, String> tblPolicies = null;

    public PolicyOptionsDbAdaptor(Context ctx) {
        super(ctx);
    }

    @Override
    public DbAdaptor open() throws SQLException {
        DbAdaptor dbA = super.open();
        LoadFromDatabase();
        return dbA;
    }

    /**
     * A missing table yields an empty cache rather than being created; the table is made on the
     * first save.
     */
    private void LoadFromDatabase() {
        if (tblPolicies == null) {
            if (!isPolicyTableExist()) {
                tblPolicies = new Hashtable<Integer, String>();
            } else
                tblPolicies = this.getCurrentlyStoredPolicyTable();
        }
    }

    /**
     * Returns the _id and value of all rows, or null if the query throws, for example when the
     * table does not exist yet; the table reader treats null as empty.
     */
    public Cursor getPoliciesCursor() {
        Cursor retCursor = null;
        try {
            retCursor = mDb.query(false, DbHelper.OPTIONS_TABLE, new String[]{
                            DbHelper.OPTIONS_TABLE_ID, DbHelper.OPTIONS_TABLE_VALUE},
                    null, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retCursor;
    }

    /**
     * Example: a stored value of "true" or "True" gives true, while "yes", a missing row or a
     * missing table give false.
     */
    public boolean PermissionIsTrue(int key) {
        // reads the stored table, bypassing the in-memory listing
        boolean retVal = false;
        Hashtable<Integer, String> tblPolicies = this.getCurrentlyStoredPolicyTable();
        if (tblPolicies == null || tblPolicies.get(key) == null)
            retVal = false;
        else
            retVal = tblPolicies.get(key).equalsIgnoreCase("TRUE");
        return retVal;
    }

    public void ForceReloadFromDatabase() {
        // Clearing the cache first is what makes LoadFromDatabase read again.
        tblPolicies = null;
        LoadFromDatabase();
    }

    public Hashtable<Integer, String> getCurrentlyStoredPolicyTable() {
        Hashtable<Integer, String> returnTable = new Hashtable<Integer, String>();
        Cursor csr = getPoliciesCursor();
        if (csr != null) {
            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    // Column 0 is read as the integer id, column 1 as the value.
                    int key = csr.getInt(0);
                    String value = csr.getString(1);
                    returnTable.put(key, value);
                    csr.moveToNext();
                }
                csr.close();
            } else {
                csr.close();
                return returnTable;
            }
        }
        return returnTable;
    }

    public boolean isPolicyTableExist() {
        return DbHelper.isTableExists(this.mDb, DbHelper.OPTIONS_TABLE);
    }

    public void save() {
        save(tblPolicies);
    }

    /**
     * Existing ids are updated and new ones inserted, so the _id primary key is never inserted
     * twice. If the table cannot be created, it returns without saving.
     */
    public void save(Hashtable<Integer, String> itemsToSave) {
        final Hashtable<Integer, String> tblItemsNotInDb = new Hashtable<Integer, String>();
        final Hashtable<Integer, String> tblItemsInDb = new Hashtable<Integer, String>();

        if (!isPolicyTableExist()) {
            try {
                CreateOptionsTable();
            } catch (Exception ex) {
                return;
            }
        }

        Hashtable<Integer, String> oldList = getCurrentlyStoredPolicyTable();

        for (final Enumeration<Integer> keys = itemsToSave.keys(); keys
                .hasMoreElements(); ) {
            final int key = keys.nextElement();
            final String value = itemsToSave.get(key);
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

    /**
     * Opens the adaptor first if needed. An SQLException from CREATE, for example because the
     * table already exists, is swallowed, so calling this when the table exists does nothing.
     */
    public void CreateOptionsTable() throws Exception {

        try {
            if (mDb == null) {
                open();
                if (mDb == null)
                    throw new Exception(
                            "Failed to open connection to the database");
            }
            mDb.execSQL(DbHelper.OPTIONS_TABLE_CREATE);

        } catch (SQLException ex) {

        }
    }

    private void doUpdate(Hashtable<Integer, String> newValues) {
        for (Enumeration<Integer> keys = newValues.keys(); keys
                .hasMoreElements(); ) {
            final int key = keys.nextElement();
            ContentValues policy = new ContentValues();
            policy.put(DbHelper.OPTIONS_TABLE_VALUE, newValues.get(key));
            // The key is an int, so the concatenated clause holds only a numeric literal.
            mDb.update(DbHelper.OPTIONS_TABLE, policy, DbHelper.OPTIONS_TABLE_ID
                    + "=" + key, null);
        }
    }

    private void doInsert(Hashtable<Integer, String> newValues) {
        if (newValues != null) {
            for (Enumeration<Integer> keys = newValues.keys(); keys
                    .hasMoreElements(); ) {
                final int key = keys.nextElement();
                ContentValues policy = new ContentValues();
                // The _id is set explicitly so that the policy constant becomes the row key.
                policy.put(DbHelper.OPTIONS_TABLE_ID, key);
                policy.put(DbHelper.OPTIONS_TABLE_VALUE, newValues.get(key));
                mDb.insert(DbHelper.OPTIONS_TABLE, null, policy);
            }
        }
    }
}
