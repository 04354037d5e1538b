package com.dalrevel.android.pinsafe.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Hashtable;

/**
 * Simple security strings database access helper class. Defines the basic
 * CRUD operations for the security strings table.
 * 
 * This class inherits from DbAdapter, which fully describes its parts
 */
public class SecurityStringsDbAdaptor extends DbAdaptor {
	
	/**
	 * Internal class variable
	 */
	private static long mLastRetrievedKeyID	= -1;
	LocalSettingsDbAdaptor m_lclSetDbAdap 	= null;
	PolicyOptionsDbAdaptor m_dbPolicy		= null;
	
    public final int MAX_NUM_STRINGS = 98;

	/** 
	 * Constructor - takes the context to allow the database to be opened/created
	 */
	public SecurityStringsDbAdaptor(Context context) {
		super(context);
		m_lclSetDbAdap = new LocalSettingsDbAdaptor(context);
		m_dbPolicy 	   = new PolicyOptionsDbAdaptor(context);
	}
	
	/**
	 * Open the local settings and policy adaptors if they are not open yet,
	 * then open this database.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 */
	public DbAdaptor open() {
        if(null != m_lclSetDbAdap && false == m_lclSetDbAdap.isOpen()) {
        	m_lclSetDbAdap.open();
        }
        if(null != m_dbPolicy && false == m_dbPolicy.isOpen()) {
        	m_dbPolicy.open();
        }
		return super.open();
	}    
    
	public void close() {
		if(true == m_dbPolicy.isOpen()) {
			m_dbPolicy.close();
		}
		if(true == m_lclSetDbAdap.isOpen()) {
			m_lclSetDbAdap.close();
		}
		super.close();		
	}
	
    /**
     * Gets the next key from the keys table
     * @return Returns the next key
     */    
    public String getNextKey() {
    	
    	// The index is advanced before the current index is read, so the key returned is the one
    	// after the previously current key.
    	m_lclSetDbAdap.nextIndex();
    	if(null != m_lclSetDbAdap) {
	    	try {	
	    		mLastRetrievedKeyID = m_lclSetDbAdap.getCurIndex();
	    	} catch (Exception e) {
	    		// keep the last retrieved index
			}
    	}
    	// A negative index means no key has been retrieved yet, so an empty string is returned
    	// instead of querying the table.
    	if (mLastRetrievedKeyID == -1) return "";    	
      	return getKeyAtIndex((int) mLastRetrievedKeyID);
    }
    
    /**
     * Gets the most recent key from the keys table
     * @return Returns the most recent key
     */
    public String getMostRecentKey() {
    	long keyID = -1;
    	if(null == m_lclSetDbAdap) return "";
    	else {
    		try {
    			keyID = m_lclSetDbAdap.getMaxIndex();
    			mLastRetrievedKeyID = keyID;
    		} catch (Exception e) {
    			keyID = -1;
			}
    	}

		if(keyID == -1) return "";
    	
    	// The key is fetched from the highest index used so far, which can differ from the current
    	// index after moving backwards.
    	return getKeyAtIndex((int) keyID);
    }
    
    /**
     * Gets the current key from the keys table
     * @return Returns the current key
     */
    public String getCurKey() {
    	long keyID = -1;
    	if(null == m_lclSetDbAdap) return "";
    	else {
    		try {
	    		keyID = m_lclSetDbAdap.getCurIndex();
	    		mLastRetrievedKeyID = keyID;
    		} catch (Exception e) {
    			keyID = -1;
			}
    	}
    	
     	if(keyID == -1) return "";
     	
     	return getKeyAtIndex((int)keyID);
    }
    
    /**
     * Returns an empty string when no row exists for the zero-based index keyID.
     */
    public String getKeyAtIndex(int keyID) {
    	String  retStr  = "";
   		Cursor  keyCursor = readKey(keyID);
		if(null == keyCursor) return retStr;
		else {
			retStr = keyCursor.getString(keyCursor.getColumnIndexOrThrow("key"));		
			keyCursor.close();
		}
		return retStr;
    }
    
    /**
     * Gets the previous key from the keys table
     * @return Returns the previous key
     */
    public String getPrevKey() {
    	// only move back if the policy permits it
    	String  retString	= "";
		// Without permission the index stays put, so the current key is returned again rather than
		// the previous one.
		if (true == m_dbPolicy.PermissionIsTrue(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING)) {
			m_lclSetDbAdap.prevIndex();
		}
		try {
			// If reading the index fails, the remembered index keeps its old value and an empty
			// key is returned.
			mLastRetrievedKeyID = m_lclSetDbAdap.getCurIndex();
			retString = getKeyAtIndex((int) mLastRetrievedKeyID);
		}
		catch (Exception e) {
			// return an empty key
		}

		return retString;
    }
    
    /**
     * Get the index of the last key we retrieved.
     * 
     * @return
     */
    public long getLastRetrievedKeyID() {
    	return mLastRetrievedKeyID;
    }
    
    /**
     * Gets the number of strings left (from the highest index used)
     * @return Returns number of strings left
     */
    public int getKeyCount() {
    	int numKeysLeft = 0;
    	int maxKeyID	= 0;
    	try {
    		maxKeyID = m_lclSetDbAdap.getMaxIndex();
    		// The count is measured from the highest index used, not from the current one; for
    		// example, a maximum index of 10 leaves 98 - 10 = 88.
    		numKeysLeft = MAX_NUM_STRINGS - maxKeyID;
    	} catch (Exception e) {
    		numKeysLeft = 0;
		}
        return numKeysLeft;

 	}
    

    /**
     * Replaces the whole key table and resets both indexes to -1; an empty array leaves the keys
     * and indexes unchanged and returns true.
     */
    public Boolean replaceKeys(String[] keys) {
    	Boolean rv			= true;
    	if(0 == keys.length) return rv;
    	else {
    		// The delete runs outside the transaction, so the old keys stay deleted even when an
    		// insert later fails.
    		deleteAllKeys();

	    	// All inserts share one transaction, so a failed insert rolls back every new key and
	    	// the table is left empty.
	    	mDb.beginTransaction();
	    	try {
		    	for(int i = 0; i < keys.length; i++){
		    		String query = "INSERT INTO " 			+ 
		    			"keys"						 		+ 
		    		" (" 									+ 
		    			"key"								+ 
		    		") VALUES (?);";
		    		
		    		mDb.execSQL(query, new String[]{keys[i]});
		    	}
		    	mDb.setTransactionSuccessful();
	    	} catch (SQLException e) {
	    		rv = false;
	    	} catch (Exception e) {
	    		rv = false;
	    	} finally {
		    	mDb.endTransaction();
	    	}
	    	// reset the index	    	
	    	try {
	    		// The indexes are reset even when the inserts fail, so the next call to getNextKey
	    		// starts from the first key.
	    		m_lclSetDbAdap.setCurIndex(-1);
	    		m_lclSetDbAdap.setMaxIndex(-1);
	    		mLastRetrievedKeyID	= -1;
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    	return rv;
    	}
    }
    
    /**
     * Returns a cursor positioned at the key with the given zero-based index.
     * It returns null if there is no matching key
     */
    private Cursor readKey(long keyId) {
    	Cursor keyCursor;

    	String queryString =
    		"SELECT * FROM " 			+ 
    			"keys"					+ 
    		" WHERE " 					+ 
    			"_id"	  				+
    		"= " 						+ 
    			 (keyId + 1);

    	keyCursor = mDb.rawQuery(queryString, null); // get a cursor to move
    													// around the dbase with
    													// the given query and no
    													// other parameters

    	if (keyCursor != null) {
    		if (!keyCursor.moveToFirst()) {
    			// An empty result is closed and reported as null, so callers check for null rather
    			// than for an empty cursor.
    			keyCursor.close();
    			keyCursor = null;
    		}
    	}
    	return keyCursor;
    }
    
    /**
     * Returns a cursor positioned at the first of all keys. It returns null
     * if there are no keys
     */
    private Cursor getKeysCursor() {
    	Cursor keyCursor;

    	String queryString =
    		"SELECT * FROM " 			+ 
    		"keys;";

    	keyCursor = mDb.rawQuery(queryString, null); // get a cursor to move
    													// around the dbase with
    													// the given query and no
    													// other parameters

    	if (keyCursor != null) {
    		if (!keyCursor.moveToFirst()) {
    			keyCursor.close();
    			keyCursor = null;
    		}
    	}
    	return keyCursor;
    }
    
    /**
     * Collects all keys, mapped by their row id.
     * 
     * @return
     */
    public Hashtable<Integer,String> getTableOfAllKeys() {
    	Hashtable<Integer,String> table = new Hashtable<Integer,String>();    	
    	
		Cursor keys = getKeysCursor();
		
		if(null != keys) {
			// The cursor from getKeysCursor is already on the first row, so that row is read here
			// before the loop moves past it.
			Integer tempInd 	= Integer.parseInt(keys.getString(keys.getColumnIndex("_id")));
			String  tempValue	= keys.getString(keys.getColumnIndex("key"));
			table.put(tempInd, tempValue);
			
	    	while(keys.moveToNext()) {
	    		Integer index	= Integer.parseInt(keys.getString(keys.getColumnIndex("_id")));
	    		String value 	= keys.getString(keys.getColumnIndex("key"));
	    		table.put(index, value);
	    	}			
	    	keys.close();
		}

    	return table;
    }


	/**
	 * Delete the key with given row id.
	 * 
	 * @param rowId
	 *            id of key to delete
	 * @return true if deleted, false otherwise
	 */
	private Boolean deleteKey(long rowId) {
		return mDb.delete("keys", "_id" + "=?",
				new String[] { Long.toString(rowId) }) > 0 ? true : false;
	}

	/**
	 * Delete all lines from security strings table.
	 * 
	 * @return true if any line was deleted, false otherwise
	 */
	public Boolean deleteAllKeys() {
		return mDb.delete("keys", null, null) > 0 ? true
				: false;
	}
	
	public Boolean canMoveForward(){		
		int index = -1;
		try {
			index = m_lclSetDbAdap.getCurIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int curCount = getKeyCount();
		// Moving forward is refused once no strings are left, or once the current index has passed
		// MAX_NUM_STRINGS.
		if(curCount < 1 || index > MAX_NUM_STRINGS) {
			return false;
		} else return true;
	}
	
	public Boolean canMoveBackward() {
		int index = -1;
		try {
			index = m_lclSetDbAdap.getCurIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Index 0 is the first key, so a current index below 1, including the -1 used when the
		// read fails, cannot move back.
		if(index < 1) return false;
		else return true;		
	}
}
